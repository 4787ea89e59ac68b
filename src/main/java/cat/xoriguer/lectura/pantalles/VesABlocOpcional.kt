/*
 * Moves to the given block; a null navigation does nothing.
 */
package cat.xoriguer.lectura.pantalles

suspend fun vesABlocOpcional(nav: Navegacio?, bloc: Int) { nav?.vesABloc(bloc) }

/*
 * Moves to the block at index; a null navigation does nothing.
 */
package cat.xoriguer.lectura.pantalles

suspend fun vesABlocOpcionalIndex(nav: Navegacio?, index: Int) { nav?.vesABloc(index) }

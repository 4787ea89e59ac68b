/*
 * Moves to the Troballa's block at its ini value; null navigation does nothing.
 */
package cat.xoriguer.lectura.pantalles

internal suspend fun vesAPosicioTroballa(nav: Navegacio?, troballa: Troballa) {
    nav?.vesABloc(troballa.bloc, troballa.ini)
}

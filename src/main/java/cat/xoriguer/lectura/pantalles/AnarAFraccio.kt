/*
 * Suspends until the navigation has moved to the given fraction.
 */
package cat.xoriguer.lectura.pantalles

suspend fun anarAFraccio(nav: Navegacio, fraccio: Float) { nav.vesAFraccio(fraccio) }

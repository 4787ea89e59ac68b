/*
 * Binds one Llibre to a callback, giving a no-argument function that passes it on.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

private class PremutarLlibre(private val premut: (Llibre) -> Unit, private val llibre: Llibre) : () -> Unit {
    override fun invoke() = premut(llibre)
}

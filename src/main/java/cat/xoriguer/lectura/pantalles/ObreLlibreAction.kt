/*
 * Binds one Llibre to the obre callback as a no-argument function.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

private class ObreLlibreAction(private val obre: (Llibre) -> Unit, private val l: Llibre) : () -> Unit {
    override fun invoke(): Unit = obre(l)
}

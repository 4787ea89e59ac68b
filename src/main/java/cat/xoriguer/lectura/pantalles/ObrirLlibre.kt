package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

/**
 * Binds one book to the callback so it can be passed where a no-argument action is expected.
 */
private class ObrirLlibre(private val obre: (Llibre) -> Unit, private val llibre: Llibre) : () -> Unit {
    override fun invoke() = obre(llibre)
}

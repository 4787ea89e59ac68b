/*
 * Zero-argument action that calls mantePremut with the index fixed at construction.
 */
package cat.xoriguer.lectura.pantalles

internal class TextLlibreHoldAction(
    private val mantePremut: (Int) -> Unit,
    private val index: Int
) : () -> Unit {

    override operator fun invoke() {
        mantePremut(index)
    }
}

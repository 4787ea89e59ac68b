/*
 * Maps an index to key(index, items[index]); out-of-range indices throw.
 */
package cat.xoriguer.lectura.pantalles

private class ElementAmbClau(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}

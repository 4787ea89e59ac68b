/*
 * Adapts a per-item key function into a lookup by list position.
 */
package cat.xoriguer.lectura.pantalles

class ClauElement(
    private val key: (Any) -> Any,
    private val items: List<Any>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        val e = items[index]
        return key(e)
    }

}

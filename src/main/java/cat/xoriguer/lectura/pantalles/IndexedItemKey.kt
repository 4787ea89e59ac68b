/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package cat.xoriguer.lectura.pantalles

internal class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

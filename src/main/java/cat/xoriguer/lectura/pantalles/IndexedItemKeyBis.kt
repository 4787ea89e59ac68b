/*
 * Works the same way as IndexedItemKey: each call reads items[index], so an out-of-range index
 * throws.
 */
package cat.xoriguer.lectura.pantalles

internal class IndexedItemKeyBis(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

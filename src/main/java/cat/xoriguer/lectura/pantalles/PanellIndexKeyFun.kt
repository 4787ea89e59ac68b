/*
 * Turns key(index, item) into an index-only function, reading the item from items by position.
 */
package cat.xoriguer.lectura.pantalles

class PanellIndexKeyFun(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

package cat.xoriguer.lectura.pantalles

/**
 * Gives every position the same null content type, so all items share one type.
 */
class PanellIndexTypeFun(
    private val items: List<Any?>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        // The item is read, but no content type is given
        items[index]
        return null
    }
}

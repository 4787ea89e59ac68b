/*
 * Maps a list position to its item's content type; nulls pass through.
 */
package cat.xoriguer.lectura.pantalles

class TipusElement(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val e = items[index]
        return contentType(e)
    }
}

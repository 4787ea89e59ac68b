/*
 * Works the same way as NoContentType: each valid index of items gets a null content type.
 */
package cat.xoriguer.lectura.pantalles

internal class NoContentTypeBis(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val contentType = null
        return items[index].let { contentType }
    }
}

/*
 * Gives every index a null content type, but it still reads items[index], so an out-of-range index
 * throws.
 */
package cat.xoriguer.lectura.pantalles

internal class NoContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val contentType = null
        return items[index].let { contentType }
    }
}

/*
 * A key function that ignores its item and always returns null.
 */
package cat.xoriguer.lectura.pantalles

object ClauNula: (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}

package cat.xoriguer.lectura.pantalles

/** Calcula el tipus de contingut de l'element de la posició donada aplicant-hi [contentType]. */
internal class CercaItemsContentType(
    private val contentType: (Troballa) -> Any?,
    private val items: List<Troballa>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, since the type is looked up by position each call.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

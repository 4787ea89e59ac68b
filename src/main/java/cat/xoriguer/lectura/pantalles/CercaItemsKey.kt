package cat.xoriguer.lectura.pantalles

/** Calcula la clau de l'element de la posició donada aplicant-hi [key]. */
internal class CercaItemsKey(
    private val key: (Troballa) -> Any?,
    private val items: List<Troballa>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

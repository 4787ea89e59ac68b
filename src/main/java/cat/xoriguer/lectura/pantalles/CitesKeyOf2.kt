package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

import kotlin.jvm.functions.Function1

class CitesKeyOf2(
    private val key: (Anotacio) -> Any,
    private val items: List<Anotacio>,
) : Function1<Int, Any?> {
    /**
     * Turns a position into the key of the item at that position; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

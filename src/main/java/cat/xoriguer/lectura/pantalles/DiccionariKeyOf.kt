package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Paraula

import kotlin.jvm.functions.Function1

class DiccionariKeyOf(
    private val key: (Paraula) -> Any,
    private val items: List<Paraula>,
) : Function1<Int, Any?> {
    /**
     * Turns a position into the key of the word at that position; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

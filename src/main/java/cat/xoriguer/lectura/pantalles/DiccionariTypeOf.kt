package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Paraula

import kotlin.jvm.functions.Function1

class DiccionariTypeOf(
    private val contentType: (Paraula) -> Any,
    private val items: List<Paraula>,
) : Function1<Int, Any?> {
    /**
     * Fails if index is outside items; the result is whatever contentType returns.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

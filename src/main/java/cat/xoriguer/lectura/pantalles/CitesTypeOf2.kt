package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

import kotlin.jvm.functions.Function1

class CitesTypeOf2(
    private val contentType: (Anotacio) -> Any,
    private val items: List<Anotacio>,
) : Function1<Int, Any?> {
    /**
     * Fails if index is outside items; the result is whatever contentType returns.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

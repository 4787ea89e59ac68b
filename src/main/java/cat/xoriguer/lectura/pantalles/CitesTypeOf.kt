package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

import kotlin.jvm.functions.Function1

/** Tipus de contingut de l'element a la posició donada. */
class CitesTypeOf(private val contentType: (Anotacio) -> Any, private val items: List<Anotacio>) :
    Function1<Int, Any?> {
    /**
     * Fails if index is outside items; the result is whatever contentType returns.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

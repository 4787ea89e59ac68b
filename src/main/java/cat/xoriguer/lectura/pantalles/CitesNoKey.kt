package cat.xoriguer.lectura.pantalles

import kotlin.jvm.functions.Function1

/** Tipus de contingut per defecte: cap. */
object CitesNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every argument, so no item gets a key or type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

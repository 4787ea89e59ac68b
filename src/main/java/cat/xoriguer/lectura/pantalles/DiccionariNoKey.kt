package cat.xoriguer.lectura.pantalles

import kotlin.jvm.functions.Function1

object DiccionariNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every argument, whatever value is passed in.
     */
    override fun invoke(it: Any?): Nothing? = null
}

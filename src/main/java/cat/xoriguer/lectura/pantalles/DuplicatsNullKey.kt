package cat.xoriguer.lectura.pantalles

/**
 * Key function that gives every item a null key or content type.
 */
private object DuplicatsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

package cat.xoriguer.lectura.pantalles

// FUNCIONS AUXILIARS ----------------------------------------------------------------------------

/** Clau per defecte dels elements de la llista: cap. */
internal object CercaItemsNoKey : Function1<Any?, Nothing?> {
    /**
     * A null key makes the lazy list fall back to keying each row by its position.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

package cat.xoriguer.lectura.dades

/**
 * Punt d'enganxada mínim per a la veu. Mentre val null, no hi ha res a aturar.
 */
object ControlVeu {
    /** Atura qualsevol lectura en curs. */
    var atura: (() -> Unit)? = null
}

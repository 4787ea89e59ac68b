package cat.xoriguer.lectura.dades

/**
 * Punt d'enganxada mínim per als botons de volum del lector.
 */
object ControlTecles {
    /**
     * While null, no handler receives the volume keys.
     */
    var volum: ((Boolean) -> Boolean)? = null
}

package cat.xoriguer.lectura

/** Síntesi de veu. */
interface Veu {
    /**
     * False means parla cannot produce sound here.
     */
    val disponible: Boolean

    /** Diu [text] en l'[idioma] i la [velocitat] donades; [fet] avisa en acabar (sense èxit si no ha sonat). */
    fun parla(text: String, idioma: String?, velocitat: Float, fet: (Boolean) -> Unit)

    fun atura()

    /** Avís de sessió; per defecte no fa res. */
    fun sessio(activa: Boolean, titol: String = "") { }
}

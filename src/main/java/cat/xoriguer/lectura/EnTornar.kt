package cat.xoriguer.lectura

// Acció que s'executa en prémer «enrere». Cada lector en registra l'acció
// i la buida en sortir.
object EnTornar {
    /**
     * Only one action at a time: a new reader's registration replaces the previous one.
     */
    var accio: (() -> Unit)? = null
}

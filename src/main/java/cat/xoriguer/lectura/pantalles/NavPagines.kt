package cat.xoriguer.lectura.pantalles

class NavPagines(
    private val pas: Passador,
    private val pagines: List<Pair<Int, Int>>, // (bloc, charOff) per pàgina
    private val pdf: Boolean,
    private val perFull: Int = 1,             // 1 = una pàgina; 2 = doble
) : Navegacio {

    private val actualP get() = pas.actual
    // En doble, només compten les pàgines de l'esquerra (inici de cada full)
    private val inici = pagines.filterIndexed { i, _ -> i % perFull == 0 }

    override val blocActual: Int get() = inici.getOrNull(actualP)?.first ?: 0
    /**
     * A single sheet or none counts as fully read, which avoids a division by zero.
     */
    override val fraccio: Float get() = if (inici.size <= 1) 1f else actualP.toFloat() / (inici.size - 1)
    override val etiqueta: String get() {
        val p = actualP * perFull
        // A two-page label is used only when a right-hand page exists. An odd last sheet shows a
        // single page.
        return if (perFull == 2 && p + 1 < pagines.size) "Pàgines ${p + 1}–${p + 2} de ${pagines.size}"
               else "Pàgina ${p + 1} de ${pagines.size}"
    }
    override val total: Int get() = inici.size
    override val actual: Int get() = actualP

    fun paginaDe(bloc: Int, caracter: Int = 0): Int =
        pagines.paginaDe(bloc, caracter) / perFull

    /** Número de pàgina (0-based) on cau la posició, sense dividir per [perFull]. */
    fun numPagina(bloc: Int, caracter: Int = 0): Int = pagines.paginaDe(bloc, caracter)

    private suspend fun ves(p: Int, anima: Boolean) =
        pas.ves(p.coerceIn(0, (inici.size - 1).coerceAtLeast(0)), anima)

    override suspend fun vesABloc(bloc: Int, caracter: Int) { ves(paginaDe(bloc, caracter), false) }

    /**
     * For example, with 5 sheets, f = 0.6 gives (0.6 × 4).toInt() = 2.
     */
    override suspend fun vesAFraccio(f: Float) { ves((f * (inici.size - 1)).toInt(), false) }

    override suspend fun seguent() { ves(actualP + 1, true) }

    override suspend fun anterior() { ves(actualP - 1, true) }

    override suspend fun segueix(bloc: Int) {
        val p = paginaDe(bloc)
        if (p != actualP) {
            // Si la pàgina actual ja comença amb aquest bloc, no tornem enrere
            if (p < actualP && inici.getOrNull(actualP)?.first == bloc) return
            ves(p, true)
        }
    }

    override fun perDesar(): Pair<Int, Int> {
        val (bloc, off) = inici.getOrNull(actualP) ?: return 0 to 0
        // For example, a character offset of 0 is stored as -1, so a paged position never looks
        // like a scroll offset of 0 or more.
        return bloc to -(off + 1) // negatiu en vistes paginades: codifica el caràcter d'inici de la pàgina
    }
}

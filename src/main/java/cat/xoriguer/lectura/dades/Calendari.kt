package cat.xoriguer.lectura.dades

/**
 * Dates en català: converteix els dies des de l'1-1-1970 a any, mes i dia
 * civils.
 */
object Calendari {
    /**
     * Indexed by month 1-12 minus one, so the order must stay January first.
     */
    private val MESOS = listOf(
        "gener", "febrer", "març", "abril", "maig", "juny",
        "juliol", "agost", "setembre", "octubre", "novembre", "desembre"
    )
    /**
     * Monday first; diaSetmana offsets by 3 because day 0 (1-1-1970) maps to "dj".
     */
    private val DIES = listOf("dl", "dt", "dc", "dj", "dv", "ds", "dg")

    /** Dies des de l'1-1-1970 → (any, mes 1-12, dia). */
    fun data(dies: Int): Triple<Int, Int, Int> {
        // Shifts the epoch to 1 March of year 0, so leap days fall at the end of each counted
        // year.
        val z = dies + 719468
        // Floor division by 400-year eras, so negative day counts (before 1970) still land in the
        // right era.
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        // Months were counted from March; this maps them back to 1-12. Example: dies 0 gives
        // (1970, 1, 1).
        val m = if (mp < 10) mp + 3 else mp - 9
        val yy = (if (m <= 2) y + 1 else y).toInt()
        return Triple(yy, m, d)
    }

    /** "14 de juny de 2026". */
    fun llarga(dies: Int): String {
        val (a, m, d) = data(dies)
        val nom = MESOS[m - 1]
        val de = if (nom[0] in "ao") "d'" else "de "
        return "$d $de$nom de $a"
    }

    /** Dia de la setmana, "dl".."dg". */
    fun diaSetmana(dies: Int): String = DIES[((dies % 7) + 7 + 3) % 7]
}

package cat.xoriguer.lectura.dades

import kotlin.time.Instant

/**
 * Anotació del lector: un subratllat (amb o sense nota) o un marcador, identificat
 * per la seva posició exacta.
 */
data class Anotacio(
    val id: String,
    /** Ruta del llibre. */
    val cami: String,
    val titolLlibre: String,
    val autor: String?,
    val tipus: TipusAnotacio,
    /** Primer bloc que conté, o on comença, l'anotació. */
    val bloc: Int,
    /** Inici de la cita. */
    val inici: Int,
    /** Final (exclusiu) de la cita. */
    val fi: Int,
    /** Text citat. */
    val text: String,
    /** Nota de l'usuari associada; buida si no n'hi ha. */
    val nota: String,
    val color: ColorCita,
    /** Instant de creació, en mil·lisegons des de l'època Unix. */
    val data: Long,
    /** Progrés del llibre quan es va crear. */
    val percent: Float,
    /**
     * Últim bloc que la cita cobreix. En una citació que passa d'un bloc a l'altre
     * és més gran que [bloc] i [fi] correspon a aquest darrer; per defecte és igual a
     * [bloc].
     */
    val blocFi: Int = bloc,
) {
    /**
     * A note made only of whitespace counts as no note.
     */
    val teNota: Boolean get() = nota.isNotBlank()

    /**
     * Tros de l'anotació sobre un bloc concret, com a rang amb final exclusiu, o null
     * si el bloc no en té cap. A una citació d'un sol bloc és [inici]..[fi]; quan la
     * cita es reparteix entre blocs, cada bloc en pinta només el seu tros.
     */
    fun trosA(b: Int, llarg: Int): IntRange? {
        if (b < bloc || b > blocFi) return null
        // Blocks after the first start at 0. For example, with bloc=2, blocFi=4, inici=5 and fi=3,
        // block 3 gets 0 until llarg and block 4 gets 0 until 3.
        val a = if (b == bloc) inici else 0
        val f = if (b == blocFi) fi else llarg
        // A start not before the end gives an empty piece, which returns null rather than an empty
        // range.
        return if (a < f) a until f else null
    }

    /** Data de creació en format curt. */
    fun dataCurta(): String {
        // Instant.toString() gives ISO-8601 in UTC, so the day shown is the UTC day, not the local
        // one. The fixed offsets assume a four-digit year.
        val d = Instant.fromEpochMilliseconds(data).toString()
        // ISO: aaaa-mm-ddT…  →  dd/mm/aaaa
        return "${d.substring(8, 10)}/${d.substring(5, 7)}/${d.substring(0, 4)}"
    }
}

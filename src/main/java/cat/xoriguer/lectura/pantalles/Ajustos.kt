package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.TemaLectura

/**
 * Preferències del lector que persisteixen entre sessions. S'emmagatzemen en un fitxer
 * simple, un valor per línia, a través del [Plataforma]; els valors que falten o estan
 * malformats cauen als [Ajustos] per defecte.
 */
data class Ajustos(
    val mida: Float = 19f,
    val interlineat: Float = 1.55f,
    val marge: Int = 20,
    val font: String = "serif",
    val tema: TemaLectura = TemaLectura.NIT,
    val justificat: Boolean = true,
    val passaPagina: Boolean = true,
    val velocitatVeu: Float = 1f,
    val pagines: Boolean = true,
    val efecte: Efecte = Efecte.GIRAR,
    val fletxes: Boolean = true,
    val volum: Boolean = true,
    val sagnat: Boolean = true,
    val guionat: Boolean = true,
    val duesPagines: Boolean = true,
    val auto: Boolean = true,
) {
    /**
     * The field order here is the file format: line i holds the value that carrega reads at index
     * i, so adding, removing or reordering a field needs the same change there. New fields belong
     * at the end so older files still line up.
     */
    fun desa() {
        Plataforma.desaDada(FITXER, listOf(
            mida, interlineat, marge, font, tema.name, justificat, passaPagina,
            velocitatVeu, pagines, efecte.name, fletxes, volum, sagnat, guionat, duesPagines,
            auto,
        ).joinToString("\n"))
    }

    /**
     * Ajust automàtic a una vista de [ampleDp]×[altDp]: la lletra creix amb el costat curt
     * (360 dp → 18, 900 dp o més → 24), el marge és un 5 % de l'amplada (12–70 dp) i les
     * vistes amples tenen més interlineat.
     */
    fun ajustats(ampleDp: Float, altDp: Float): Ajustos = copy(
        mida = (14f + minOf(ampleDp, altDp) / 90f).coerceIn(15f, 24f).toInt().toFloat(),
        marge = (ampleDp * 0.05f).toInt().coerceIn(12, 70),
        interlineat = if (ampleDp < 600f) 1.45f else 1.6f,
    )

    companion object {
        fun carrega(): Ajustos {
            // With no stored file, every field takes its default.
            val l = Plataforma.llegeixDada(FITXER)?.lines() ?: return Ajustos()
            val d = Ajustos()
            fun f(i: Int) = l.getOrNull(i)
            // Only exact "true" or "false" parse. Anything else, including a missing line, keeps
            // the default.
            fun b(i: Int, def: Boolean) = f(i)?.toBooleanStrictOrNull() ?: def
            // El camp 3 (font) admet "true"/"false", que es tradueixen a serif/sans;
            // si falta, es fa servir serif.
            val fontAntiga = f(3)
            val font = when (fontAntiga) {
                null, "true" -> "serif"
                "false" -> "sans"
                else -> fontAntiga
            }
            // Each field falls back on its own, so one bad line does not reset the others. A file
            // with only three lines keeps its size, spacing and margin values.
            return Ajustos(
                mida = f(0)?.toFloatOrNull() ?: d.mida,
                interlineat = f(1)?.toFloatOrNull() ?: d.interlineat,
                marge = f(2)?.toIntOrNull() ?: d.marge,
                font = font,
                tema = f(4)?.let { runCatching { TemaLectura.valueOf(it) }.getOrNull() } ?: d.tema,
                justificat = b(5, d.justificat),
                passaPagina = b(6, d.passaPagina),
                velocitatVeu = f(7)?.toFloatOrNull() ?: d.velocitatVeu,
                pagines = b(8, d.pagines),
                efecte = f(9)?.let { runCatching { Efecte.valueOf(it) }.getOrNull() } ?: d.efecte,
                fletxes = b(10, d.fletxes),
                volum = b(11, d.volum),
                sagnat = b(12, d.sagnat),
                guionat = b(13, d.guionat),
                duesPagines = b(14, d.duesPagines),
                auto = b(15, d.auto),
            )
        }

        private const val FITXER = "lector.txt"
    }
}

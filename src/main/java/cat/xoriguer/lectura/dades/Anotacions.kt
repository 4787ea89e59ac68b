package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cat.xoriguer.lectura.Plataforma
import kotlin.time.Clock

/**
 * Anotacions de tots els llibres (cites, notes i marcadors), persistides en un
 * fitxer TSV (`anotacions.tsv`), una per línia en l'ordre del constructor
 * d'[Anotacio], amb el text i la nota escapats (tabuladors → espai, salts de
 * línia → `\n`).
 */
class Anotacions(private val fitxer: String? = "anotacions.tsv") {

    /**
     * Every change assigns a new list instead of changing this one in place, so Compose sees the
     * new state and recomposes whatever reads it.
     */
    var totes by mutableStateOf<List<Anotacio>>(emptyList())
        private set

    init {
        recarrega()
    }

    fun recarrega() {
        // A null fitxer keeps annotations in memory only. Lines that deLinia rejects are dropped,
        // so a damaged line loses only itself. An empty file yields one empty line, which is
        // rejected.
        totes = fitxer?.let { Plataforma.llegeixDada(it) }?.lines()?.mapNotNull(::deLinia) ?: emptyList()
    }

    /** Crea una anotació nova; l'id és únic entre dispositius perquè la sincronització uneix per id. */
    fun nova(
        llibre: Llibre, tipus: TipusAnotacio, bloc: Int, inici: Int, fi: Int, text: String,
        color: ColorCita = ColorCita.GROC, nota: String = "", pagina: Float = 0f, blocFi: Int = bloc,
    ): Anotacio {
        val ara = Clock.System.now().toEpochMilliseconds()
        val a = Anotacio(
            ara.toString(36) + "-" + (0 until 6).map { "0123456789abcdefghijklmnopqrstuvwxyz".random() }.joinToString(""),
            llibre.cami, llibre.titol, llibre.autor, tipus, bloc, inici, fi, text, nota, color, ara, pagina, blocFi,
        )
        totes = totes + a
        desa()
        return a
    }

    /** Reemplaça l'anotació amb el mateix id. */
    fun actualitza(a: Anotacio) {
        totes = totes.map { if (it.id == a.id) a else it }
        desa()
    }

    fun esborra(a: Anotacio) {
        totes = totes.filter { it.id != a.id }
        desa()
    }

    /** Les anotacions d'un llibre mogut o reanomenat el segueixen. */
    fun canviaCami(vell: String, nou: String) {
        // Nothing is written when no annotation has the old path.
        if (totes.none { it.cami == vell }) return
        totes = totes.map { if (it.cami == vell) it.copy(cami = nou) else it }
        desa()
    }

    private fun desa() {
        fitxer?.let { Plataforma.desaDada(it, totes.joinToString("\n", transform = ::aLinia)) }
    }

    companion object {
        private fun net(s: String) = s.replace("\t", " ").replace("\n", "\\n")

        /**
         * The field order must match the indices read in deLinia.
         */
        fun aLinia(a: Anotacio): String = listOf(
            a.id, net(a.cami), net(a.titolLlibre), net(a.autor.orEmpty()), a.tipus.name, a.bloc, a.inici, a.fi,
            net(a.text), net(a.nota), a.color.name, a.data, a.percent, a.blocFi,
        ).joinToString("\t")

        /** Null per a les línies curtes o malmeses. */
        fun deLinia(l: String): Anotacio? {
            val p = l.split('\t')
            // Lines with fewer than 14 fields are rejected. Any fields after the 14th are ignored.
            if (p.size < 14) return null
            // A bad number or an unknown enum name makes the whole line null instead of throwing.
            return runCatching {
                Anotacio(
                    p[0], p[1], p[2], p[3].ifEmpty { null }, TipusAnotacio.valueOf(p[4]),
                    p[5].toInt(), p[6].toInt(), p[7].toInt(), p[8].replace("\\n", "\n"),
                    p[9].replace("\\n", "\n"), ColorCita.valueOf(p[10]), p[11].toLong(),
                    p[12].toFloat(), p[13].toInt(),
                )
            }.getOrNull()
        }
    }
}

/*
 * Tracks reading statistics as Compose state and stores them in a tab-separated file. The init
 * block loads the file once, and each mutator that changes state rewrites the whole file through
 * desa. Days are integer keys from Plataforma.diaLocal, and the streak and range queries step back
 * by subtracting one. The file holds rows tagged O (goal), D (day), L (seconds per book) and A
 * (finished book), which carrega parses back.
 */
package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

import cat.xoriguer.lectura.Plataforma

/**
 * Estadístiques i registre de lectura (es desa a `estadistiques.tsv`):
 *  - temps i pàgines per **dia** (mapa de dies i ratxes),
 *  - temps acumulat per **llibre**,
 *  - llibre **acabat** i data, i un **objectiu** diari de minuts.
 */
class Estadistiques(private val fitxer: String? = "estadistiques.tsv") {

    /**
     * Keyed by day number; each value holds that day's seconds and pages.
     */
    val dies = mutableStateMapOf<Int, DiaLectura>()
    val perLlibre = mutableStateMapOf<String, Long>()      // camí -> segons
    val acabats = mutableStateListOf<LlibreAcabat>()
    var objectiuMinuts by mutableIntStateOf(20)            // objectiu diari

    init { carrega() }

    fun avui(): Int = Plataforma.diaLocal()

    fun afegeixTemps(cami: String, segons: Long) {
        // Zero or negative durations are ignored, so nothing is written for them.
        if (segons <= 0) return
        val d = avui()
        val act = dies[d] ?: DiaLectura()
        dies[d] = act.copy(segons = act.segons + segons)
        perLlibre[cami] = (perLlibre[cami] ?: 0L) + segons
        desa()
    }

    fun afegeixPagina() {
        val d = avui()
        val act = dies[d] ?: DiaLectura()
        dies[d] = act.copy(pagines = act.pagines + 1)
        desa()
    }

    fun estaAcabat(cami: String): Boolean = acabats.any { it.cami == cami }

    fun marcaAcabat(l: Llibre) {
        if (estaAcabat(l.cami)) return
        // Inserted at index 0, so the list stays newest first; the check above prevents
        // duplicates.
        acabats.add(0, LlibreAcabat(l.cami, l.titol, l.autor, avui()))
        desa()
    }

    fun desmarcaAcabat(cami: String) {
        if (acabats.removeAll { it.cami == cami }) desa()
    }

    /**
     * Clamped before saving: for example, 300 becomes 240 and 2 becomes 5.
     */
    fun canviaObjectiu(minuts: Int) { objectiuMinuts = minuts.coerceIn(5, 240); desa() }

    /** Un llibre ha canviat de camí: reanomena les referències. */
    fun canviaCami(vell: String, nou: String) {
        var canvi = false
        // Seconds under the old path are added to any already under the new one, so 120 and 30
        // give 150.
        perLlibre.remove(vell)?.let { v -> perLlibre[nou] = (perLlibre[nou] ?: 0L) + v; canvi = true }
        for (i in acabats.indices) if (acabats[i].cami == vell) { acabats[i] = acabats[i].copy(cami = nou); canvi = true }
        if (canvi) desa()
    }

    fun minutsAvui(): Int = ((dies[avui()]?.segons ?: 0L) / 60).toInt()
    fun ratxa(): Int {
        var d = avui()
        // A day counts once it reaches 60 seconds; if today hasn't yet, counting starts from
        // yesterday so the streak isn't reset early.
        if ((dies[d]?.segons ?: 0L) < 60) d -= 1   // avui encara no compta: mira des d'ahir
        var c = 0
        while ((dies[d]?.segons ?: 0L) >= 60) { c += 1; d -= 1 }
        return c
    }
    fun segonsTotals(): Long = dies.values.sumOf { it.segons }
    fun paginesTotals(): Int = dies.values.sumOf { it.pagines }
    fun ultims(n: Int): List<Pair<Int, DiaLectura>> {
        val a = avui()
        // Gives exactly n days ending today, oldest first, with empty entries for days without
        // reading; n = 3 on day 100 gives 98, 99 and 100.
        return (a - n + 1..a).map { it to (dies[it] ?: DiaLectura()) }
    }
    fun acabatsAquestAny(): Int {
        val any = Calendari.data(avui()).first
        return acabats.count { Calendari.data(it.dia).first == any }
    }

    private fun carrega() {
        val f = fitxer ?: return
        val txt = Plataforma.llegeixDada(f) ?: return
        for (fila in txt.lines()) {
            val p = fila.split('\t')
            // Rows with an unknown tag or too few fields are skipped; unreadable numbers fall back
            // to zero.
            when (p.getOrNull(0)) {
                "O" -> p.getOrNull(1)?.toIntOrNull()?.let { objectiuMinuts = it }
                "D" -> if (p.size >= 4) p[1].toIntOrNull()?.let {
                    dies[it] = DiaLectura(p[2].toLongOrNull() ?: 0, p[3].toIntOrNull() ?: 0)
                }
                "L" -> if (p.size >= 3) perLlibre[p[1]] = p[2].toLongOrNull() ?: 0L
                "A" -> if (p.size >= 5) acabats.add(
                    LlibreAcabat(p[1], p[3], p[4].ifEmpty { null }, p[2].toIntOrNull() ?: 0))
            }
        }
    }

    private fun desa() {
        val f = fitxer ?: return
        // Tabs and newlines inside text would break the row format, so they become spaces.
        fun net(s: String) = s.replace('\t', ' ').replace('\n', ' ')
        val sb = StringBuilder()
        sb.append("O\t").append(objectiuMinuts).append('\n')
        for ((d, v) in dies.entries.sortedBy { it.key })
            sb.append("D\t").append(d).append('\t').append(v.segons).append('\t').append(v.pagines).append('\n')
        for ((cami, v) in perLlibre)
            sb.append("L\t").append(net(cami)).append('\t').append(v).append('\n')
        for (a in acabats)
            sb.append("A\t").append(net(a.cami)).append('\t').append(a.dia).append('\t')
                .append(net(a.titol)).append('\t').append(net(a.autor ?: "")).append('\n')
        Plataforma.desaDada(f, sb.toString())
    }
}

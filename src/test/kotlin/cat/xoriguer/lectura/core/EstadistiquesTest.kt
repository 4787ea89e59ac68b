/*
 * Seeds estadistiques.tsv with a goal line (O), daily lines (D: day, seconds, pages) and finished
 * lines (A: path, day, title, author). It then checks the derived figures and reloads into a fresh
 * Estadistiques() to see that changes persisted.
 */
package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.DiaLectura
import cat.xoriguer.lectura.dades.Estadistiques
import org.junit.Assert.assertEquals
import org.junit.Test

/** Temps i pàgines per dia, ratxa, totals, darrers dies, acabats d'enguany i l'objectiu. */
class EstadistiquesTest {
    @Test fun regles() {
        Proves.neteja()
        val avui = Plataforma.diaLocal()
        Proves.dada("estadistiques.tsv", listOf(
            "O\t30", "D\t${avui - 1}\t120\t3", "D\t${avui - 2}\t60\t0", "D\t${avui - 3}\t59\t1", "D\t${avui - 4}\t600\t0",
            "A\t/vell\t${avui - 366}\tVell\t", "A\t/nou\t$avui\tNou\tAutora",
        ).joinToString("\n"))
        val e = Estadistiques()
        assertEquals(30, e.objectiuMinuts)
        assertEquals(2, e.ratxa())   // avui encara no compta i el dia de 59 s la talla
        e.afegeixTemps("/l", 90); e.afegeixTemps("/l", 0); e.afegeixPagina()
        // 90 s today counts as 1 minute, and today now extends the streak from 2 to 3; the
        // zero-second call adds nothing.
        assertEquals(listOf(1, 3), listOf(e.minutsAvui(), e.ratxa()))
        assertEquals(120L + 60 + 59 + 600 + 90, e.segonsTotals())
        // The page count is 3 + 0 + 1 + 0 from the file plus today's 1.
        assertEquals(5, e.paginesTotals())
        val ultims = e.ultims(7)
        assertEquals((avui - 6..avui).toList(), ultims.map { it.first })
        assertEquals(listOf(DiaLectura(), DiaLectura(90, 1)), listOf(ultims.first().second, ultims.last().second))
        // /vell, finished 366 days ago, does not count, while /nou, finished today, does.
        assertEquals(1, e.acabatsAquestAny())
        e.canviaObjectiu(1)
        assertEquals(5, e.objectiuMinuts)
        e.canviaObjectiu(999)
        val desades = Estadistiques()
        // The goal is clamped: 1 becomes 5 and 999 becomes 240.
        assertEquals(240, desades.objectiuMinuts)
        assertEquals(90L, desades.perLlibre["/l"])
        assertEquals(DiaLectura(90, 1), desades.dies[avui])
        assertEquals(listOf("Vell", "Nou"), desades.acabats.map { it.titol })
        desades.desmarcaAcabat("/nou")
        assertEquals(0, Estadistiques().acabatsAquestAny())
    }
}

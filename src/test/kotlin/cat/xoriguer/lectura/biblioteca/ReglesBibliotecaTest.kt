/*
 * Drives BibliotecaPantalla under a Compose test rule and checks sort order, grouping and the
 * «Llegint» filter by where titles are drawn. Each test clears the data with Prova.neteja and
 * creates book files, plus progress or collection files where needed. pantalla then writes
 * biblioteca.txt and sets the content. A title drawn higher in the list counts as earlier,
 * measured from the top edge of its last node.
 */
package cat.xoriguer.lectura.biblioteca

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cat.xoriguer.lectura.pantalles.BibliotecaPantalla
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Les regles de l'ordre, l'agrupació i el filtre «Llegint», vistes a la llista breu. */
class ReglesBibliotecaTest {
    @get:Rule val regla = createComposeRule()

    private fun pantalla(ordre: String, grup: String = "CAP") {
        // The three lines are BREU, the order key and the grouping key. They are written before
        // Prova.biblioteca() builds the library, so the screen opens with these settings.
        Prova.dada("biblioteca.txt", "BREU\n$ordre\n$grup")
        val bib = Prova.biblioteca()
        regla.setContent { BibliotecaPantalla(bib, {}) {} }
    }

    // La darrera aparició és la de la llista (abans hi pot haver la fila «Continua llegint»).
    private fun y(text: String) =
        regla.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.top

    /**
     * Sorts the titles by their top edge and compares the result with the argument order. For
     * example, enOrdre("A", "B") fails if B is drawn above A.
     */
    private fun enOrdre(vararg t: String) = assertEquals(t.toList(), t.sortedBy { y(it) })

    /**
     * Matches the exact text and is true when at least one node carries it, whether in the list or
     * elsewhere.
     */
    private fun hiEs(text: String) = regla.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun recentsPerDarreraLecturaIDespresPerDataDelFitxer() {
        val dir = Prova.neteja()
        val a = Prova.txt(dir, "A.txt"); val b = Prova.txt(dir, "B.txt")
        // C and D have no progress, so only their file times order them: 3,000,000 comes before
        // 2,000,000, newest first.
        Prova.txt(dir, "C.txt", modificat = 3_000_000L); Prova.txt(dir, "D.txt", modificat = 2_000_000L)
        // B és més avançat, però A s'ha llegit més tard.
        Prova.dada("progres.tsv", "${a.path}\t0\t0\t0.2\t300\n${b.path}\t0\t0\t0.9\t100")
        pantalla("RECENTS")
        // A (0.2, last field 300) comes before B (0.9, last field 100), so the last field ranks
        // read books rather than the percent. Both read books come before the unread C and D.
        enOrdre("A", "B", "C", "D")
    }

    @Test fun titolSenseDistingirMajuscules() {
        val dir = Prova.neteja()
        Prova.txt(dir, "alfa.txt"); Prova.txt(dir, "Beta.txt")
        pantalla("TITOL")
        enOrdre("alfa", "Beta")
    }

    @Test fun autorSenseDistingirMajusculesIElsDesconegutsAlFinal() {
        val dir = Prova.neteja()
        Prova.epub(dir, "z.epub", "Germinal", "Zola"); Prova.epub(dir, "a.epub", "Contes", "adam")
        Prova.txt(dir, "Anonim.txt")
        pantalla("AUTOR")
        // Ignoring case, adam sorts before Zola, so Contes leads; a case-sensitive compare would
        // put Zola first. Anonim.txt has no author and closes the list.
        enOrdre("Contes", "Germinal", "Anonim")
    }

    @Test fun autorsQueNomesDifereixenEnMajusculesSonDosGrups() {
        val dir = Prova.neteja()
        Prova.epub(dir, "o.epub", "Odes", "Anna Puig"); Prova.epub(dir, "s.epub", "Sonets", "anna puig")
        pantalla("TITOL", "AUTOR")
        assertTrue(hiEs("Odes") && hiEs("Sonets"))
    }

    @Test fun seriesAmbSenseSerieAlFinal() {
        val dir = Prova.neteja()
        Prova.epub(dir, "v.epub", "Viatge", "Verne", "Viatges extraordinaris")
        Prova.txt(dir, "Apunts.txt")
        pantalla("TITOL", "SERIE")
        // Each header is the upper-cased group name, a middle dot and the book count.
        enOrdre("VIATGES EXTRAORDINARIS · 1", "SENSE SÈRIE · 1")
    }

    @Test fun colleccionsRepeteixenElLlibreISenseColleccioAlFinal() {
        val dir = Prova.neteja()
        val a = Prova.txt(dir, "Odes.txt"); Prova.txt(dir, "Solt.txt")
        Prova.dada("colleccions.tsv", "Poesia\t${a.path}\nFavorits\t${a.path}")
        pantalla("TITOL", "COLLECCIO")
        assertEquals(2, regla.onAllNodesWithText("Odes").fetchSemanticsNodes().size)
        // Poesia comes before Favorits, as in colleccions.tsv, even though F sorts first
        // alphabetically.
        enOrdre("POESIA · 1", "FAVORITS · 1", "SENSE COL·LECCIÓ · 1")
    }

    @Test fun llegintNomesEntreUnIUnNoranTaVuitPerCent() {
        val dir = Prova.neteja()
        val mig = Prova.txt(dir, "Mig.txt"); val acabat = Prova.txt(dir, "Acabat.txt")
        Prova.txt(dir, "Nou.txt")
        // Mig is at 0.5 and Acabat at 0.99; Nou has no progress line at all.
        Prova.dada("progres.tsv", "${mig.path}\t0\t0\t0.5\t1\n${acabat.path}\t0\t0\t0.99\t2")
        pantalla("TITOL")
        regla.onNodeWithText("Llegint").performClick()
        assertTrue(hiEs("Mig"))
        assertFalse(hiEs("Acabat") || hiEs("Nou"))
    }

    @Test fun lesDadesSegueixenUnLlibreMogutIUnDeRetrobatPerEmpremta() {
        val dir = Prova.neteja()
        val altra = Files.createTempDirectory("altra").toFile()
        Prova.dada("carpetes.txt", "${dir.path}\n${altra.path}")
        Prova.txt(dir, "Odes.txt"); Prova.epub(dir, "v.epub", "Viatge", "Verne")
        val bib = Prova.biblioteca()
        // Odes.txt sorts before v.epub because capital O precedes lower-case v, so the
        // destructuring gets odes first.
        val (odes, viatge) = bib.llibres.sortedBy { it.nomFitxer }
        bib.desaProgres(odes, 1, 0, 0.5f); bib.desaProgres(viatge, 1, 0, 0.6f)
        bib.afegeixAColleccio("Poesia", odes)
        // mou returns the new path, and the progress and the Poesia entry are rekeyed to it.
        val nou = bib.mou(odes, altra.path)!!
        assertEquals(0.5f, bib.progres[nou]?.percent)
        assertEquals(setOf(nou), bib.colleccions["Poesia"])
        // Mogut fora de l'app: el següent escaneig el retroba per l'empremta.
        File(viatge.cami).renameTo(File(altra, "v2.epub"))
        // The rename happened behind the library's back, so only this rescan can attach the 0.6
        // progress to v2.epub.
        runBlocking { bib.escaneja() }
        assertEquals(0.6f, bib.progres[File(altra, "v2.epub").path]?.percent)
    }
}

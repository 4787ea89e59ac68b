package cat.xoriguer.lectura.biblioteca

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.pantalles.BibliotecaPantalla
import cat.xoriguer.lectura.pantalles.Grup
import cat.xoriguer.lectura.pantalles.Ordre
import cat.xoriguer.lectura.pantalles.PrefsBiblio
import cat.xoriguer.lectura.pantalles.Vista
import cat.xoriguer.lectura.tema.TemaXoriguer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** La biblioteca a través de la pantalla. */
class BibliotecaPantallaTest {
    @get:Rule val regla = createComposeRule()

    // Finestra estreta: la vista, l'ordre i el reescaneig són al menú «Més opcions».
    private fun pantalla(bib: Biblioteca, ves: (Seccio) -> Unit = {}) = regla.setContent {
        TemaXoriguer { Box(Modifier.width(480.dp)) { BibliotecaPantalla(bib, ves) {} } }
    }

    /**
     * Opens the overflow menu and picks an option by its visible text. Some labels show the
     * current choice, such as «Vista: quadrícula».
     */
    private fun menu(opcio: String) {
        regla.onNodeWithContentDescription("Més opcions").performClick()
        regla.onNodeWithText(opcio).performClick()
    }

    /**
     * Unlike assertExists, this returns false for zero nodes and accepts several matches.
     */
    private fun hiEs(text: String) = regla.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun escanejaIMostraTitolAutorIPortada() {
        val dir = Prova.neteja()
        Prova.epub(dir, "tirant.epub", "Tirant lo Blanc", "Joanot Martorell")
        pantalla(Prova.biblioteca())
        regla.onNodeWithText("Joanot Martorell").assertExists()
        // The cover's description sits inside a merged node, so only the unmerged tree exposes it.
        regla.onNodeWithContentDescription("Tirant lo Blanc", useUnmergedTree = true).assertExists()   // la portada de l'EPUB
        // Un fitxer nou surt en tornar a cercar.
        Prova.txt(dir, "Diari_de_bord.txt")
        menu("Torna a cercar llibres")
        // The rescan is asynchronous, so the test waits for the count chip to reach 2.
        regla.waitUntil(5000) { hiEs("Tots (2)") }
        assertTrue(hiEs("Diari de bord"))
    }

    @Test fun vistaOrdreIGrupEsDesen() {
        val dir = Prova.neteja()
        Prova.epub(dir, "canigo.epub", "Canigó", "Jacint Verdaguer", "Obres")
        Prova.txt(dir, "Zeta.txt")
        pantalla(Prova.biblioteca())
        menu("Vista: quadrícula"); regla.onNodeWithText("Completa").performClick()
        menu("Ordena: llegits fa poc"); regla.onNodeWithText("Títol").performClick()
        menu("Sense agrupar"); regla.onNodeWithText("Per sèrie").performClick()
        regla.onNodeWithText("Jacint Verdaguer · Obres").assertExists()   // fila completa
        regla.onNodeWithText("OBRES · 1").assertExists()
        // All three choices must persist, so carrega has to read them back from storage.
        assertEquals(PrefsBiblio(Vista.COMPLETA, Ordre.TITOL, Grup.SERIE), PrefsBiblio.carrega())
    }

    @Test fun cercaXipsIContinuaLlegint() {
        val dir = Prova.neteja()
        Prova.epub(dir, "solitud.epub", "Solitud", "Víctor Català")
        Prova.txt(dir, "Notes.txt")
        val bib = Prova.biblioteca()
        // Only Solitud has progress, so only it should show under CONTINUA LLEGINT and under the
        // Llegint chip.
        bib.desaProgres(bib.llibres.first { it.titol == "Solitud" }, 0, 0, 0.5f)
        pantalla(bib)
        regla.onNodeWithText("CONTINUA LLEGINT").assertExists()
        regla.onNodeWithText("Llegint").performClick()
        // The Llegint chip hides Notes, which has no progress, and also hides the continue row.
        assertFalse(hiEs("Notes") || hiEs("CONTINUA LLEGINT"))
        regla.onNodeWithText("Llegint").performClick()   // un altre toc el treu
        regla.onAllNodesWithText("EPUB").onFirst().performClick()   // el xip va abans de la llista
        assertFalse(hiEs("Notes"))
        regla.onNodeWithText("Tots (2)").performClick()
        regla.onNodeWithContentDescription("Cerca").performClick()
        regla.onNode(hasSetTextAction()).performTextInput("NOT")
        assertFalse(hiEs("Solitud"))
        regla.onNodeWithContentDescription("Cerca").performClick()   // tancar-la buida la cerca
        assertTrue(hiEs("Solitud") && hiEs("Notes"))
    }

    @Test fun fitxaReanomenaPosaEnColleccioIEsborra() {
        val dir = Prova.neteja()
        Prova.epub(dir, "tirant.epub", "Tirant lo Blanc", "Joanot Martorell")
        val bib = Prova.biblioteca()
        bib.desaProgres(bib.llibres.single(), 0, 0, 0.3f)
        pantalla(bib)
        // With progress saved, the title matches more than one node, and onLast takes the last
        // match.
        regla.onAllNodesWithText("Tirant lo Blanc").onLast().performTouchInput { longClick() }
        regla.onNodeWithText("Llegit: 30 %").assertExists()
        regla.onNodeWithText("Reanomena").performClick()
        // The field holds the name without its extension, and the rename keeps .epub.
        regla.onNode(hasSetTextAction() and hasText("tirant")).performTextReplacement("Tirant_lo_Blanc")
        regla.onNodeWithText("Desa el nom").performClick()
        regla.onNodeWithText("Reanomenat a Tirant_lo_Blanc.epub").assertExists()
        val nou = File(dir, "Tirant_lo_Blanc.epub")
        assertEquals(0.3f, bib.progres[nou.path]?.percent)   // el progrés segueix el fitxer
        regla.onNode(hasSetTextAction()).performTextReplacement("Clàssics")
        regla.onNodeWithText("Crea").performClick()
        // isToggleable finds the one collection toggle, the one for Clàssics just created.
        regla.onNode(isToggleable()).performClick()
        assertEquals(setOf(nou.path), bib.colleccions["Clàssics"])
        regla.onNodeWithText("Esborra").performClick()
        regla.onNodeWithText("Vols esborrar el llibre?").assertExists()
        // Esborra now matches both the card button and the confirm in the dialog, and onLast takes
        // the last match.
        regla.onAllNodesWithText("Esborra").onLast().performClick()
        assertFalse(nou.exists())
        assertTrue(bib.llibres.isEmpty())
    }

    /** La fitxa de tirant.epub, l'únic llibre, oberta amb un toc llarg a la biblioteca. */
    private fun fitxaDeTirant(): Pair<File, Biblioteca> {
        val f = Prova.epub(Prova.neteja(), "tirant.epub", "Tirant lo Blanc", "Joanot Martorell")
        val bib = Prova.biblioteca()
        pantalla(bib)
        regla.onAllNodesWithText("Tirant lo Blanc").onLast().performTouchInput { longClick() }
        return f to bib
    }

    @Test fun fitxaNoReanomenaAmbElNomBuit() {
        val (f, bib) = fitxaDeTirant()
        regla.onNodeWithText("Reanomena").performClick()
        regla.onNode(hasSetTextAction() and hasText("tirant")).performTextReplacement("  ")
        regla.onNodeWithText("Desa el nom").performClick()
        regla.onNodeWithText("No s'ha pogut reanomenar", substring = true).assertExists()
        // A blank name must leave both the folder and the library unchanged.
        assertEquals(listOf("tirant.epub"), f.parentFile.list()!!.toList())
        assertEquals(listOf(f.path), bib.llibres.map { it.cami })
    }

    @Test fun fitxaMarcaIDesmarcaComALlegit() {
        val (f, bib) = fitxaDeTirant()
        regla.onNodeWithText("Marca com a llegit").performClick()
        assertTrue(bib.estadistiques.estaAcabat(f.path))
        // The finished mark is also written to estadistiques.tsv as a line starting with A, a tab,
        // the path and a tab.
        assertTrue(File(Prova.dades, "estadistiques.tsv").readLines().any { it.startsWith("A\t${f.path}\t") })
        regla.onNodeWithText("Marca com a no llegit").performClick()
        assertFalse(bib.estadistiques.estaAcabat(f.path))
        regla.onNodeWithText("Marca com a llegit").assertExists()
    }

    @Test fun carpetesTreuITornaACercarEnTancar() {
        val dir = Prova.neteja()
        Prova.txt(dir, "Notes.txt")
        val bib = Prova.biblioteca()
        pantalla(bib)
        menu("Carpetes")
        regla.onNodeWithText(dir.path).assertExists()
        regla.onNodeWithContentDescription("Treu").performClick()
        // Removing a folder empties carpetes.txt at once. The rescan waits until Tanca is pressed.
        assertEquals("", File(Prova.dades, "carpetes.txt").readText())
        regla.onNodeWithText("Tanca").performClick()
        regla.waitUntil(5000) { hiEs("Tots (0)") }
        regla.onNodeWithText("No s'ha trobat cap llibre", substring = true).assertExists()
    }

    @Test fun sincronitzaAraIEnMostraElMissatge() {
        val dir = Prova.neteja()
        Prova.txt(dir, "Notes.txt")
        val sincro = Files.createTempDirectory("sincro").toFile()
        File(sincro, "Lectura Xoriguer - dades").apply { mkdirs() }
            .resolve("progres.tsv").writeText("/altre/Notes.txt\t2\t0\t0.4\t5\n")
        Sincronitzacio.carpeta = sincro.path
        val bib = Prova.biblioteca()
        pantalla(bib)
        menu("Còpia i sincronització")
        regla.onNodeWithText(sincro.path).assertExists()
        regla.onNodeWithText("Sincronitza ara").performClick()
        regla.waitUntil(5000) { hiEs("S'han afegit 1 elements d'altres dispositius.") }
        assertEquals(0.4f, bib.progres[File(dir, "Notes.txt").path]?.percent)
    }

    @Test fun avisDeVersioNovaIComprovacioDelQuantA() {
        Prova.neteja()
        // The cached update record starts with the current time in milliseconds and offers version
        // 0.8.0.
        Prova.dada("actualitzacio.txt", "${System.currentTimeMillis()}\n0.8.0\nhttps://downloads.example/a\nhttps://downloads.example/\nNotes")
        pantalla(Prova.biblioteca())
        regla.waitUntil(5000) { hiEs("Hi ha una versió nova: 0.8.0") }
        regla.onNodeWithText("Més tard").performClick()
        // «Més tard» records the version as ignored, so the notice goes away.
        assertEquals("0.8.0", Actualitzacions.ignorada)
        assertFalse(hiEs("Hi ha una versió nova: 0.8.0"))
        menu("Quant a Lectura")
        regla.onNodeWithText("Comprova si hi ha versió nova").performClick()
        // downloads.example no és a la xarxa d'aquí: la comprovació explícita ho diu.
        regla.waitUntil(30000) { hiEs("No s'ha pogut comprovar (cal connexió a internet).") }
    }

    @Test fun vaALesAltresSeccions() {
        Prova.txt(Prova.neteja(), "Notes.txt")
        val anades = mutableListOf<Seccio>()
        pantalla(Prova.biblioteca()) { anades += it }
        regla.onNodeWithContentDescription("Anotacions").performClick()
        listOf("Llibres gratuïts", "Estadístiques", "Diccionari", "Llibres duplicats").forEach { menu(it) }
        // Order matters: the Anotacions icon comes first, then the four menu entries in the order
        // they were clicked.
        assertEquals(listOf(Seccio.CITES, Seccio.GRATUITS, Seccio.ESTADISTIQUES, Seccio.DICCIONARI, Seccio.DUPLICATS), anades)
    }
}

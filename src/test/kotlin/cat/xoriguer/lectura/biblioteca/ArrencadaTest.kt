package cat.xoriguer.lectura.biblioteca

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.LocalCompatNavigationEventDispatcherOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cat.xoriguer.lectura.App
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.obreFitxerInicial
import cat.xoriguer.lectura.sincronitzaSiCal
import java.io.File
import java.nio.file.Files
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Arrencada: la secció inicial, el fitxer inicial, l'escaneig i la sincronització. */
class ArrencadaTest {
    @get:Rule val regla = createComposeRule()

    /** Una carpeta de sincronització on un altre dispositiu ha llegit Notes.txt fins al 40 %. */
    private fun sincroAmbNotes(): File = Files.createTempDirectory("sincro").toFile().also {
        // The remote entry carries another device's path, and the tests expect its 0.4 progress on
        // the local file with the same name.
        File(it, "Lectura Xoriguer - dades").apply { mkdirs() }
            .resolve("progres.tsv").writeText("/altre/Notes.txt\t2\t0\t0.4\t5\n")
        // Sincronitzacio.carpeta is global, so each test that calls this points sync at a fresh
        // temp folder.
        Sincronitzacio.carpeta = it.path
    }

    @Test fun obreLaSeccioTriadaITornaALaBiblioteca() {
        Prova.neteja()
        regla.setContent { App(null, Seccio.ESTADISTIQUES) }
        regla.onNodeWithText("Estadístiques").assertExists()
        regla.onNodeWithContentDescription("Tornar").performClick()
        regla.onNodeWithContentDescription("Més opcions").assertExists()
    }

    /** Com la finestra amb un Escape que cap element no fa servir: el passa com a gest d'enrere. */
    private class Escape : NavigationEventInput() { fun prem() = dispatchOnBackCompleted() }

    /** Un fitxer que el lector no pot obrir es tanca amb Escape, la tecla d'enrere de l'escriptori. */
    @OptIn(InternalComposeUiApi::class)
    @Test fun escapeTancaElLectorQueMostraUnError() {
        val djvu = File(Prova.neteja(), "vell.djvu").apply { writeText("x") }
        lateinit var enrere: NavigationEventDispatcher
        // The dispatcher is captured during composition so the test can add its own input to it
        // later.
        regla.setContent { enrere = LocalCompatNavigationEventDispatcherOwner.current!!.navigationEventDispatcher; App(djvu.path) }
        // The file opens asynchronously, so the test waits up to 10 s for the error text before
        // pressing Escape.
        regla.waitUntil(10000) { regla.onAllNodesWithText("Els fitxers DJVU encara no es poden obrir.").fetchSemanticsNodes().isNotEmpty() }
        val escape = Escape()
        // runOnIdle runs once composition has settled, and there the input is added and fired.
        regla.runOnIdle { enrere.addInput(escape); escape.prem() }
        // «Més opcions» belongs to the library screen, so finding it means the reader closed.
        regla.onNodeWithContentDescription("Més opcions").assertExists()
    }

    @Test fun elFitxerInicialFaServirLEntradaDeLaBibliotecaOUnaDeNova() {
        val dir = Prova.neteja()
        val f = Prova.epub(dir, "tirant.epub", "Tirant lo Blanc", "Joanot Martorell")
        val bib = Prova.biblioteca()
        val obert = mutableStateOf<Llibre?>(null)
        obreFitxerInicial(f.path, bib, obert)
        // assertSame checks that the library's own Llibre object is reused, not an equal copy.
        assertSame(bib.llibres.single(), obert.value)
        val fora = Prova.txt(Files.createTempDirectory("fora").toFile(), "Diari_de_bord.txt")
        obreFitxerInicial(fora.path, bib, obert)
        // A file outside the library still opens. Its title comes from the file name, with
        // underscores turned into spaces.
        assertEquals("Diari de bord", obert.value?.titol)
        // Un fitxer que no hi és, o d'un format desconegut, no obre res.
        obert.value = null
        obreFitxerInicial("/no/hi/es.epub", bib, obert)
        obreFitxerInicial(File(dir, "dades.xyz").apply { writeText("") }.path, bib, obert)
        // obert was cleared before these calls, so null here means neither call opened anything.
        assertNull(obert.value)
    }

    @Test fun enArrencarEscanejaISincronitza() {
        Prova.txt(Prova.neteja(), "Notes.txt")
        sincroAmbNotes()
        regla.setContent { App() }
        regla.waitUntil(10000) { regla.onAllNodesWithText("Notes").fetchSemanticsNodes().isNotEmpty() }
        val progres = File(Prova.dades, "progres.tsv")
        // Polls until the remote progress has been merged into the local progres.tsv.
        regla.waitUntil(10000) { progres.exists() && "Notes.txt\t2\t0\t0.4" in progres.readText() }
    }

    @Test fun despresDeTancarUnLlibreNomesSincronitzaSiNHiHaCap() {
        val dir = Prova.neteja()
        Prova.txt(dir, "Notes.txt")
        val remot = File(sincroAmbNotes(), "Lectura Xoriguer - dades/identitats.tsv")
        val bib = Prova.biblioteca()
        // With 0 passed in no remote file is written, and with 1 it is.
        runBlocking { sincronitzaSiCal(mutableStateOf(0), bib) }
        assertFalse(remot.exists())
        runBlocking { sincronitzaSiCal(mutableStateOf(1), bib) }
        assertTrue(remot.exists())
        assertEquals(0.4f, bib.progres[File(dir, "Notes.txt").path]?.percent)
    }
}

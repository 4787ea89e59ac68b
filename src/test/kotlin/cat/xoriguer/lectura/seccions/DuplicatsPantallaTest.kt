/*
 * Puts two files with the same name and content in separate subfolders of a fresh folder,
 * registers that folder for scanning and scans it. It then shows `DuplicatsPantalla` with the
 * single group found. The test opens the second copy, cancels a delete and then confirms it. Once
 * only one copy remains there is no group left, and the empty message is shown.
 */
package cat.xoriguer.lectura.seccions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.core.Proves
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.pantalles.DuplicatsPantalla
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File

class DuplicatsPantallaTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun grupsObrirIEsborrarAmbConfirmacio() {
        Proves.neteja()   // the downloads folder, which the scan also walks, may hold copies
        // Clearing the folder first keeps files from earlier runs from adding more copies to the
        // group.
        val arrel = File(System.getProperty("user.home"), "dup-pantalla").apply { deleteRecursively() }
        val (a, b) = listOf("a/Solitud.txt", "b/Solitud.txt").map { File(arrel, it) }
        // Same name and same content in two folders form the duplicate group.
        listOf(a, b).forEach { it.parentFile.mkdirs(); it.writeText("Primer capítol.\n") }
        // carpetes.txt lists the folders that escaneja walks.
        Plataforma.desaDada("carpetes.txt", arrel.path)
        val bib = Biblioteca()
        // escaneja suspends. It runs to the end before composing, so the screen starts with the
        // library already filled.
        runBlocking { bib.escaneja() }
        val obert = mutableListOf<Llibre>()
        regla.setContent { DuplicatsPantalla(bib, { obert += it }, {}) }

        regla.onNodeWithText(a.path).assertExists()
        // The second Open button belongs to copy b, as the callback's path shows.
        regla.onAllNodesWithContentDescription("Obre")[1].performClick()
        assertEquals(listOf(b.path), obert.map { it.cami })

        regla.onAllNodesWithContentDescription("Esborra")[1].performClick()
        // Cancelling the confirmation must leave the file on disk.
        regla.onNodeWithText("Cancel·la").performClick()
        assertTrue(b.exists())
        regla.onAllNodesWithContentDescription("Esborra")[1].performClick()
        // This matches the dialog's confirm button by its text. The row buttons above are matched
        // by content description instead.
        regla.onNodeWithText("Esborra").performClick()
        assertFalse(b.exists())
        // With b gone, a is alone and no longer forms a group.
        regla.onNodeWithText("No hi ha llibres repetits a la biblioteca.").assertExists()
    }
}

/*
 * Runs GratuitsPantalla against a local HTTPS server started from stubs/xarxa/Servidor.java once
 * for the whole class. One test pages through Gutenberg results, downloads a book and opens it.
 * The other browses an own OPDS catalogue, filters a sub-catalogue, goes back, and shows the error
 * for a catalogue the server answers with 404. The server process is started in engega, then its
 * output is read until it is ready and drained in the background. atura destroys it after all
 * tests.
 */
package cat.xoriguer.lectura.gratuits

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.pantalles.GratuitsPantalla
import java.io.File
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** Free books against the web stand-in (stubs/xarxa), in the surefire execution that gives its -D flags. */
class GratuitsXarxaTest {
    companion object {
        /**
         * This process is shared by every test in the class.
         */
        private var servidor: Process? = null

        @BeforeClass @JvmStatic
        fun engega() {
            // When port 443 is already taken the stand-in ends at once and the running one answers.
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/xarxa/Servidor.java",
                File(System.getProperty("javax.net.ssl.trustStore")).parent).redirectErrorStream(true).start()
            servidor = p
            val sortida = p.inputStream.bufferedReader()
            // Blocks until a line starting "A punt" appears or the stream ends. If the process
            // exits at once, readLine returns null and the loop stops.
            while (true) { val l = sortida.readLine() ?: break; if (l.startsWith("A punt")) break }
            // Keeps reading the remaining output so the child never stalls on a full pipe. Making
            // it a daemon lets the JVM exit.
            thread(isDaemon = true) { sortida.forEachLine { } }
        }

        @AfterClass @JvmStatic
        fun atura() { servidor?.destroy() }
    }

    @get:Rule val regla = createComposeRule()

    private val casa = File(System.getProperty("user.home"))

    /**
     * Network results arrive asynchronously, so this waits up to 20 s for at least one node with
     * exactly this text.
     */
    private fun espera(text: String) = regla.waitUntil(20_000) { regla.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun triaGutenbergPaginaSeguentBaixaILlegeix() {
        // Deleting both folders removes books from earlier runs, so bib.llibres.single() sees only
        // the one downloaded here.
        File(casa, "Documents/Lectura Xoriguer").deleteRecursively()
        File(casa, "Lectura Xoriguer").deleteRecursively()
        val bib = Biblioteca()
        var obert: Llibre? = null
        // Captures the book passed to the open callback, to compare with the library below.
        regla.setContent { GratuitsPantalla(bib, { obert = it }, {}) }
        regla.onNodeWithText("Gutenberg · català").performClick()
        espera("El far de la Punta Negra")
        regla.onNodeWithText("Més resultats").performClick()
        espera("Refranyer de la mar")
        // The next page is added below the first one.
        regla.onNodeWithText("El far de la Punta Negra").assertExists()
        // Index 3 is the fourth "Baixa" button in semantics order. The assertions below expect it
        // to be "Refranyer de la mar", from the second page.
        regla.onAllNodesWithContentDescription("Baixa")[3].performClick()
        espera("Llegeix")
        regla.onNodeWithText("Llegeix").performClick()
        // single() fails on zero or several books, so exactly one download must have been added.
        assertEquals("Refranyer de la mar", bib.llibres.single().titol)
        assertEquals(bib.llibres.single(), obert)
    }

    @Test
    fun navegaUnCatalegPropiFiltraITornaEnrere() {
        File(casa, ".config/XoriguerLectura").mkdirs()
        // Writes two catalogues. The server answers the second URL with 404, as the message at the
        // end expects.
        File(casa, ".config/XoriguerLectura/cataleg.tsv").writeText(
            "Biblioteca\thttps://biblioteca.example/opds/index.xml\nTrencat\thttps://biblioteca.example/opds/no.xml")
        regla.setContent { GratuitsPantalla(Biblioteca(), {}, {}) }
        regla.onNodeWithText("Biblioteca").performClick()
        espera("Tots els llibres")
        regla.onNodeWithText("Tots els llibres").performClick()
        espera("Contes del riu")
        // The query filters the sub-catalogue on screen, not the catalogue's root.
        regla.onNode(hasSetTextAction()).performTextInput("pluja")
        regla.onNodeWithContentDescription("Cerca").performClick()
        // Waits until the unfiltered entry is gone before checking the match.
        regla.waitUntil(20_000) { regla.onAllNodesWithText("Contes del riu").fetchSemanticsNodes().isEmpty() }
        regla.onNodeWithText("La veu de la pluja").assertExists()
        // The first "Tornar" goes from the sub-catalogue back to the catalogue root, which lists
        // "En castellano". The second returns to the source list, where "Trencat" can be opened.
        regla.onNodeWithContentDescription("Tornar").performClick()
        espera("En castellano")
        regla.onNodeWithContentDescription("Tornar").performClick()
        regla.onNodeWithText("Trencat").performClick()
        // The error text includes the server's status code.
        espera("No s'ha pogut carregar el catàleg: El servidor ha respost 404")
    }
}

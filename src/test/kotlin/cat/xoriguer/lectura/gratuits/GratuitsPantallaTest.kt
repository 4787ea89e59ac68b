/*
 * Compose UI tests drive GratuitsPantalla without any server. One test adds a catalogue of your
 * own through the dialog, checks it in cataleg.tsv, then removes it. The other follows back
 * navigation from the Wikisource view to the source list and then out. The third GratuitsPantalla
 * argument is the exit callback, counted here to see when the screen leaves.
 */
package cat.xoriguer.lectura.gratuits

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.pantalles.GratuitsPantalla
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Free books without the network: own catalogues and the way back. */
class GratuitsPantallaTest {
    @get:Rule val regla = createComposeRule()

    /**
     * This is the file the screen stores its own catalogues in, under whatever user.home the test
     * run sets.
     */
    private val fitxer = File(System.getProperty("user.home"), ".config/XoriguerLectura/cataleg.tsv")

    @Test
    fun afegeixITreuUnCatalegPropi() {
        // Starts with no own catalogues, so only the one added below is listed and written.
        fitxer.parentFile.mkdirs()
        fitxer.delete()
        regla.setContent { GratuitsPantalla(Biblioteca(), {}, {}) }
        regla.onNodeWithContentDescription("Afegeix un catàleg").performClick()
        regla.onNodeWithText("Nom").performTextInput("Meu")
        // Cataleg.meus() drops every line whose URL doesn't start with http, so the dialog doesn't take one.
        regla.onNodeWithText("URL").performTextInput("ftp://x.example/opds")
        // The add button stays disabled while the URL does not start with http.
        regla.onNodeWithText("Afegeix").assertIsNotEnabled()
        regla.onNodeWithText("ftp://x.example/opds").performTextReplacement("https://x.example/opds")
        regla.onNodeWithText("Afegeix").assertIsEnabled().performClick()
        regla.onNodeWithText("https://x.example/opds").assertExists()
        // Each catalogue is stored as name, tab, URL, with no trailing newline.
        assertEquals("Meu\thttps://x.example/opds", fitxer.readText())
        regla.onNodeWithContentDescription("Treu el catàleg").performClick()
        regla.onNodeWithText("Meu").assertDoesNotExist()
        // Removing the last catalogue leaves an empty file in place. If the file were deleted,
        // readText would throw.
        assertEquals("", fitxer.readText())
    }

    @Test
    fun enrereTornaALesFontsIDespresSurt() {
        // Counts calls to the exit callback.
        var fora = 0
        regla.setContent { GratuitsPantalla(Biblioteca(), {}, { fora++ }) }
        // A blank Wikisource query asks nothing of the server: the screen offers its suggestions instead.
        regla.onNodeWithText("Viquitexts").performClick()
        regla.onNodeWithText("Verdaguer").assertExists()
        // The first "Tornar" leaves the Wikisource view for the source list without calling exit.
        regla.onNodeWithContentDescription("Tornar").performClick()
        regla.onNodeWithText("Gutenberg · anglès").assertExists()
        assertEquals(0, fora)
        // At the source list, "Tornar" calls the exit callback exactly once.
        regla.onNodeWithContentDescription("Tornar").performClick()
        assertEquals(1, fora)
    }
}

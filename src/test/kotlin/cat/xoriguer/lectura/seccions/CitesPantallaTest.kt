/*
 * Writes three annotations to the stored file, then drives `CitesPantalla` through filtering,
 * opening, ordering by book, editing and deleting. Two of the annotations are quotes and one is a
 * bookmark, spread over two books. After each change, the test reads a fresh `Anotacions` to check
 * that the change was stored and not only shown.
 */
package cat.xoriguer.lectura.seccions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.pantalles.CitesPantalla
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class CitesPantallaTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun llistaFiltraObreEditaIEsborra() {
        // The file is written before Biblioteca and the screen are created, so that they load
        // these three entries. The dates 1, 2 and 3 make a3 the newest.
        Plataforma.desaDada("anotacions.tsv", listOf(
            cita("a1", "/l/tirant.epub", "Tirant", TipusAnotacio.CITA, "Era una nit fosca", "", 1),
            cita("a2", "/l/solitud.epub", "Solitud", TipusAnotacio.MARCADOR, "Segon paràgraf", "", 2),
            cita("a3", "/l/solitud.epub", "Solitud", TipusAnotacio.CITA, "La muntanya callava", "", 3),
        ).joinToString("\n", transform = Anotacions::aLinia))
        val bib = Biblioteca()
        val obertes = mutableListOf<Anotacio>()
        regla.setContent { CitesPantalla(bib, { obertes += it }, {}) }

        regla.onNodeWithText("Marcadors").performClick()
        // With the bookmark filter on, the quote from Tirant, shown between «», must not appear.
        regla.onNodeWithText("«Era una nit fosca»").assertDoesNotExist()
        regla.onNodeWithText("Segon paràgraf", substring = true).performClick()
        // Tapping an entry passes its annotation to the open callback, and only that one.
        assertEquals(listOf("a2"), obertes.map { it.id })

        regla.onNodeWithText("Totes").performClick()
        regla.onNodeWithContentDescription("Ordre").performClick()
        regla.onNodeWithText("Per llibre").performClick()
        // Ordering by book adds a header for each book, so the title appears as a node of its own.
        regla.onNodeWithText("Tirant").assertExists()          // capçalera del llibre

        regla.onAllNodesWithContentDescription("Edita")[2].performClick()   // Tirant, l'última
        regla.onNodeWithText("Nota").performTextReplacement("Comença el llibre")
        regla.onNodeWithText("Desa").performClick()
        regla.onNodeWithText("Comença el llibre").assertExists()
        // A new Anotacions reads from storage, so the edited note must have been saved.
        assertEquals("Comença el llibre", Anotacions().totes.first { it.id == "a1" }.nota)

        // In this order the first Edit button belongs to a2, as the assertions below show.
        regla.onAllNodesWithContentDescription("Edita")[0].performClick()
        regla.onNodeWithText("Esborra").performClick()
        regla.onNodeWithText("Segon paràgraf", substring = true).assertDoesNotExist()
        // Deleting keeps the order of the remaining entries.
        assertEquals(listOf("a1", "a3"), Anotacions().totes.map { it.id })
    }

    /**
     * Every annotation built here sits on block 0 and spans its whole text. The date argument is
     * stored as its time.
     */
    private fun cita(id: String, cami: String, titol: String, tipus: TipusAnotacio, text: String, nota: String, data: Long) =
        Anotacio(id, cami, titol, null, tipus, 0, 0, text.length, text, nota, ColorCita.GROC, data, 0f)
}

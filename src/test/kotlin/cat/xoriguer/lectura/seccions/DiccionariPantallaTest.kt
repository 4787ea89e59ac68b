/*
 * Empties the stored dictionary, saves two words one after the other and shows
 * `DiccionariPantalla`. The word saved last must be listed higher. Opening an entry shows its
 * sections with the "■" marker removed. Deleting an entry removes it both from the screen and from
 * a freshly read `Diccionari`.
 */
package cat.xoriguer.lectura.seccions

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.pantalles.DiccionariPantalla
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class DiccionariPantallaTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun paraulesRecentsPrimerFitxaIEsborrar() {
        // An empty file, so the list holds only the two words saved below.
        Plataforma.desaDada("diccionari.tsv", "")
        val dic = Diccionari()
        // The arguments are the word, its definition, the language and the book. Definition lines
        // that start with "■ " are section headings.
        dic.desa("rúfol", "■ Adjectiu\nDit del temps fred i ventós.", "ca", "Solitud")
        dic.desa("cases", "«cases» és una forma de «casa».\n◆ casa\n■ Nom\nEdifici per viure-hi.", "ca", "Tirant")
        regla.setContent { DiccionariPantalla(dic) {} }

        // Gives a node's top edge in root coordinates. A smaller value is higher on screen.
        val dalt = { t: String -> regla.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        assertTrue(dalt("cases") < dalt("rúfol"))
        // Tapping the definition opens the word's card.
        regla.onNodeWithText("Dit del temps fred i ventós.").performClick()
        regla.onNodeWithText("Adjectiu").assertExists()          // títol de secció, sense «■»
        regla.onNodeWithText("Esborra").performClick()
        regla.onNodeWithText("rúfol").assertDoesNotExist()
        // A fresh Diccionari reads from storage, so the deletion was saved.
        assertEquals(listOf("cases"), Diccionari().paraules.map { it.paraula })
    }
}

/*
 * Seeds the statistics file with a 30-minute goal, a record for today and one book finished today,
 * then shows `EstadistiquesPantalla`. The test moves the goal slider below the time read, so that
 * the goal counts as met, and reopens `Estadistiques` to check that the new goal was saved.
 * Removing the finished book must update both counts and the stored list.
 */
package cat.xoriguer.lectura.seccions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Estadistiques
import cat.xoriguer.lectura.pantalles.EstadistiquesPantalla
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class EstadistiquesPantallaTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun avuiObjectiuIAcabats() {
        // Using the platform's local day makes the D and A lines count as today and as this year.
        val avui = Plataforma.diaLocal()
        // The O line holds the goal, the D line today's reading, and the A line a finished book
        // with its path, date, title and author.
        Plataforma.desaDada("estadistiques.tsv",
            "O\t30\nD\t$avui\t720\t4\nA\t/l/solitud.txt\t$avui\tSolitud\tVíctor Català\n")
        val bib = Biblioteca()
        regla.setContent { EstadistiquesPantalla(bib, {}, {}) }

        regla.onNodeWithText(" de 30 min").assertExists()         // 12 min avui
        // 12 minutes read is below the 30-minute goal, so it is not yet met.
        regla.onNodeWithText("Objectiu complert ✓").assertDoesNotExist()
        // The slider is the only node with a SetProgress action. Setting it to 10 puts the goal
        // below the 12 minutes read.
        regla.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        regla.onNodeWithText("Objectiu complert ✓").assertExists()
        assertEquals(10, Estadistiques().objectiuMinuts)     // desat: es manté en tornar a obrir

        // The finished book's date is today, so it counts in both this year and the total.
        regla.onNodeWithText("1 aquest any · 1 en total").assertExists()
        regla.onNodeWithContentDescription("Treure").performClick()
        regla.onNodeWithText("0 aquest any · 0 en total").assertExists()
        // A fresh Estadistiques reads from storage, so the removal was saved.
        assertEquals(0, Estadistiques().acabats.size)
    }
}

/*
 * Compose UI tests drive LectorPantalla inside a fixed 900×700 dp box, using Proves to reset the
 * app data and build a three-chapter text novel or other test files. Each test starts with
 * Proves.neteja, which writes lector.txt so the reader opens in a known mode and font size.
 * Progress is observed through progres.tsv, which the reader saves after a short quiet spell, and
 * reading time through the test's mainClock. The tests cover opening and refusing files, comics
 * with thumbnails, tap and key navigation, page mode, saved settings, restored position, the
 * index, quotes, search, dictionary lookup, absence of speech controls, and per-book reading time.
 */
package cat.xoriguer.lectura.lector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.pantalles.Ajustos
import cat.xoriguer.lectura.pantalles.LectorPantalla
import cat.xoriguer.lectura.tema.TemaLectura
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** El lector a través de LectorPantalla. */
@OptIn(ExperimentalTestApi::class)
class LectorTest {
    @get:Rule val regla = createComposeRule()

    /**
     * The fixed size keeps tap fractions and layout the same on every run. Waiting up to 10 s for
     * espera covers asynchronous loading. anarA asks the reader to jump to a block, and the
     * returned Biblioteca is inspected by the caller.
     */
    private fun obre(llibre: Llibre, anarA: Int? = null, espera: SemanticsMatcher = hasText("Capítol 1")): Biblioteca {
        val bib = Biblioteca()
        regla.setContent { Box(Modifier.size(900.dp, 700.dp)) { LectorPantalla(llibre, bib, anarA) {} } }
        regla.waitUntilAtLeastOneExists(espera, 10_000)
        return bib
    }
    /** El bloc desat a progres.tsv quan n'hi ha (després dels 400 ms de repòs). */
    private fun blocDesat(mesQue: Int): Int {
        // Column 1 of progres.tsv is the saved block. A missing or empty file splits to one field,
        // so getOrNull gives null and the value counts as -1. The wait ends only once the saved
        // block exceeds mesQue, so each call proves the position moved past the previous value.
        regla.waitUntil(5_000) { (Proves.llegeix("progres.tsv").split('\t').getOrNull(1)?.toInt() ?: -1) > mesQue }
        return Proves.llegeix("progres.tsv").split('\t')[1].toInt()
    }

    private fun text(t: String) = regla.onNodeWithText(t)
    private fun boto(nom: String) = regla.onNodeWithContentDescription(nom)
    /**
     * x is a fraction of the width at mid-height: 0.9 hits the right edge, 0.1 the left edge, and
     * 0.5 the centre.
     */
    private fun toca(x: Float) = regla.onRoot().performTouchInput { click(Offset(width * x, height / 2f)) }
    /**
     * A centre tap shows the controls. Waiting for idle ensures their buttons exist before the
     * next lookup.
     */
    private fun controls() { toca(0.5f); regla.waitForIdle() }
    /** El camp del full de cites, per triar-hi el tros. */
    private fun campCita(): SemanticsNodeInteraction = regla.onNode(hasSetTextAction().not() and hasText("Paràgraf", substring = true) and
        SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.SetSelection))

    @Test fun obreTextIRefusaElsNoSuportats() {
        Proves.neteja()
        obre(Proves.novella())
        text(Proves.paragraf(1, 1)).assertIsDisplayed()
        // The file is placed two folders above the data folder, in llibres, with an old .doc
        // extension.
        val doc = File(Proves.dades.parentFile.parentFile, "llibres/vell.doc").apply { writeText("x") }
        regla.setContent { LectorPantalla(Proves.llibre(doc), Biblioteca()) {} }
        regla.waitUntilAtLeastOneExists(hasText(".doc antics", substring = true), 10_000)
    }

    @Test fun comicAmbMiniatures() {
        Proves.neteja()
        val f = File(Proves.dades.parentFile.parentFile, "llibres/comic.cbz")
        // Builds a CBZ zip of three blank 60×85 PNG pages named 1, 2 and 3.
        ZipOutputStream(f.outputStream()).use { z ->
            for (i in 1..3) {
                z.putNextEntry(ZipEntry("$i.png"))
                z.write(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 85, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
            }
        }
        // A comic has no chapter text, so the wait is for the first page's content description.
        obre(Proves.llibre(f), espera = hasContentDescription("Pàgina 1"))
        controls()
        boto("Miniatures").performClick()
        regla.waitUntilAtLeastOneExists(hasText("Pàgines"), 5_000)
        // Tapping thumbnail "3" must move to the last page, which shows "Pàgina 3 de 3".
        text("3").performClick()
        regla.waitUntilAtLeastOneExists(hasText("Pàgina 3 de 3"), 5_000)
    }

    @Test fun continuPerTocsITecles() {
        Proves.neteja()
        obre(Proves.novella())
        // With the controls hidden, a right-edge tap advances. blocDesat(0) waits for a saved
        // block above 0, and PageDown must then save a block beyond that one.
        toca(0.9f)
        val desat = blocDesat(0)
        regla.onRoot().performKeyInput { pressKey(Key.PageDown) }
        blocDesat(desat)
    }

    @Test fun paginesPerTocsAlsCostats() {
        // With pagines = true the reader opens in page mode and shows two pages at a time.
        Proves.neteja(pagines = true)
        obre(Proves.novella(), espera = hasText("Pàgines 1–2 de", substring = true))
        toca(0.9f)
        regla.waitUntilAtLeastOneExists(hasText("Pàgines 3–4 de", substring = true), 5_000)
        // Confirms that paging forward also saved a position before going back with a left-edge
        // tap.
        blocDesat(0)
        toca(0.1f)
        regla.waitUntilAtLeastOneExists(hasText("Pàgines 1–2 de", substring = true), 5_000)
    }

    @Test fun ajustosDesatsIRecuperats() {
        Proves.neteja()
        obre(Proves.novella())
        controls()
        boto("Ajustos").performClick()
        // Choosing a theme and tapping the auto-fit option must be written to disk.
        // Ajustos.carrega reads them back, with size 18 and spacing 1.5 taken from the lector.txt
        // written by neteja.
        text("Sèpia").performClick()
        text("Ajust automàtic a la pantalla").performClick()
        regla.waitForIdle()
        assertEquals(Ajustos(mida = 18f, interlineat = 1.5f, tema = TemaLectura.SEPIA, pagines = false), Ajustos.carrega())
    }

    @Test fun posicioRecuperadaIAcabat() {
        Proves.neteja()
        val llibre = Proves.novella()
        // Per Proves, chapter 2's heading is block 21 and its paragraph i is 21 + i, so block 30
        // is paragraph 2.9.
        Proves.dada("progres.tsv", "${llibre.cami}\t30\t0\t0.5\t1")
        obre(llibre, espera = hasText(Proves.paragraf(2, 9)))
        text(Proves.paragraf(2, 9)).assertIsDisplayed()
    }

    @Test fun indexCapitolsMarcadorsICites() {
        Proves.neteja()
        val llibre = Proves.novella()
        val bib = obre(llibre)
        // Annotations are added straight to the open library: a marker at block 40 and a quote in
        // block 2, which is paragraph 1.2.
        bib.anotacions.nova(llibre, TipusAnotacio.MARCADOR, 40, 0, 0, "Marca")
        bib.anotacions.nova(llibre, TipusAnotacio.CITA, 2, 0, 9, "Paràgraf")
        controls()
        boto("Índex").performClick()
        // Chapter 3's heading is block 42, so jumping there must show paragraph 3.1 at block 43.
        text("Capítol 3").performClick()
        regla.waitUntilAtLeastOneExists(hasText(Proves.paragraf(3, 1)), 5_000)
        boto("Índex").performClick()
        text("Cites (1)").performClick()
        // Edits the quote's note, then deletes the marker, so only the edited quote should remain.
        boto("Edita").performClick()
        regla.onNode(hasSetTextAction() and hasText("Nota")).performTextInput("Revisada")
        text("Desa").performClick()
        text("Marcadors (1)").performClick()
        boto("Esborra").performClick()
        regla.waitForIdle()
        assertEquals(listOf("Revisada"), bib.anotacions.totes.map { it.nota })
    }

    @Test fun citaEntreBlocsIMarcador() {
        Proves.neteja()
        val llibre = Proves.novella()
        val bib = obre(llibre)
        // A long press on block 1 opens the quote sheet for that paragraph.
        text(Proves.paragraf(1, 1)).performTouchInput { longClick() }
        // This adds paragraph 1.2 to the sheet. The two texts are joined with a newline, as the
        // expected quote text shows.
        text("+ Paràgraf següent").performClick()
        // The selection starts at offset 10 of paragraph 1.1 and ends 13 characters into paragraph
        // 1.2, after its length plus one newline. It is stored as bloc 1, inici 10, blocFi 2, fi
        // 13.
        campCita().performTextInputSelection(TextRange(10, Proves.paragraf(1, 1).length + 1 + 13))
        boto("Verd").performClick()
        regla.onNode(hasSetTextAction() and hasText("Nota")).performTextInput("Bona")
        text("Desa la cita").performClick()
        regla.waitForIdle()
        val a = bib.anotacions.totes.single()
        assertEquals(listOf(1, 10, 2, 13), listOf(a.bloc, a.inici, a.blocFi, a.fi))
        assertEquals(Triple(ColorCita.VERD, "Bona", Proves.paragraf(1, 1).drop(10) + "\n" + Proves.paragraf(1, 2).take(13)),
            Triple(a.color, a.nota, a.text))
        controls()
        // The controls' marker button must add exactly one marker next to the quote.
        boto("Marcador").performClick()
        regla.waitForIdle()
        assertEquals(1, bib.anotacions.totes.count { it.tipus == TipusAnotacio.MARCADOR })
    }

    @Test fun cercaISalta() {
        Proves.neteja()
        obre(Proves.novella())
        controls()
        boto("Cerca").performClick()
        // The query is written without the accent that the text has, yet exactly one result is
        // expected.
        regla.onNode(hasSetTextAction()).performTextInput("paragraf 2.15:")
        // Moves the test clock forward a second before waiting for the result count.
        regla.mainClock.advanceTimeBy(1_000)
        regla.waitUntilAtLeastOneExists(hasText("1 resultat"), 5_000)
        // The result row is labelled with its chapter, and tapping it must show paragraph 2.15.
        text("Capítol 2").performClick()
        regla.waitUntilAtLeastOneExists(hasText(Proves.paragraf(2, 15)), 5_000)
        text(Proves.paragraf(2, 15)).assertIsDisplayed()
    }

    @Test fun diccionariDeLaParaulaTocada() {
        Proves.neteja()
        // Seeds the dictionary with an entry for "casa", the word tapped below.
        Proves.dada("diccionari.tsv", "casa\tEdifici destinat a habitatge.\tca\tAltre\t1\n")
        obre(Proves.novella())
        text(Proves.paragraf(1, 3)).performTouchInput { longClick() }
        // A collapsed selection two characters into "casa" is enough for the sheet to offer that
        // word's dictionary entry.
        campCita().performTextInputSelection(TextRange(Proves.paragraf(1, 3).indexOf("casa") + 2))
        text("Diccionari: «casa»").performClick()
        regla.waitUntilAtLeastOneExists(hasText("Edifici destinat a habitatge."), 5_000)
    }

    @Test fun senseVeuNoHiHaReproductor() {
        Proves.neteja()
        obre(Proves.novella())
        controls()
        boto("Cerca").assertIsDisplayed()
        // With no speech voice here, neither read-aloud control may exist, even though the other
        // controls are on screen.
        regla.onNode(hasContentDescription("Llegeix en veu alta") or hasContentDescription("Reprodueix text")).assertDoesNotExist()
    }

    @Test fun tempsDeLectura() {
        Proves.neteja()
        val llibre = Proves.novella()
        val bib = obre(llibre)
        // Sixteen seconds of test clock are expected to credit exactly 15 seconds to this book.
        regla.mainClock.advanceTimeBy(16_000)
        regla.waitForIdle()
        assertEquals(15L, bib.estadistiques.perLlibre[llibre.cami])
    }

    @Test fun elTempsVaAlLlibreQueEsMostra() {
        Proves.neteja()
        val primer = Proves.novella()
        val segon = Proves.llibre(File(File(primer.cami).parentFile, "conte.txt").apply { writeText("Conte\n\nUn sol paràgraf.") })
        val bib = Biblioteca()
        // Holding the book in state swaps it inside the same composition instead of creating a new
        // screen.
        var llibre by mutableStateOf(primer)
        regla.setContent { Box(Modifier.size(900.dp, 700.dp)) { LectorPantalla(llibre, bib) {} } }
        regla.waitUntilAtLeastOneExists(hasText("Capítol 1"), 10_000)
        llibre = segon
        regla.waitUntilAtLeastOneExists(hasText("Un sol paràgraf."), 10_000)
        regla.mainClock.advanceTimeBy(16_000)
        regla.waitForIdle()
        // Only the book on screen is credited: the first book has no entry and the second gets the
        // 15 s.
        assertEquals(null to 15L, bib.estadistiques.perLlibre[primer.cami] to bib.estadistiques.perLlibre[segon.cami])
    }
}

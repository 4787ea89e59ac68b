package cat.xoriguer.lectura.lector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.ControlTecles
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.dades.capitolDe
import cat.xoriguer.lectura.pantalles.Ajustos
import cat.xoriguer.lectura.pantalles.LectorPantalla
import cat.xoriguer.lectura.pantalles.mostraPosicio
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Les regles en què es basa el lector. */
@OptIn(ExperimentalTestApi::class)
class ReglesLectorTest {
    @get:Rule val regla = createComposeRule()

    private fun obre(llibre: Llibre, anarA: Int? = null): Biblioteca {
        val bib = Biblioteca()
        regla.setContent { Box(Modifier.size(900.dp, 700.dp)) { LectorPantalla(llibre, bib, anarA) {} } }
        regla.waitUntilAtLeastOneExists(hasText("Paràgraf", substring = true), 10_000)
        return bib
    }
    private fun toca(x: Float) { regla.onRoot().performTouchInput { click(Offset(width * x, height / 2f)) }; regla.waitForIdle() }
    private fun ambControls() = regla.onAllNodes(hasContentDescription("Cerca")).fetchSemanticsNodes().isNotEmpty()

    @Test fun capitolDelBloc() {
        val caps = listOf(Capitol("U", 2), Capitol("Dos", 5), Capitol("Tres", 9))
        // A block before the first chapter has none. The block where a chapter starts belongs to
        // it, and anything past the last start belongs to the last chapter.
        assertEquals(listOf(null, "U", "U", "Dos", "Tres"), listOf(1, 2, 4, 5, 100).map { capitolDe(caps, it) })
        assertNull(capitolDe(emptyList(), 3))
    }

    /** Una cita de dos blocs es talla: cada bloc en marca només el seu tros. */
    @Test fun citaTalladaPerBlocs() {
        Proves.neteja()
        val llibre = Proves.novella()
        val p1 = Proves.paragraf(1, 1)
        // Stored through a separate library before the reader opens, so the reader has to pick it
        // up from the saved data.
        Biblioteca().anotacions.nova(llibre, TipusAnotacio.CITA, 1, 10, 13, "c", blocFi = 2)
        obre(llibre)
        fun trossos(t: String) = regla.onNodeWithText(t).fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.Text)!!.first().spanStyles.map { it.start until it.end }
        // Only the part from character 10 to the end of block 1 and the first 13 characters of
        // block 2 are marked. Block 3 has no marks.
        assertEquals(listOf(10 until p1.length), trossos(p1))
        assertEquals(listOf(0 until 13), trossos(Proves.paragraf(1, 2)))
        assertEquals(emptyList<IntRange>(), trossos(Proves.paragraf(1, 3)))
    }

    /** La posició desada per les pàgines (-(caràcter+1)) es llegeix com a caràcter; la de la llista (píxels), com a 0. */
    @Test fun posicioDescodificada() = runBlocking {
        val p = mutableStateOf(0 to 0)
        // -4 is -(3+1), so it decodes to character 3. The positive 120 is a pixel offset and
        // decodes to 0.
        mostraPosicio(p, 5 to -4)
        assertEquals(5 to 3, p.value)
        mostraPosicio(p, 7 to 120)
        assertEquals(7 to 0, p.value)
    }

    /** Amb els controls amagats, tocar el costat dret passa pantalla; si estan a la vista, només els amaga. */
    @Test fun tocsAlsCostats() {
        Proves.neteja()
        obre(Proves.novella())
        toca(0.5f)
        assertTrue(ambControls())
        // With the controls showing, the right tap only hides them, and the first paragraph stays
        // on screen.
        toca(0.9f)
        assertFalse(ambControls())
        regla.onNodeWithText(Proves.paragraf(1, 1)).assertIsDisplayed()
        toca(0.9f)
        regla.waitUntil(5_000) { Proves.llegeix("progres.tsv").split('\t').getOrNull(1)?.toInt()?.let { it > 0 } == true }
        assertFalse(ambControls())
    }

    /** Sense «Passa pantalla tocant els costats», un toc al costat només mostra els controls. */
    @Test fun tocsSensePassaPagina() {
        Proves.neteja(passaPagina = false)
        obre(Proves.novella())
        toca(0.9f)
        assertTrue(ambControls())
    }

    /** Arribar al final (≥ 99 %) desa el 100 % i marca el llibre com a acabat. */
    @Test fun finalMarcaAcabat() {
        Proves.neteja()
        val llibre = Proves.novella()
        // Block 62 is the novel's last block, well past 99 %.
        val bib = obre(llibre, anarA = 62)
        regla.waitUntil(5_000) { bib.estadistiques.estaAcabat(llibre.cami) }
        assertEquals(1f, bib.progres[llibre.cami]!!.percent)
    }

    /** Botons de volum: avall avança, amunt torna; sense l'ajust no hi ha cap gestor. */
    @Test fun botonsDeVolum() {
        Proves.neteja()
        obre(Proves.novella())
        // False is volume down, which must advance and report the key as handled. The handler is
        // non-null only while the reader is open with the setting on.
        assertTrue(ControlTecles.volum!!(false))
        regla.waitUntil(5_000) { Proves.llegeix("progres.tsv").split('\t').getOrNull(1)?.toInt()?.let { it > 0 } == true }
    }

    @Test fun ajustAutomatic() {
        // A 360×740 screen gives size 18, margin 18 and spacing 1.45. A 1100×800 screen gives 22,
        // 55 and 1.6.
        assertEquals(Triple(18f, 18, 1.45f), Ajustos().ajustats(360f, 740f).let { Triple(it.mida, it.marge, it.interlineat) })
        assertEquals(Triple(22f, 55, 1.6f), Ajustos().ajustats(1100f, 800f).let { Triple(it.mida, it.marge, it.interlineat) })
    }
}

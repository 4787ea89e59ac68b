/*
 * Tests the paged reading mode's rules with a real text measurer at density 1, so the pixel sizes
 * passed in are the sizes measured. `paginaLlibre` splits a book's blocks into pages of `Tros`
 * pieces, and `coloca` lays one page out again with the same measurer, styles and width. The first
 * test checks that both agree, so that every page fits. The other tests check how a (block,
 * offset) position is mapped to a page, how `NavPagines` counts sheets when two pages share one,
 * and how quotes are cut to a piece and painted in their colour.
 */
package cat.xoriguer.lectura.pagines

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.formats.Guionat
import cat.xoriguer.lectura.pantalles.Ajustos
import cat.xoriguer.lectura.pantalles.EstilsPagina
import cat.xoriguer.lectura.pantalles.NavPagines
import cat.xoriguer.lectura.pantalles.Passador
import cat.xoriguer.lectura.pantalles.Tros
import cat.xoriguer.lectura.pantalles.citesDelTros
import cat.xoriguer.lectura.pantalles.coloca
import cat.xoriguer.lectura.pantalles.paginaDe
import cat.xoriguer.lectura.pantalles.paginaLlibre
import cat.xoriguer.lectura.pantalles.pintaCites
import cat.xoriguer.lectura.tema.TemaLectura
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Les regles del mode per pàgines. */
class PaginatTest {
    /**
     * With a density of 1, the widths and heights below are both dp and pixels, and the same value
     * must reach paginaLlibre and coloca for their measurements to match.
     */
    private val densitat = Density(1f)
    private val m = TextMeasurer(createFontFamilyResolver(), densitat, LayoutDirection.Ltr)
    /**
     * Styles at text size 16, with the serif family and the day theme's text colour. Every
     * measurement in this class depends on these values.
     */
    private val estils = EstilsPagina(Ajustos(mida = 16f), FontFamily.Serif, TemaLectura.DIA.text)
    /**
     * Builds a quote annotation on block 1 from ini to fi. The id comes from the start, so two
     * quotes built here get different ids only if they start at different offsets.
     */
    private fun cita(ini: Int, fi: Int, color: ColorCita) =
        Anotacio("c$ini", "/l.txt", "", null, TipusAnotacio.CITA, 1, ini, fi, "", "", color, 0L, 0f)

    /**
     * Pages a title, a paragraph of 40 sentences, a short one and a paragraph of 25 sentences into
     * 300 by 400 pages. Every block must be covered exactly once, in order, and each page laid out
     * again must end within the 400 height.
     */
    @Test fun lesPaginesCobreixenCadaCaracterUnCop() {
        // The trailing space keeps the repeated sentences as separate words, so lines and pages
        // can break between them.
        val frase = "Una frase prou llarga perquè el paràgraf ocupi diverses línies a la pàgina. "
        val c = Contingut(
            listOf(Bloc("Capítol 1", TipusBloc.TITOL), Bloc(frase.repeat(40)), Bloc("Curt."), Bloc(frase.repeat(25))),
            emptyList(),
        )
        val pagines = paginaLlibre(c, m, estils, 300, 400, densitat)
        assertTrue(pagines.size > 4)
        // Els trossos, en ordre, van de 0 al final de cada bloc sense forats ni repeticions.
        val trossos = pagines.flatMap { it.trossos }
        for ((b, bloc) in c.blocs.withIndex()) {
            // first() throws when a block has no piece, so even the title and the short block must
            // appear on some page.
            val meus = trossos.filter { it.bloc == b }
            assertEquals(0, meus.first().ini)
            assertEquals(bloc.text.length, meus.last().fi)
            // Each piece must end exactly where the next one starts: no characters are skipped and
            // none are repeated.
            meus.zipWithNext { a, z -> assertEquals(a.fi, z.ini) }
        }
        // Reading the pages in order must also give the pieces sorted by block and then by start.
        assertEquals(trossos.sortedWith(compareBy({ it.bloc }, { it.ini })), trossos)
        // Cada pàgina, posada amb les mateixes mesures, hi cap.
        for (p in pagines) coloca(p, c, m, estils, 300, densitat).last().let { assertTrue(it.y + it.alt <= 400f) }
    }

    /**
     * paginaDe gives the index of the last page whose start (block, offset) is not after the
     * position. For example, (1, 10) lies after page 1's start (0, 500) and before page 2's start
     * (2, 0), so it maps to page 1. A position past every start, such as (9, 0), maps to the last
     * page, 3.
     */
    @Test fun paginaDeTrobaLaDarreraQueComencaAbans() {
        val inicis = listOf(0 to 0, 0 to 500, 2 to 0, 3 to 100)
        val casos = listOf((0 to 0) to 0, (0 to 499) to 0, (0 to 500) to 1, (1 to 10) to 1, (3 to 99) to 2, (3 to 100) to 3, (9 to 0) to 3)
        for ((pos, p) in casos) assertEquals("$pos", p, inicis.paginaDe(pos.first, pos.second))
        // With no page starts at all, the result is 0 and not -1.
        assertEquals(0, emptyList<Pair<Int, Int>>().paginaDe(4, 4))
    }

    /**
     * Five page starts with two pages per sheet give ceil(5/2) = 3 sheets. The Passador here only
     * records the sheet it is sent to, so `actual` is the sheet index.
     */
    @Test fun ambDuesPaginesPerFullEsComptenFulls() = runBlocking {
        val pas = object : Passador {
            override var actual = 0
            override suspend fun ves(p: Int, anima: Boolean) { actual = p }
        }
        val nav = NavPagines(pas, listOf(0 to 0, 1 to 0, 1 to 300, 2 to 0, 4 to 0), false, perFull = 2)
        assertEquals(3, nav.total)
        assertEquals("Pàgines 1–2 de 5", nav.etiqueta)
        // Position (2, 10) falls on page index 3, which starts at (2, 0), and 3 / 2 puts it on
        // sheet 1. That sheet holds pages 3 and 4.
        nav.vesABloc(2, 10)
        assertEquals(1, nav.actual)
        // The position to save comes from the sheet's first page, which starts at (1, 300): block
        // 1, with the offset stored as -(300 + 1) = -301.
        assertEquals("Pàgines 3–4 de 5" to (1 to -301), nav.etiqueta to nav.perDesar())
        nav.seguent()
        // The last sheet holds only page 5, so the label is singular and the fraction reaches 1.
        assertEquals("Pàgina 5 de 5" to 1f, nav.etiqueta to nav.fraccio)
        nav.seguent()
        // At the last sheet, seguent stays where it is.
        assertEquals(2, nav.actual)
    }

    @Test fun lesCitesEsTallenPerTrosIEsPintenEnElSeuColor() {
        val verda = cita(10, 80, ColorCita.VERD)
        val blava = cita(100, 130, ColorCita.BLAU)
        // Positions are given relative to the piece's start. The piece 0..50 keeps only the green
        // quote, clipped to 10..50. For the piece 50..200, the green quote becomes 0..30 and the
        // blue quote 100..130 becomes 50..80.
        assertEquals(listOf(10 to 50), citesDelTros(Tros(1, 0, 50), listOf(verda, blava), null).map { it.inici to it.fi })
        assertEquals(listOf(0 to 30, 50 to 80), citesDelTros(Tros(1, 50, 200), listOf(verda, blava), null).map { it.inici to it.fi })
        // Amb guions, les posicions passen al text mostrat.
        val g = Guionat.de("casa paraula", "ca")
        val t = citesDelTros(Tros(1, 0, 12), listOf(cita(5, 12, ColorCita.ROSA)), g).single()
        assertEquals(g.text.substring(t.inici, t.fi).replace("\u00AD", ""), "paraula")

        // Two 10-letter words on one line: characters 0–9 and 11–20. The quotes below colour
        // exactly those ranges.
        val l = m.measure("aaaaaaaaaa bbbbbbbbbb", estils.paragraf, constraints = Constraints(maxWidth = 400))
        val im = ImageBitmap(l.size.width, l.size.height)
        CanvasDrawScope().draw(densitat, LayoutDirection.Ltr, Canvas(im), Size(im.width.toFloat(), im.height.toFloat())) {
            pintaCites(this, l, listOf(cita(0, 10, ColorCita.VERD), cita(11, 21, ColorCita.BLAU)), TemaLectura.DIA)
        }
        val px = im.toPixelMap()
        // Samples the pixel at the centre of character 2, inside the green quote, and of character
        // 15, inside the blue one.
        val (verd, blau) = listOf(2, 15).map { l.getBoundingBox(it).center.let { o -> px[o.x.toInt(), o.y.toInt()] } }
        // Alpha above 0 shows that something was painted under the glyph centre, and not just that
        // the background shows through.
        assertTrue("$verd", verd.green > verd.blue && verd.alpha > 0f)
        assertTrue("$blau", blau.blue > blau.green)
    }
}

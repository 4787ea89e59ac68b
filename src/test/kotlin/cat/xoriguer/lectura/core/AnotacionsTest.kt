/*
 * Round-trips annotations through Anotacions. One instance writes, and a fresh Anotacions()
 * rereads the file to show what persisted. The companion's aLinia and deLinia are tested on single
 * lines.
 */
package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Cites, notes i marcadors desats a anotacions.tsv i tornats a llegir. */
class AnotacionsTest {
    private val llibre = Llibre("/l/u.epub", "u.epub", Format.EPUB, 1, 1, "Títol", "Autor")

    @Test fun desaIRecarrega() {
        Proves.neteja()
        val an = Anotacions()
        // The tab in the text comes back as a space while its newline survives, and the note keeps
        // its newline as well.
        val cita = an.nova(llibre, TipusAnotacio.CITA, 2, 4, 9, "Text\tamb\nsalt", ColorCita.BLAU, "Nota\nllarga", 0.5f, 3)
        val marca = an.nova(llibre, TipusAnotacio.MARCADOR, 7, 0, 0, "")
        // Two notes created in a row still get distinct ids.
        assertNotEquals(cita.id, marca.id)
        assertEquals(listOf(cita.copy(text = "Text amb\nsalt"), marca), Anotacions().totes)
        an.actualitza(cita.copy(nota = "Nova", color = ColorCita.VERD))
        an.esborra(marca)
        // After the update and the delete, only the quote remains, carrying its new note and
        // colour.
        assertEquals(listOf("Nova" to ColorCita.VERD), Anotacions().totes.map { it.nota to it.color })
    }

    @Test fun liniesDelFitxer() {
        val a = Anotacio("id1", "/c", "T\tt", null, TipusAnotacio.CITA, 1, 2, 3, "a\nb", "", ColorCita.ROSA, 5L, 0.25f, 4)
        val l = Anotacions.aLinia(a)
        assertFalse('\n' in l)
        // aLinia keeps the whole record on one line. deLinia restores everything except the tab in
        // the title, which becomes a space.
        assertEquals(a.copy(titolLlibre = "T t"), Anotacions.deLinia(l))
        assertNull(Anotacions.deLinia(""))
        assertNull(Anotacions.deLinia(l.substringBeforeLast('\t')))            // curta
        assertNull(Anotacions.deLinia(l.replace("\tCITA\t", "\tCOSA\t")))      // tipus desconegut
        assertNull(Anotacions.deLinia(l.replace("\t1\t2\t", "\tu\t2\t")))      // bloc no numèric
    }
}

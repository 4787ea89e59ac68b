/*
 * Tests the rules behind the sections without any screen. It checks how quotes are ordered and
 * filtered, that deleting a duplicate only succeeds while the file exists and then rebuilds the
 * groups, and that the daily goal is kept in range and stored.
 */
package cat.xoriguer.lectura.seccions

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.core.Proves
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Estadistiques
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.pantalles.Filtre
import cat.xoriguer.lectura.pantalles.OrdreCites
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ReglesSeccionsTest {
    /**
     * Every annotation built here is one character long from inici, with path "/l/" plus the
     * title. Only the arguments vary.
     */
    private fun a(id: String, titol: String, bloc: Int, inici: Int, color: ColorCita, data: Long,
                  tipus: TipusAnotacio = TipusAnotacio.CITA, nota: String = "") =
        Anotacio(id, "/l/$titol", titol, null, tipus, bloc, inici, inici + 1, "t", nota, color, data, 0f)

    @Test
    fun ordresIFiltresDeLesCites() {
        val l = listOf(
            a("1", "Tirant", 5, 0, ColorCita.BLAU, 10),
            a("2", "Solitud", 3, 9, ColorCita.GROC, 30, nota = "  "),
            a("3", "Tirant", 2, 4, ColorCita.GROC, 50, TipusAnotacio.MARCADOR),
            a("4", "Solitud", 3, 1, ColorCita.VERD, 40, nota = "sí"),
        )
        // Newest first by date: 3 (50), 4 (40), 2 (30), 1 (10).
        assertEquals("3421", OrdreCites.RECENTS.ordena(l).joinToString("") { it.id })
        // Solitud comes before Tirant. Within Solitud both quotes are on block 3, so start 1 (4)
        // comes before start 9 (2). Within Tirant, block 2 (3) comes before block 5 (1).
        assertEquals("4231", OrdreCites.LLIBRE.ordena(l).joinToString("") { it.id })
        // The expected order puts the two yellows first, the newer 3 (50) before 2 (30), then
        // green 4 and finally blue 1.
        assertEquals("3241", OrdreCites.COLOR.ordena(l).joinToString("") { it.id })
        // The quote filter drops the bookmark 3.
        assertEquals("124", l.filter(Filtre.CITES::accepta).joinToString("") { it.id })
        assertEquals("4", l.filter(Filtre.NOTES::accepta).joinToString("") { it.id })   // una nota en blanc no compta
        assertEquals("3", l.filter(Filtre.MARCADORS::accepta).joinToString("") { it.id })
        // The all filter keeps all four.
        assertEquals(4, l.filter(Filtre.TOTES::accepta).size)
    }

    /**
     * Scans three files, of which only a and b match, and expects one group. Deleting b through
     * the library fails while the file is missing, and the library keeps the entry. Once the file
     * exists again, deleting succeeds, removes it from disk and leaves no group.
     */
    @Test
    fun esborrarUnDuplicatRefaElsGrups() {
        Proves.neteja()   // the downloads folder, which the scan also walks, may hold copies
        val arrel = File(System.getProperty("user.home"), "dup-regles").apply { deleteRecursively() }
        val (a, b, c) = listOf("a/Solitud.txt", "b/Solitud.txt", "b/Altre.txt").map { File(arrel, it) }
        listOf(a, b).forEach { it.parentFile.mkdirs(); it.writeText("Primer capítol.\n") }
        c.writeText("Un altre llibre, més llarg.\n")
        Plataforma.desaDada("carpetes.txt", arrel.path)
        val bib = Biblioteca()
        runBlocking { bib.escaneja() }
        // Groups are given as lists of paths, here a single group with a then b.
        assertEquals(listOf(listOf(a.path, b.path)), bib.duplicats().map { g -> g.map { it.cami } })

        // The entry is taken before the file is removed, so it still describes b.
        val copia = bib.llibres.first { it.cami == b.path }
        b.delete()                                   // ja no hi és: no es pot esborrar
        assertFalse(bib.esborra(copia))
        assertTrue(bib.llibres.any { it.cami == b.path })
        b.writeText("Primer capítol.\n")
        assertTrue(bib.esborra(copia))
        assertFalse(b.exists())
        assertEquals(emptyList<List<String>>(), bib.duplicats())
    }

    @Test
    fun objectiuDiariLimitatIDesat() {
        // Starts from a 30-minute goal.
        Plataforma.desaDada("estadistiques.tsv", "O\t30\n")
        val est = Estadistiques()
        // 2 is raised to the minimum of 5.
        est.canviaObjectiu(2)
        assertEquals(5, est.objectiuMinuts)
        est.canviaObjectiu(500)
        // 500 is capped at 240. The check reads a new Estadistiques, so the capped value is the
        // one stored.
        assertEquals(240, Estadistiques().objectiuMinuts)
    }
}

/*
 * Tests Biblioteca on two temporary folders listed in carpetes.txt. It covers scanning and
 * metadata, collections, rename, move and delete, fingerprint recovery, duplicate detection and
 * saved progress. Each test clears the app data, builds book files with Proves and scans through
 * escanejada. It checks persistence by building a fresh Biblioteca(), which rereads what the first
 * one saved.
 */
package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.TipusAnotacio
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** La biblioteca sobre dues carpetes de carpetes.txt. */
class BibliotecaTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: File
    private lateinit var b: File

    @Before fun prepara() {
        Proves.neteja()
        // carpetes.txt lists a and b, one per line, and is written before any Biblioteca is built
        // in the test.
        a = tmp.newFolder("a"); b = tmp.newFolder("b")
        Proves.dada("carpetes.txt", "${a.path}\n${b.path}")
    }

    /**
     * escaneja is a suspend call, so runBlocking waits for the scan to finish before the instance
     * is returned.
     */
    private fun escanejada() = Biblioteca().also { runBlocking { it.escaneja() } }
    /**
     * Throws NoSuchElementException when no book has that file name.
     */
    private fun Biblioteca.llibre(nom: String) = llibres.first { it.nomFitxer == nom }

    @Test fun escaneig() {
        val coberta = Proves.png(7)
        Proves.epub(File(a, "llibre.epub"), "Solitud", "Víctor Català", "Clàssics", coberta)
        Proves.fb2(File(b, "sub/m.fb2"), "Mirall trencat")
        File(a, "El_meu_diari.TXT").writeText("Hola")
        Proves.zip(File(b, "comic.cbz"), "1.png" to coberta)
        Proves.fb2(File(Plataforma.carpetaBaixades(), "baixat.fb2"), "Baixat")
        Proves.epub(File(a, ".amagat/x.epub"), "X", "Y")
        Proves.epub(File(a, "node_modules/y.epub"), "X", "Y")
        File(a, "notes.md").writeText("#")
        val bib = escanejada()
        // Hidden folders, node_modules and .md files are left out. The downloads folder from
        // Plataforma is scanned too, and the upper-case .TXT extension still counts.
        assertEquals(setOf("llibre.epub", "m.fb2", "El_meu_diari.TXT", "comic.cbz", "baixat.fb2"), bib.llibres.map { it.nomFitxer }.toSet())
        val e = bib.llibre("llibre.epub")
        assertEquals(listOf("Solitud", "Víctor Català", "Clàssics"), listOf(e.titol, e.autor, e.serie))
        assertEquals(Format.EPUB, e.format)
        assertArrayEquals(coberta, e.portada)
        // m.fb2 gets the default author and the series from the sequence element that Proves.fb2
        // always writes.
        assertEquals(listOf("Mirall trencat", "Mercè Rodoreda", "Novel·les"), bib.llibre("m.fb2").let { listOf(it.titol, it.autor, it.serie) })
        // A text file's title comes from its name, with underscores turned into spaces and the
        // extension dropped.
        assertEquals("El meu diari", bib.llibre("El_meu_diari.TXT").titol)
        assertArrayEquals(coberta, bib.llibre("comic.cbz").portada)
        assertTrue(bib.llibres.all { it.id != null && it.mida > 0 })
        // Reescaneig: un llibre nou apareix, un d'esborrat desapareix i un de canviat es torna a llegir.
        File(b, "comic.cbz").delete()
        Proves.epub(File(b, "nou.epub"), "Nou", "Autor")
        // The file is rewritten with a time 5000 ms after the recorded one, so the rescan must
        // pick up the new title.
        Proves.epub(File(a, "llibre.epub"), "Solitud (2a ed.)", "Víctor Català").setLastModified(e.modificat + 5000)
        runBlocking { bib.escaneja() }
        assertEquals("Nou", bib.llibre("nou.epub").titol)
        assertTrue(bib.llibres.none { it.nomFitxer == "comic.cbz" })
        assertEquals("Solitud (2a ed.)", bib.llibre("llibre.epub").titol)
    }

    @Test fun colleccions() {
        Proves.epub(File(a, "u.epub"), "U", "A"); Proves.epub(File(a, "d.epub"), "D", "A")
        val bib = escanejada()
        val u = bib.llibre("u.epub"); val d = bib.llibre("d.epub")
        // Names are trimmed, so "  Favorits " is stored as Favorits, and a blank name creates
        // nothing.
        bib.creaColleccio("  Favorits "); bib.creaColleccio(" "); bib.creaColleccio("Buida")
        bib.afegeixAColleccio("Favorits", u); bib.afegeixAColleccio("Favorits", d)
        bib.treuDeColleccio("Favorits", u)
        bib.creaColleccio("Favorits")   // ja existeix: no la buida
        // Collections persist, empty ones included, and Favorits keeps only d after u was taken
        // out.
        assertEquals(mapOf("Favorits" to setOf(d.cami), "Buida" to emptySet<String>()), Biblioteca().colleccions)
        bib.esborraColleccio("Buida")
        assertEquals(setOf("Favorits"), Biblioteca().colleccions.keys)
    }

    @Test fun reanomenaMouIEsborraAmbLesDades() {
        Proves.epub(File(a, "u.epub"), "U", "A"); Proves.epub(File(a, "d.epub"), "D", "A")
        val bib = escanejada()
        val u = bib.llibre("u.epub")
        bib.desaProgres(u, 3, 40, 0.25f)
        bib.anotacions.nova(u, TipusAnotacio.CITA, 3, 0, 5, "Citat")
        bib.afegeixAColleccio("Fav", u)
        bib.estadistiques.afegeixTemps(u.cami, 120)
        // A rename that would clash with the existing d.epub returns null and leaves u in place.
        assertNull(bib.reanomena(u, "d"))   // ja hi ha un d.epub
        val nou = bib.reanomena(u, "Nom nou")!!
        // The new name keeps the .epub extension, and the file stays in folder a.
        assertEquals(File(a, "Nom nou.epub").path, nou)
        val mogut = bib.mou(bib.llibres.first { it.cami == nou }, b.path)!!
        assertEquals(File(b, "Nom nou.epub").path, mogut)
        assertTrue(File(mogut).exists() && !File(nou).exists() && !File(u.cami).exists())
        assertEquals("Nom nou.epub", bib.llibres.first { it.cami == mogut }.nomFitxer)
        val desada = Biblioteca()
        assertEquals(setOf(mogut), desada.progres.keys)
        assertEquals(listOf(mogut), desada.anotacions.totes.map { it.cami })
        assertEquals(setOf(mogut), desada.colleccions["Fav"])
        // Progress, annotations, collection membership and reading seconds all follow the final
        // path in the saved data.
        assertEquals(mapOf(mogut to 120L), desada.estadistiques.perLlibre.toMap())
        val d = bib.llibre("d.epub")
        assertTrue(bib.esborra(d))
        assertFalse(File(d.cami).exists())
        // esborra removes both the file on disk and the library entry.
        assertEquals(listOf(mogut), bib.llibres.map { it.cami })
    }

    /**
     * The file is renamed outside Biblioteca, so only a fresh instance's scan can match it back to
     * its data by fingerprint. empremtaDe must then return the old id.
     */
    @Test fun unFitxerMogutForaDeLAppEsRecuperaPerLEmpremta() {
        Proves.epub(File(a, "u.epub"), "U", "A")
        val bib = escanejada()
        val u = bib.llibre("u.epub")
        bib.desaProgres(u, 7, 0, 0.5f)
        bib.anotacions.nova(u, TipusAnotacio.MARCADOR, 7, 0, 0, "")
        bib.afegeixAColleccio("Fav", u)
        val nou = File(b, "copia.epub")
        assertTrue(File(u.cami).renameTo(nou))
        val despres = escanejada()
        assertEquals(mapOf(nou.path to 7), despres.progres.mapValues { it.value.posicio })
        assertEquals(listOf(nou.path), despres.anotacions.totes.map { it.cami })
        assertEquals(setOf(nou.path), despres.colleccions["Fav"])
        assertEquals(u.id, despres.empremtaDe(nou.path))
    }

    @Test fun duplicats() {
        Proves.fb2(File(a, "llibre.fb2"), "Alfa"); Proves.fb2(File(b, "llibre.fb2"), "Beta")   // mateix nom i mida
        Proves.fb2(File(b, "x/llibre.fb2"), "Gamma")                                           // una altra mida
        Proves.epub(File(a, "Mirall.epub"), "Mirall trencat", "Mercè Rodoreda")
        Proves.epub(File(b, "altre.epub"), "MIRALL  trencat!", "mercè rodoreda")              // mateix títol i autor
        Proves.fb2(File(a, "copia.fb2"), "Sol"); Proves.fb2(File(b, "copia.fb2"), "Sol")      // totes dues coses: un sol grup
        // Paths are made relative to the temporary root so each group compares as plain strings
        // such as a/llibre.fb2.
        val grups = escanejada().duplicats().map { g -> g.map { File(it.cami).relativeTo(tmp.root).path } }
        // Expects three groups. The first shares name and size; x/llibre.fb2 differs in size and
        // stays out. The second shares title and author once case, extra spaces and punctuation
        // are ignored. The copia pair meets both rules yet forms a single group.
        assertEquals(3, grups.size)
        assertEquals(
            setOf(listOf("a/llibre.fb2", "b/llibre.fb2"), listOf("a/Mirall.epub", "b/altre.epub"), listOf("a/copia.fb2", "b/copia.fb2")),
            grups.toSet(),
        )
    }

    @Test fun progresDesatIAcabatAl99() {
        Proves.epub(File(a, "u.epub"), "U", "A")
        val bib = escanejada()
        val u = bib.llibre("u.epub")
        // 0.98 is still below finished, and the negative offset is stored unchanged.
        bib.desaProgres(u, 12, -35, 0.98f)
        assertFalse(bib.estadistiques.estaAcabat(u.cami))
        val p = Biblioteca().progres[u.cami]!!
        assertEquals(listOf(12, -35), listOf(p.posicio, p.desplacament))
        assertEquals(0.98f, p.percent, 1e-6f)
        // Reaching 0.99 records the book as finished under its title.
        bib.desaProgres(u, 80, 0, 0.99f)
        val desada = Biblioteca()
        assertEquals(80, desada.progres[u.cami]!!.posicio)
        assertEquals(listOf("U"), desada.estadistiques.acabats.map { it.titol })
    }
}

/*
 * Builds a local library of two EPUB files with progress and dictionary data, writes another
 * device's TSV files into the sync folder, and checks that escaneigISincronitzacio merges them
 * into one Biblioteca. The remote files refer to u.epub by a path that does not exist here, and
 * the merge ties it to the local file through the Empremta in identitats.tsv. The collection entry
 * for d.epub differs in folder and letter case, yet it still resolves to d.path. The order of
 * steps matters: reset data, write local files, set Sincronitzacio.carpeta, then scan.
 */
package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Empremta
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.escaneigISincronitzacio
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Les dades d'un altre dispositiu, deixades a la carpeta de sincronització, s'hi fusionen. */
class SincronitzacioTest {
    /**
     * Gives each run fresh llibres and nuvol folders, so no sync files from an earlier run are
     * left behind.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The explicit Unit type argument makes the expression-bodied test return Unit, which JUnit 4
     * test methods require.
     */
    @Test fun fusionaLesDadesDUnAltreDispositiu() = runBlocking<Unit> {
        Proves.neteja()
        val llibres = tmp.newFolder("llibres"); val nuvol = tmp.newFolder("nuvol")
        val u = Proves.epub(File(llibres, "u.epub"), "U", "A")
        val d = Proves.epub(File(llibres, "d.epub"), "D", "B")
        Proves.dada("carpetes.txt", llibres.path)
        // Local progress for u.epub is at block 1. The remote line written below has larger values
        // in every numeric column, and the assertion expects its block 9 to be the one kept.
        Proves.dada("progres.tsv", "${u.path}\t1\t0\t0.1\t1000")
        // The remote file has "Casa" with another definition. The assertion expects one entry with
        // the local definition, plus the new remote word "gat".
        Proves.dada("diccionari.tsv", "casa\tlloc on es viu\tca\tU\t5")
        // This must be set before the scan, because it is the folder the remote data is read from
        // and written back to.
        Sincronitzacio.carpeta = nuvol.path
        // L'altre dispositiu té u.epub amb un altre nom (el troba l'empremta) i d.epub en una altra carpeta (el troba el nom).
        val remot = File(nuvol, "Lectura Xoriguer - dades").apply { mkdirs() }
        // This path does not exist on this machine, so only the fingerprint in identitats.tsv can
        // tie it to u.epub.
        val seu = "C:\\Llibres\\altre nom.epub"
        // The fingerprint is computed from the local file's path and length, so it matches u.epub.
        File(remot, "identitats.tsv").writeText("$seu\t${Empremta.de(u.path, u.length())}")
        File(remot, "progres.tsv").writeText("$seu\t9\t0\t0.6\t2000")
        // The quote is stored under the remote path. After the merge it is expected with cami
        // replaced by u.path and every other field unchanged.
        val cita = Anotacio("remota", seu, "U", "A", TipusAnotacio.CITA, 9, 0, 4, "Cita", "", ColorCita.LILA, 3, 0.6f)
        File(remot, "anotacions.tsv").writeText(Anotacions.aLinia(cita))
        // A line with no tab yields a collection with no books. It is expected as "Buida" mapped
        // to an empty set.
        File(remot, "colleccions.tsv").writeText("Fav\tD:\\Altres\\D.EPUB\nBuida")
        File(remot, "diccionari.tsv").writeText("Casa\taltra\tca\tU\t6\ngat\tanimal\tca\tD\t7")

        val bib = Biblioteca()
        escaneigISincronitzacio(bib)
        assertEquals(9, bib.progres[u.path]!!.posicio)
        assertEquals(listOf(cita.copy(cami = u.path)), bib.anotacions.totes)
        assertEquals(mapOf("Fav" to setOf(d.path), "Buida" to emptySet<String>()), bib.colleccions)
        assertEquals(listOf("casa" to "lloc on es viu", "gat" to "animal"), bib.diccionari.paraules.map { it.paraula to it.definicio })
        // La còpia combinada també és a la carpeta, i una segona passada no hi afegeix res.
        assertTrue(File(remot, "progres.tsv").readText().startsWith("${u.path}\t9\t"))
        assertTrue(u.path in File(remot, "identitats.tsv").readText())
        // A second pass returns this exact message only when it has nothing new to merge.
        assertEquals("Tot està al dia.", Sincronitzacio.sincronitza(bib))
    }
}

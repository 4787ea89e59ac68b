/*
 * Before all tests, starts a local HTTPS server from `stubs/xarxa/Servidor.java` and waits for it
 * to report it is ready. The tests then run the core's own network calls against it: the update
 * check, catalogue searches with their next pages, downloads that are then read back, and
 * dictionary lookups. Some tests also read or delete the app's data files. The server process is
 * destroyed after the last test.
 */
package cat.xoriguer.lectura.xarxa

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.formats.Llegidors
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The update check, the dictionary and the free books through the core's own calls, against the stand-in in stubs/xarxa. */
class XarxaTest {
    companion object {
        /**
         * Kept so that atura can destroy the process. It stays null if the process was never
         * started.
         */
        private var servidor: Process? = null

        @BeforeClass @JvmStatic
        fun engega() {
            // The stand-in makes the trust store this JVM was given (-Djavax.net.ssl.trustStore) in that folder.
            val carpeta = File(System.getProperty("javax.net.ssl.trustStore")).parent
            // Runs the Java source file with the java binary of the JVM running the tests.
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/xarxa/Servidor.java", carpeta)
                .redirectErrorStream(true).start()
            servidor = p
            val sortida = p.inputStream.bufferedReader()
            // It ends at once when port 443 is already taken by a running stand-in, which then answers instead.
            while (true) { val l = sortida.readLine() ?: break; if (l.startsWith("A punt")) break }
            // Keeps draining the output so the server never blocks on a full pipe. As a daemon
            // thread, it does not keep the JVM alive.
            thread(isDaemon = true) { sortida.forEachLine { } }
        }

        @AfterClass @JvmStatic
        fun atura() { servidor?.destroy() }
    }

    /**
     * A file in the app's data folder under the user's home.
     */
    private fun dades(nom: String) = File(System.getProperty("user.home"), ".config/XoriguerLectura/$nom")

    @Test
    fun comprovaTrobaLaVersioNovaIRespectaLaIgnorada() = runBlocking {
        // Removes the stored result of an earlier check and clears the ignored version, so this
        // check starts without either.
        dades("actualitzacio.txt").delete()
        Actualitzacions.ignorada = null
        // !! fails the test if no newer version is reported.
        val v = Actualitzacions.comprova(true)!!
        assertEquals("0.8.0", v.versio)
        assertTrue(v.notes, v.notes.startsWith("Novetats de la 0.8.0:\n- "))
        assertEquals("https://downloads.example/lectura/Lectura-0.8.0.msi", v.baixada)
        // "Més tard" stores the version; the next check comes from the day's cache and is that same one, which the
        // screens then leave out (`it.versio != Actualitzacions.ignorada`).
        Actualitzacions.ignorada = v.versio
        // Setting the ignored version writes it to its own file.
        assertEquals("0.8.0", dades("actualitzacio-ignorada.txt").readText())
        // The call without an argument must return the same version, the one just marked as
        // ignored.
        assertEquals(Actualitzacions.ignorada, Actualitzacions.comprova()?.versio)
        Actualitzacions.ignorada = null
        assertNull(Actualitzacions.ignorada)
    }

    @Test
    fun cercaAWikisourceDeixaLesSubpaginesIDonaLaPaginaSeguent() = runBlocking {
        // The default Wikisource source for Catalan.
        val viquitexts = FontLlibres.predeterminades.first { it is FontLlibres.Wikisource && it.idioma == "ca" }
        val p = Cataleg.cerca(viquitexts, "refranyer")
        assertEquals(listOf("Refranyer de la mar"), p.entrades.map { it.titol })
        assertEquals("https://ws-export.wmcloud.org/?format=epub&lang=ca&page=Refranyer_de_la_mar", p.entrades[0].baixada)
        // The next page is given as an offset token, here "40".
        assertEquals("40", p.seguent)
        val p2 = Cataleg.cerca(viquitexts, "refranyer", p.seguent)
        assertEquals(emptyList<EntradaCataleg>(), p2.entrades)
        // An empty second page has no next token, which ends paging.
        assertNull(p2.seguent)
        // A search by author name returns that author's works, with a summary.
        val autor = Cataleg.cerca(viquitexts, "Vilardell").entrades
        assertEquals(listOf("El far de la Punta Negra", "La veu de la pluja"), autor.map { it.titol })
        assertTrue(autor[0].resum, autor[0].resum!!.startsWith("Pere Vilardell. Un faroner"))
    }

    @Test
    fun cercaAGutenbergPerIdiomaIPaginaSeguent() = runBlocking {
        val catala = FontLlibres.predeterminades.first { it is FontLlibres.Gutenberg && it.idioma == "ca" }
        // With an empty query, the source lists its books.
        val p = Cataleg.cerca(catala, "")
        // The "sort" navigation entry has no download and is left out.
        assertEquals(listOf("El far de la Punta Negra", "Contes del riu", "La veu de la pluja"), p.entrades.map { it.titol })
        // Compares the whole entry, so the author, cover, download and language all have to match
        // as parsed.
        assertEquals(EntradaCataleg("El far de la Punta Negra", autor = "Pere Vilardell",
            portada = "https://www.gutenberg.org/cache/epub/70101/pg70101.cover.medium.jpg",
            baixada = "https://www.gutenberg.org/ebooks/70101.epub3.images", idioma = "Catalan"), p.entrades[0])
        val p2 = Cataleg.cerca(catala, "", p.seguent)
        assertEquals(listOf("Refranyer de la mar"), p2.entrades.map { it.titol })
        // The last page has no next page.
        assertNull(p2.seguent)
        // The Spanish Gutenberg source must return only the matching Spanish title.
        val castella = FontLlibres.predeterminades.first { it is FontLlibres.Gutenberg && it.idioma == "es" }
        assertEquals(listOf("Cartas desde la sierra: Correspondencia de un maestro"),
            Cataleg.cerca(castella, "cartas bustamante").entrades.map { it.titol })
    }

    @Test
    fun cataleOpdsAmbSubcatalegsIPagines() = runBlocking {
        val font = FontLlibres.Opds("Biblioteca", "https://biblioteca.example/opds/index.xml")
        // The root feed gives the catalogue's title, and its navigation entries give the address
        // to browse into.
        val arrel = Cataleg.cerca(font, "")
        assertEquals("Biblioteca de proves", arrel.titol)
        assertEquals("https://biblioteca.example/opds/tots.xml", arrel.entrades.first { it.titol == "Tots els llibres" }.navega)
        // A sub-catalogue is browsed by making a new Opds source from the navigation entry's
        // address.
        val tots = FontLlibres.Opds("Tots", arrel.entrades[0].navega!!)
        val p = Cataleg.cerca(tots, "")
        assertEquals(3, p.entrades.size)
        // EPUB is chosen over the plain text listed before it.
        assertEquals("https://biblioteca.example/llibres/70101.epub", p.entrades[0].baixada)
        assertEquals("https://biblioteca.example/portades/70101.jpg", p.entrades[0].portada)
        // The next page is given as a full address, not as a token.
        assertEquals("https://biblioteca.example/opds/tots.xml?pagina=2", p.seguent)
        assertEquals(listOf("Refranyer de la mar", "La casa del molino", "Cartas desde la sierra : Correspondencia de un maestro"),
            Cataleg.cerca(tots, "", p.seguent).entrades.map { it.titol })
        // A query only filters the page at hand.
        assertEquals(listOf("El far de la Punta Negra", "La veu de la pluja"), Cataleg.cerca(tots, "vilardell").entrades.map { it.titol })
    }

    @Test
    fun baixaDesaUnEpubQueEsLlegeix() = runBlocking {
        // Empties the downloads folder, so the first file gets its plain name and the second gets
        // the " (2)" suffix.
        File(Plataforma.carpetaBaixades()).listFiles()?.forEach { it.delete() }
        // The same book, found through OPDS and through Gutenberg.
        val opds = Cataleg.cerca(FontLlibres.Opds("Català", "https://biblioteca.example/opds/idioma/ca.xml"), "far").entrades[0]
        val gutenberg = Cataleg.cerca(FontLlibres.predeterminades.first { it is FontLlibres.Gutenberg && it.idioma == "ca" }, "far")
            .entrades[0]
        // Both downloads are named from the title and the author. The second name collides with
        // the first and gets a numbered suffix.
        val camins = listOf(Cataleg.baixa(opds), Cataleg.baixa(gutenberg))
        assertEquals(listOf("El far de la Punta Negra - Pere Vilardell.epub", "El far de la Punta Negra - Pere Vilardell (2).epub"),
            camins.map { File(it).name })
        for (c in camins) {
            val m = Llegidors.metadades(c, Format.EPUB)!!
            assertEquals("El far de la Punta Negra" to "Pere Vilardell", m.titol to m.autor)
            // The cover must be a real image of more than 1000 bytes, not an empty array.
            assertTrue(m.portada!!.size > 1000)
            val contingut = Llegidors.contingut(c, Format.EPUB)
            assertEquals(listOf("El far de la Punta Negra", "L'hivern", "El vaixell del correu"), contingut.capitols.map { it.titol })
            assertTrue(contingut.blocs.any { it.text.startsWith("Quan arribava el novembre") })
        }
    }

    @Test
    fun diccionariDonaLaSeccioDeLIdiomaIElLema() = runBlocking {
        // The capitalised query still finds the lowercase entry. Only the Catalan section is
        // returned, with its headings marked "■".
        val casa = Diccionari.busca("Casa", "ca")!!
        assertEquals("■ Nom\ncasa f. (plural cases)\nEdifici destinat a habitatge.\nLlar, família que hi viu.\n■ Sinònims\nhabitatge, llar", casa)
        assertTrue(Diccionari.busca("casa", "es")!!.contains("Edificio para habitar."))
        // "Plural de casa." in the article itself, and an inflected form found only in the lemma list.
        assertEquals("■ Nom\ncases f.\nPlural de casa.\n◆ casa\n$casa", Diccionari.busca("cases", "ca"))
        // The trailing comma is dropped before the lookup. The result names the lemma, then gives
        // that lemma's Catalan section and no other language's section.
        val cantaven = Diccionari.busca("cantaven,", "ca")!!
        assertTrue(cantaven, cantaven.startsWith("«cantaven» és una forma de «cantar».\n◆ cantar\n■ Verb\ncantar trans., intr.\n"))
        assertFalse(cantaven.contains("occità"))
    }

    @Test
    fun unaRespostaDErrorAcabaComLaTractaElCodi() = runBlocking {
        // 404 from WS-Export: the download fails with the server's status.
        val absent = EntradaCataleg("No existeix", baixada = "https://ws-export.wmcloud.org/?format=epub&lang=ca&page=No_existeix")
        // runCatching keeps the thrown exception, so its message can be checked.
        val e = runCatching { Cataleg.baixa(absent) }.exceptionOrNull()
        assertEquals("El servidor ha respost 404", e?.message)
        // A missing article and a 404 for its lemma list: no definition.
        assertNull(Diccionari.busca("parlotejaven", "ca"))
    }
}

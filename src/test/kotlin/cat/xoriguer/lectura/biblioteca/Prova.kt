package cat.xoriguer.lectura.biblioteca

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking

/** Dades de l'app i llibres fets per a cada prova. */
object Prova {
    /**
     * This is the real user config folder, not a temp one. Every test wipes and rewrites it, so
     * these tests can't run in parallel with each other.
     */
    val dades = File(System.getProperty("user.home"), ".config/XoriguerLectura")

    /** Buida les dades i la carpeta de baixades; torna una carpeta de llibres nova, ja a carpetes.txt. */
    fun neteja(): File {
        dades.mkdirs()
        dades.listFiles()?.forEach { it.deleteRecursively() }
        // Downloaded books are scanned too, so leftovers from an earlier test would otherwise show
        // up in the list.
        File(Plataforma.carpetaBaixades()).listFiles()?.forEach { it.deleteRecursively() }
        val llibres = Files.createTempDirectory("llibres").toFile()
        // This replaces the whole file, so only the new folder is scanned until a test writes
        // carpetes.txt again.
        dada("carpetes.txt", llibres.path)
        // Una comprovació de versió d'avui sense cap versió nova: la pantalla no va a la xarxa.
        dada("actualitzacio.txt", "${System.currentTimeMillis()}\n\n\n\n")
        return llibres
    }

    fun dada(nom: String, text: String) = File(dades, nom).writeText(text)

    /**
     * modificat is in milliseconds. Two books left at the default tie on file date.
     */
    fun txt(dir: File, nom: String, modificat: Long = 1_000_000L): File =
        File(dir, nom).apply { writeText("Text de prova.\n"); setLastModified(modificat) }

    /** Un EPUB amb títol, autor, sèrie opcional, portada i un capítol. */
    fun epub(dir: File, nom: String, titol: String, autor: String, serie: String? = null): File {
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(30, 44, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val f = File(dir, nom)
        ZipOutputStream(f.outputStream()).use { z ->
            fun posa(n: String, b: ByteArray) { z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
            // mimetype is the first entry, as EPUB requires.
            posa("mimetype", "application/epub+zip".toByteArray())
            posa("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray())
            // titol, autor and serie go into the XML unescaped, so callers must pass XML-safe
            // text.
            posa("content.opf", """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$titol</dc:title><dc:creator>$autor</dc:creator>${serie?.let { "<meta name=\"calibre:series\" content=\"$it\"/>" } ?: ""}<meta name="cover" content="portada"/></metadata><manifest><item id="portada" href="portada.png" media-type="image/png"/><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""".toByteArray())
            posa("portada.png", png)
            posa("c1.xhtml", "<html><body><p>Capítol.</p></body></html>".toByteArray())
        }
        return f
    }

    /** Una biblioteca nova (llegeix les dades) ja escanejada. */
    fun biblioteca(): Biblioteca = Biblioteca().also { runBlocking { it.escaneja() } }
}

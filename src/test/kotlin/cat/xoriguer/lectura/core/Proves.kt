package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.dades.Contingut
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Les dades de l'app a la casa temporal (user.home de surefire) i llibres de prova fets al moment. */
object Proves {
    private val casa = File(System.getProperty("user.home"))

    /** La mateixa carpeta que resol Plataforma (un sol cop per JVM). */
    val dades = File(System.getenv("APPDATA")?.let(::File) ?: File(casa, ".config"), "XoriguerLectura")

    /** Esborra les dades de l'app i la carpeta de baixades, que l'escaneig també recorre. */
    fun neteja() {
        // The folder is created first because listFiles gives null for a missing folder. Only its
        // contents are cleared, so the path the app resolved stays valid.
        dades.mkdirs()
        dades.listFiles()?.forEach { it.deleteRecursively() }
        // Both download folders go too: the scan walks them, and a book left there by an earlier
        // test would turn up in the library.
        File(casa, "Documents/Lectura Xoriguer").deleteRecursively()
        File(casa, "Lectura Xoriguer").deleteRecursively()
    }

    /**
     * Overwrites the named file in the app data folder with the text as UTF-8, which is Kotlin's
     * default for writeText.
     */
    fun dada(nom: String, text: String) = File(dades, nom).writeText(text)

    /** Els blocs com a "T:text" (títol), "S:" (subtítol) o "P:" (paràgraf). */
    fun blocs(c: Contingut) = c.blocs.map { "${it.tipus.name[0]}:${it.text}" }

    /**
     * An all-black image, square unless alt is given, as PNG bytes. png(4) is the 4×4 cover used
     * by default.
     */
    fun png(ample: Int, alt: Int = ample): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(ample, alt, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** ZIP amb les entrades donades (text en UTF-8 o bytes). */
    fun zip(f: File, vararg entrades: Pair<String, Any>): File {
        // The file must have a parent folder. It is created here so callers can point at a folder
        // that doesn't exist yet.
        f.parentFile.mkdirs()
        ZipOutputStream(f.outputStream()).use { z ->
            for ((nom, c) in entrades) {
                // Entries go into the archive in the order the pairs are given. In epub that puts
                // "mimetype" first.
                z.putNextEntry(ZipEntry(nom))
                // A ByteArray is written as it is. Any other value goes through toString and is
                // written as UTF-8.
                z.write(c as? ByteArray ?: c.toString().encodeToByteArray())
                z.closeEntry()
            }
        }
        return f
    }

    /** EPUB amb portada, dos capítols (el segon amb un href escapat) i sèrie opcional. */
    fun epub(f: File, titol: String, autor: String, serie: String? = null, coberta: ByteArray = png(4)) = zip(
        f,
        "mimetype" to "application/epub+zip",
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<package><metadata><dc:title id="t">$titol</dc:title><dc:creator opf:role="aut">$autor</dc:creator>""" +
            (serie?.let { """<meta name="calibre:series" content="$it"/>""" } ?: "") +
            """</metadata><manifest><item id="portada" href="img/coberta.png" media-type="image/png" properties="cover-image"/>""" +
            """<item id="c1" href="Text/c1.xhtml" media-type="application/xhtml+xml"/>""" +
            """<item id="c2" href="Text/cap%C3%ADtol%202.xhtml" media-type="application/xhtml+xml"/></manifest>""" +
            """<spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
        "OEBPS/img/coberta.png" to coberta,
        "OEBPS/Text/c1.xhtml" to "<html><head><title>No</title><style>p{}</style></head><body>" +
            "<h1>Capítol u</h1><p>Primer &amp; únic</p><h3>Secció</h3><p>Dos</p></body></html>",
        "OEBPS/Text/capítol 2.xhtml" to "<html><body><h2>Capítol dos</h2><p>Final.</p></body></html>",
    )

    /** FB2 amb autor, sèrie, portada en base64 i un cos amb títol, vers i subtítol. */
    fun fb2(f: File, titol: String, autor: String = "Mercè Rodoreda", coberta: ByteArray = png(4)): File {
        // With limit 2, "Mercè Rodoreda" gives "Mercè" and "Rodoreda", and further words stay in
        // the surname. A one-word author throws, because the destructuring needs two parts.
        val (nom, cognom) = autor.split(' ', limit = 2)
        f.parentFile.mkdirs()
        // The cover is referenced as "#coberta.png" and embedded, base64-encoded, as the binary
        // with that id. Title and names are pasted in as they are, so test values must not hold
        // XML markup characters.
        f.writeText(
            """<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns:l="http://www.w3.org/1999/xlink"><description><title-info>""" +
                """<author><first-name>$nom</first-name><last-name>$cognom</last-name></author><book-title>$titol</book-title>""" +
                """<sequence name="Novel·les" number="2"/><coverpage><image l:href="#coberta.png"/></coverpage></title-info></description>""" +
                """<body><section><title><p>Capítol u</p></title><p>Text &laquo;u&raquo;.</p><poem><stanza><v>Vers</v></stanza></poem>""" +
                """<empty-line/><subtitle>Sub</subtitle></section></body>""" +
                """<binary id="coberta.png" content-type="image/png">${Base64.getEncoder().encodeToString(coberta)}</binary></FictionBook>"""
        )
        return f
    }
}

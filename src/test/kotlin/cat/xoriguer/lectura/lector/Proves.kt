package cat.xoriguer.lectura.lector

import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import java.io.File

/** Les dades de l'app a la casa temporal (user.home de surefire) i els llibres de prova fets al moment. */
object Proves {
    private val casa = File(System.getProperty("user.home"))
    val dades = File(System.getenv("APPDATA")?.let(::File) ?: File(casa, ".config"), "XoriguerLectura")

    /** Esborra les dades de l'app; el lector queda en mode continu, amb la mida i els marges fixos. */
    fun neteja(pagines: Boolean = false, passaPagina: Boolean = true) {
        dades.mkdirs()
        dades.listFiles()?.forEach { it.deleteRecursively() }
        // One setting per line. The first two, 18 and 1.5, are the size and line spacing the tests
        // expect. The 7th line is passaPagina and the 9th is pagines.
        dada("lector.txt", "18\n1.5\n20\nserif\nNIT\ntrue\n$passaPagina\n1.0\n$pagines\nGIRAR\ntrue\ntrue\ntrue\ntrue\ntrue\nfalse")
    }

    fun dada(nom: String, text: String) = File(dades, nom).writeText(text)
    /**
     * A missing file reads as an empty string, so callers can wait on it before it is written.
     */
    fun llegeix(nom: String) = File(dades, nom).takeIf { it.exists() }?.readText() ?: ""

    /** Text del paràgraf [i] del capítol [c] de la novel·la de prova. */
    fun paragraf(c: Int, i: Int) = "Paràgraf $c.$i: la casa vella mirava el mar. Les barques tornaven al vespre amb peix."

    /** Novel·la de tres capítols de vint paràgrafs: el bloc del capítol c és (c-1)·21, el del paràgraf i, un més. */
    fun novella(): Llibre {
        val f = File(casa, "llibres/novella.txt")
        f.parentFile.mkdirs()
        // Block 0 is "Capítol 1", blocks 1–20 are its paragraphs, block 21 is "Capítol 2", and so
        // on up to block 62, the last paragraph.
        f.writeText((1..3).joinToString("\n\n") { c -> "Capítol $c\n\n" + (1..20).joinToString("\n\n") { paragraf(c, it) } })
        return llibre(f)
    }

    /**
     * Format.perNom must know the file's extension, or the !! throws.
     */
    fun llibre(f: File) = Llibre(f.path, f.name, Format.perNom(f.name)!!, f.length(), f.lastModified(), f.nameWithoutExtension, "Autora")
}

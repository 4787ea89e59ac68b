package cat.xoriguer.lectura

import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader

/**
 * Aparador de la plataforma per a l'escriptori.
 *
 * Tot el que depèn de la plataforma (què es llegeix i hi on es guarden les
 * dades) passa per aquest objecte. El repositori i la pantalla no en
 * depenen, només criden Plataforma.algunacosa.
 */
object Plataforma {

    val nom: String = "Windows"

    private val dades: File by lazy {
        // APPDATA is a Windows variable; elsewhere data falls back to ~/.config.
        val base = System.getenv("APPDATA")?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".config")
        // mkdirs runs once, on first access, so later reads and writes can assume the folder
        // exists.
        File(base, "XoriguerLectura").also { it.mkdirs() }
    }

    val veu: Veu = VeuWindows

    /** Carpetes on la pantalla de descobriment cerca llibres, si existeixen. */
    fun carpetesPerDefecte(): List<String> {
        val h = File(System.getProperty("user.home"))
        return listOf("Documents", "Downloads", "Books", "Llibres", "Desktop")
            .map { File(h, it) }
            .filter { it.isDirectory }
            .map { it.absolutePath }
    }

    /**
     * Recorre el directori triat i torna tots els fitxers, sense entrar a
     * carpetes ocultes, node_modules ni AppData.
     */
    fun llistaFitxers(carpeta: String, profunditat: Int = 8): List<FitxerTrobat> {
        val arrel = File(carpeta)
        if (!arrel.isDirectory) return emptyList()
        // maxDepth 8 by default bounds the walk; onEnter returning false prunes the whole subtree,
        // not just that folder.
        return arrel.walkTopDown()
            .maxDepth(profunditat)
            .onEnter { dir ->
                !dir.name.startsWith(".") && dir.name != "node_modules" &&
                    dir.name != "AppData"
            }
            .filter { it.isFile }
            .map { FitxerTrobat(it.absolutePath, it.name, it.length(), it.lastModified()) }
            .toList()
    }

    fun existeix(cami: String): Boolean = File(cami).exists()

    fun llegeix(cami: String): ByteArray = File(cami).readBytes()

    /** Un ZipFile és un handle de fitxer únic: cal tancar-lo (use) a la crida. */
    fun obreZip(cami: String): ArxiuZip? = runCatching {
        // Caller owns the returned ZipJvm and must close it; open errors become null.
        ZipJvm(ZipFile(cami))
    }.getOrNull()

    /** Document PDF o null si falla l'obertura. PDFBox d'Apache al JVM. */
    fun obrePdf(cami: String): DocumentPdf? = runCatching {
        PdfBox(Loader.loadPDF(File(cami)))
    }.getOrNull()

    /** Llegeix un fitxer de dades de l'app, o null si no existeix. */
    fun llegeixDada(nom: String): String? {
        val f = File(dades, nom)
        // A missing file gives null rather than an empty string, so callers can tell "never saved"
        // apart from empty data.
        return if (f.exists()) f.readText() else null
    }

    fun desaDada(nom: String, text: String) {
        File(dades, nom).writeText(text)
    }

    /** Recorregut lliure: no cal permís especial. */
    fun tePermisFitxers(): Boolean = true

    fun demanaPermisFitxers() { /* no fa falta */ }

    // ── Descàrregues i magatzem pròpia ─────────────────────────────
    // Els fitxers baixats van a "Documents/Lectura Xoriguer" (o a la
    // carpeta d'usuari si no hi ha Documents).

    private val documents: File
        get() = File(System.getProperty("user.home"), "Documents").let {
            // Evaluated on each access, so a Documents folder created later is picked up.
            if (it.isDirectory) it else File(System.getProperty("user.home"))
        }

    // Selector de carpeta de Swing; null si l'usuari cancel·la.
    suspend fun triaCarpeta(): String? = withContext(Dispatchers.IO) {
        var resultat: String? = null
        // Swing dialogs must be built on the event thread; invokeAndWait blocks this IO thread
        // until the user closes the chooser.
        javax.swing.SwingUtilities.invokeAndWait {
            val fc = javax.swing.JFileChooser()
            fc.fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
            fc.dialogTitle = "Tria una carpeta amb llibres"
            if (fc.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
                resultat = fc.selectedFile.absolutePath
            }
        }
        // Stays null unless the user approved a selection.
        resultat
    }

    suspend fun descarrega(url: String): ByteArray = Jvm.descarrega(url)

    /**
     * Creates the folder on every call; mkdirs is harmless when it already exists.
     */
    fun carpetaBaixades(): String =
        File(documents, "Lectura Xoriguer").also { it.mkdirs() }.absolutePath

    fun carpetaFonts(): String =
        File(carpetaBaixades(), "Fonts").also { it.mkdirs() }.absolutePath

    fun escriu(cami: String, bytes: ByteArray) {
        Jvm.escriu(cami, bytes)
    }

    fun creaCarpeta(cami: String) {
        Jvm.creaCarpeta(cami)
    }

    fun reanomena(cami: String, nouNom: String): String? = Jvm.reanomena(cami, nouNom)

    fun mou(cami: String, carpeta: String): String? = Jvm.mou(cami, carpeta)

    fun esborra(cami: String): Boolean = Jvm.esborra(cami)

    /** Família de lletra d'un fitxer TTF/OTF, o null si no es pot carregar. */
    fun font(cami: String): FontFamily? = runCatching {
        FontFamily(androidx.compose.ui.text.platform.Font(File(cami)))
    }.getOrNull()

    fun extrems(cami: String, mida: Int): Pair<ByteArray, ByteArray>? = Jvm.extrems(cami, mida)

    fun diaLocal(): Int = Jvm.diaLocal()

    /** Obre una adreça al navegador predeterminat. */
    fun obreWeb(url: String) {
        // Failures such as a malformed URI or no desktop browser support are silently ignored.
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
    }
}

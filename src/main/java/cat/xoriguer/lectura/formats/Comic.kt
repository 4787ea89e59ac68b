package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.DocumentPdf
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Còmic: imatges en seqüència dins d'un zip (cbz). Cada pàgina llegeix i decodifica
 *  la seva imatge a la resolució d'origen (sense rescalar). Totes les pàgines llegeixen
 *  del mateix objecte zip (la mutex limita a una lectura simultània). */
internal class Comic(private val zip: ArxiuZip) : DocumentPdf {
    // Imatges del zip, ordenades de manera natural (per p.2 < p.10, no alfabètica).
    // Ometem les entrades de metadades de macOS (__MACOSX/).
    val imatges: List<String> = zip.noms
        .filter { n ->
            !n.startsWith("__MACOSX") &&
                n.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        }
        .sortedWith(compareBy(ordreNatural) { it.lowercase() })
    private val mutex = Mutex()
    /**
     * Count is fixed at construction; an index outside it throws from the list.
     */
    override val pagines: Int = imatges.size
    override suspend fun pagina(index: Int, ample: Int): ImageBitmap? = withContext(Dispatchers.Default) {
        // The lock serialises zip reads only; decoding runs outside it so pages decode in
        // parallel.
        val bytes = mutex.withLock { zip.llegeix(imatges[index]) } ?: return@withContext null
        // An undecodable image gives null instead of throwing.
        runCatching { bytes.decodeToImageBitmap() }.getOrNull()
    }
    fun portada(): ByteArray? = imatges.firstOrNull()?.let { zip.llegeix(it) }
    override fun tanca() = zip.tanca()

    companion object {
        // Ordre natural: compara pels segments numèrics com un nombre, no com a text.
        val ordreNatural = Comparator<String> { a, b ->
            val ra = Regex("\\d+|\\D+").findAll(a).map { it.value }.toList()
            val rb = Regex("\\d+|\\D+").findAll(b).map { it.value }.toList()
            for (k in 0 until minOf(ra.size, rb.size)) {
                val x = ra[k]; val y = rb[k]
                // Digit runs compare by length once leading zeros are trimmed, then as text, so
                // "007" equals "7" and "10" follows "9" with no overflow.
                val c = if (x[0].isDigit() && y[0].isDigit())
                    (x.trimStart('0').length - y.trimStart('0').length).let {
                        if (it != 0) it else x.trimStart('0').compareTo(y.trimStart('0'))
                    }
                else x.compareTo(y)
                if (c != 0) return@Comparator c
            }
            // With all shared segments equal, the name with fewer segments sorts first.
            ra.size - rb.size
        }
    }
}

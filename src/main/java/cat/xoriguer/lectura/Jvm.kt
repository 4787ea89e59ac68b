package cat.xoriguer.lectura

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementacions per a Lectura d'escriptori (JVM): xarxa, I/O sobre
 * fitxers i la data del dia.
 */
object Jvm {

    const val AGENT: String = "LecturaFalco/0.2 (+https://falco.example/lectura)"

    /** Descarrega el contingut de [url]. */
    suspend fun descarrega(url: String): ByteArray = withContext(Dispatchers.IO) {
        // Seguiment manual de les redireccions, fins a sis salts.
        var adreca = url
        repeat(6) {
            val c = (URI(adreca).toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand, so each hop is resolved against the current
                // address and counted; after six hops the loop gives up.
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 90_000
                setRequestProperty("User-Agent", AGENT)
            }
            try {
                val codi = c.responseCode
                if (codi in 300..399) {
                    val nova = c.getHeaderField("Location")
                        ?: error("Redirecció sense destí")
                    // Location may be relative; resolving it against the current address turns a
                    // value such as "/b" into a full URL on the same host.
                    adreca = URI(adreca).resolve(nova).toString()
                    // This moves to the next hop; the finally block still disconnects this
                    // connection first.
                    return@repeat
                }
                // Any status outside 2xx, and 3xx answers with no Location, end the download with
                // an exception.
                if (codi !in 200..299) error("El servidor ha respost $codi")
                return@withContext c.inputStream.use { it.readBytes() }
            } finally {
                c.disconnect()
            }
        }
        // Reached only when all six hops were redirects.
        error("Massa redireccions")
    }

    /** Escriu [bytes] al camí indicat, creant-ne les carpetes. */
    fun escriu(cami: String, bytes: ByteArray) = File(cami).run {
        parentFile?.mkdirs()
        writeBytes(bytes)
    }

    fun creaCarpeta(cami: String): Unit { File(cami).mkdirs() }

    /** Reanomena a l'escriptori; torna el camí nou, o null si el nom
     *  ja existeix al costat o l'operació falla. */
    fun reanomena(cami: String, nouNom: String): String? {
        val origen = File(cami)
        // Characters that are not allowed in file names become underscores; a name left blank
        // after trimming is refused.
        val net = nouNom.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        if (net.isEmpty()) return null
        val desti = File(origen.parentFile, net)
        if (desti.exists()) return null
        return if (origen.renameTo(desti)) desti.absolutePath else null
    }

    /** Mou a l'escriptori, creant la carpeta si cal. */
    fun mou(cami: String, carpeta: String): String? {
        val origen = File(cami)
        val dir = File(carpeta).apply { mkdirs() }
        val desti = File(dir, origen.name)
        if (desti.exists()) return null
        // renameTo can fail, for example across volumes, so the code falls back to copying and
        // then deleting the original; if the copy fails, the result is null.
        if (origen.renameTo(desti)) return desti.absolutePath
        return runCatching {
            origen.copyTo(desti)
            origen.delete()
            desti.absolutePath
        }.getOrNull()
    }

    fun esborra(cami: String): Boolean = File(cami).delete()

    /**
     * Primers [mida] octets i últims [mida] octets del fitxer.
     *
     * Torna null si no es pot llegir.
     */
    fun extrems(cami: String, mida: Int): Pair<ByteArray, ByteArray>? = runCatching {
        RandomAccessFile(cami, "r").use { f ->
            val n = f.length()
            // k never exceeds the file length, so seek(n - k) is never negative and readFully
            // cannot run past the end.
            val k = minOf(mida.toLong(), n).toInt()
            val a = ByteArray(k); f.readFully(a)
            val b = ByteArray(k)
            // When the file is shorter than mida, k equals the length, so both arrays hold the
            // whole file; an empty file gives two empty arrays.
            f.seek(n - k); f.readFully(b)
            a to b
        }
    }.getOrNull()

    /** Dia local actual, en dies des de l'1 de gener de 1970. */
    fun diaLocal(): Int =
        LocalDate.now().toEpochDay().toInt()
}

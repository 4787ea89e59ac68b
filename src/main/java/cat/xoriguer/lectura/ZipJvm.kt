/*
 * Wraps a java.util.zip.ZipFile as an ArxiuZip, reading the entry names once at construction.
 */
package cat.xoriguer.lectura

import java.util.zip.ZipFile

class ZipJvm(private val z: ZipFile) : ArxiuZip {
    override val noms: List<String> = z.entries().asSequence().map { it.name }.toList()
    override fun llegeix(nom: String): ByteArray? {
        // An exact name match comes first; failing that, the first entry equal ignoring case is
        // used, else null.
        val e = z.getEntry(nom) ?: z.entries().asSequence().firstOrNull {
            it.name.equals(nom, ignoreCase = true) }
        return e?.let { z.getInputStream(it).use { s -> s.readBytes() } }
    }
    override fun tanca() = z.close()
}

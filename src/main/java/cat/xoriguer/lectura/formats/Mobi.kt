package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Lector de fitxers MOBI amb compressió PalmDOC (no Huffman).
 * Llegeix la capçalera EXTH per al títol, l'autor i la portada.
 */
class Mobi(private val b: ByteArray) {

    init {
        val sig = if (b.size > 78) (0..7).map { (b[60 + it].toInt() and 0xff).toChar() }.joinToString("") else ""
        require(sig == "BOOKMOBI" || sig == "TEXtREAd") {
            "No és un fitxer MOBI"
        }
    }

    /**
     * Offsets are read only while the whole 8-byte entry fits, so a record count larger than the
     * file allows is cut short.
     */
    private val registres = (0 until readU16(20 + 56))
        .takeWhile { 20 + 56 + 2 + it * 8 + 4 <= b.size }
        .map { readU32(20 + 56 + 2 + it * 8) }

    init {
        // Every offset must lie inside the file, and record 0 must hold the 16 bytes read just
        // below.
        require(registres.isNotEmpty() && registres.all { it in 0..b.size } && registres[0] + 16 <= b.size) {
            "No és un fitxer MOBI"
        }
    }

    private val zero = registres[0]
    private val compressio = readU16(zero)
    private val nText = readU16(zero + 8)
    // ≠ 0 vol dir que el llibre té DRM.
    private val xifrat = readU16(zero + 12)
    // Hi ha capçalera MOBI just després de la capçalera PalmDOC.
    private val teMobi: Boolean = b.size >= zero + 132 &&
        String(CharArray(4) { (b[zero + 16 + it].toInt() and 0xff).toChar() }) == "MOBI"
    // Codificació del text: 1252 = ANSI (per defecte), 65001 = UTF-8.
    private val tipusText: Int = if (teMobi) readU32(zero + 28) else 1252
    private val primeraImatge: Int = if (teMobi) readU32(zero + 108) else -1
    /**
     * The trailing-entry flags are read only when the MOBI header is long enough to contain them.
     */
    private val extraFlags: Int = if (teMobi && readU32(zero + 20) >= 228 && zero + 244 <= b.size) {
        readU16(zero + 242)
    } else 0
    // Títol complet de la capçalera MOBI, si n'hi ha.
    private val titolComplet: String? = run {
        if (!teMobi) return@run null
        val off = readU32(zero + 84)
        val len = readU32(zero + 88)
        // The title range is checked against the file end before copying, so bad offsets give null
        // instead of an exception.
        if (len !in 1..1000 || off < 0 || off > b.size - zero - len) null
        else text(b.copyOfRange(zero + off, zero + off + len))
    }

    private val exth = mutableMapOf<Int, MutableList<ByteArray>>()

    init {
        if (teMobi && readU32(zero + 128) and 0x40 != 0) {
            llegeixExth(zero + 16 + readU32(zero + 20))
        }
    }

    /** Índex del registre on comença la part KF8 (EXTH 121), o -1. */
    private val kf8 = exth[121]?.firstOrNull()?.takeIf { it.size >= 4 }?.let { be32(it, 0) } ?: -1

    private fun llegeixExth(inici: Int) {
        // Keeping the start at most size minus 12 lets the tag and the count be read without going
        // past the end.
        if (inici < 0 || inici > b.size - 12) return
        if (String(CharArray(4) { (b[inici + it].toInt() and 0xff).toChar() }) != "EXTH") return
        val n = readU32(inici + 8)
        var p = inici + 12
        repeat(n) {
            if (p + 8 > b.size) return
            val tipus = readU32(p); val mida = readU32(p + 4)
            // A size below 8 would not move the pointer past its own header and would loop on the
            // same entry.
            if (mida < 8 || mida > b.size - p) return
            exth.getOrPut(tipus) { mutableListOf() }.add(b.copyOfRange(p + 8, p + mida))
            p += mida
        }
    }

    fun metadades(): Metadades {
        val titol = exth[503]?.firstOrNull()?.let(::text) ?: titolComplet
        val autor = exth[100]?.map(::text)?.joinToString(", ")?.takeIf { it.isNotBlank() }
        // EXTH 201 o 202: índex relatiu a la primera imatge.
        val portada = (exth[201] ?: exth[202])
            ?.firstOrNull()
            ?.takeIf { it.size >= 4 }
            ?.let { imatge(primeraImatge + be32(it, 0)) }
        return Metadades(titol?.trim(), autor?.trim(), null, portada)
    }

    /** Bytes del recurs `i` (0-based, índexs absoluts), o null si no és una imatge vàlida. */
    private fun imatge(i: Int): ByteArray? {
        // Image indices are absolute, so an unknown first image makes every cover lookup fail.
        if (primeraImatge < 0 || i < 0 || i >= registres.size) return null
        val ini = registres[i]
        val fi = if (i + 1 < registres.size) registres[i + 1] else b.size
        if (fi <= ini) return null
        // Resources of 8 bytes or fewer are treated as not being an image.
        return b.copyOfRange(ini, fi).takeIf { it.size > 8 }
    }

    fun contingut(): Contingut {
        // Amb DRM els registres són xifrats: es retornaria brossa, no text.
        if (xifrat != 0) error("Aquest llibre té DRM (protecció de còpia) i no es pot obrir.")
        // 17480 marks the Huffman compression type, which this reader does not decompress.
        if (compressio == 17480) error(
            "Aquest MOBI fa servir la compressió Huffman, que encara no s'admet."
        )
        // The KF8 part is used only when its record index points inside the file; otherwise
        // reading starts from record zero.
        val base = if (kf8 > 0 && kf8 < registres.size && registres[kf8] + 10 <= b.size) kf8 else 0
        // En la part KF8 el nombre de registres de text és a la seva pròpia capçalera.
        val nRec = if (base > 0) readU16(registres[base] + 8) else nText
        val sortida = ByteArrayBuilder()
        // Text records start at 1 because record 0 of each part holds the headers.
        for (i in 1..nRec) {
            if (base + i >= registres.size) break
            val ini = registres[base + i]
            // Taking the maximum with the start keeps a range with disordered offsets empty
            // instead of negative.
            var fi = maxOf(ini, if (base + i + 1 < registres.size) registres[base + i + 1] else b.size)
            // Trailing fields are removed before decompression; keeping them would add garbage at
            // the end of each record.
            fi = maxOf(ini, fi - extres(ini, fi))
            val rec = b.copyOfRange(ini, fi)
            sortida.append(if (compressio == 2) palmdoc(rec) else rec)
        }
        val html = text(sortida.toByteArray())
        // Els salts de pàgina <mbp:pagebreak/> es converteixen en paràgrafs buits.
        val h = html.replace(Regex("<mbp:pagebreak\\s*/?>", RegexOption.IGNORE_CASE), "<p></p>")
        val blocs = mutableListOf<Bloc>()
        val caps = mutableListOf<Capitol>()
        Text.deHtml(h, blocs, caps)
        return Contingut(blocs, caps)
    }

    /**
     * Mida dels bytes extra al final d'un registre de text, segons `extraFlags`:
     * un camp de mida variable per cada bit per sobre del bit 0 i, si el bit 0
     * hi és, els bytes multibyte del final.
     */
    private fun extres(ini: Int, fi: Int): Int {
        var mida = 0
        var flags = extraFlags shr 1
        while (flags != 0) {
            if (flags and 1 != 0) {
                // Mida codificada de dreta a esquerra: set bits per octet, amb
                // el bit alt indicant l'últim.
                var v = 0; var desplaca = 0; var p = fi - mida
                // The size is read backwards from the end of the trailing fields already removed,
                // so each field is measured after the ones behind it are stripped.
                while (p > ini) {
                    val c = b[--p].toInt() and 0xff
                    v = v or ((c and 0x7f) shl desplaca)
                    desplaca += 7
                    // Stopping at 28 bits keeps the shifted value inside a positive Int even when
                    // no byte carries the end bit.
                    if (c and 0x80 != 0 || desplaca >= 28) break
                }
                // A field is never allowed to claim more bytes than the record has left.
                mida += minOf(v, fi - ini - mida)
            }
            flags = flags shr 1
        }
        // The multibyte tail stores its own length minus one in the low two bits of the last byte
        // left, giving 1 to 4 bytes.
        if (extraFlags and 1 != 0 && fi - mida - 1 >= ini) mida += (b[fi - mida - 1].toInt() and 3) + 1
        return mida.coerceIn(0, fi - ini)
    }

    private fun text(x: ByteArray): String = if (tipusText == 65001) x.decodeToString()
        else StringBuilder(x.size).apply { x.forEach { append(Text.cp1252(it.toInt() and 0xff)) } }.toString()
    private fun readU16(p: Int) = ((b[p].toInt() and 0xff) shl 8) or (b[p + 1].toInt() and 0xff)
    private fun readU32(p: Int) = be32(b, p)

    companion object {
        fun be32(x: ByteArray, p: Int) = ((x[p].toInt() and 0xff) shl 24) or
            ((x[p + 1].toInt() and 0xff) shl 16) or ((x[p + 2].toInt() and 0xff) shl 8) or (x[p + 3].toInt() and 0xff)

        /** Descompressió PalmDOC (LZ77). */
        fun palmdoc(x: ByteArray): ByteArray {
            val o = ByteArrayBuilder(x.size * 2); var i = 0
            while (i < x.size) {
                val c = x[i++].toInt() and 0xff
                when {
                    c == 0 || c in 0x09..0x7f -> o.add(c)
                    c in 1..8 -> repeat(c) { if (i < x.size) o.add(x[i++].toInt() and 0xff) }
                    c in 0x80..0xbf -> {
                        if (i >= x.size) break
                        val v = (c shl 8) or (x[i++].toInt() and 0xff)
                        // Each pair packs an 11-bit back-distance and a 3-bit length plus 3:
                        // 0x8009 gives distance 1 and length 4, repeating the last byte four
                        // times.
                        val dist = (v shr 3) and 0x07ff; val len = (v and 7) + 3
                        // Copying byte by byte lets the distance be shorter than the length, so a
                        // run re-reads bytes it has just written; a distance of zero or beyond the
                        // output is skipped.
                        if (dist != 0 && dist <= o.size) repeat(len) { o.add(o.get(o.size - dist)) }
                    }
                    else -> { o.add(' '.code); o.add(c xor 0x80) }
                }
            }
            return o.toByteArray()
        }
    }
}

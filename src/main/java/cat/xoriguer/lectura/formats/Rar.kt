package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip

/**
 * Lectura de fitxers `.rar` (RAR 4 i RAR 5).
 *
 * Només es poden llegir les entrades **emmagatzemades sense comprimir** (mètode
 * STORE) i sense xifratge. Les altres es compten a [comprimits].
 *
 * [noms] es calcula un sol cop en obrir l'arxiu, i [llegeix] només copia els bytes
 * de l'entrada demanada.
 */
class Rar private constructor(
    private val archive: ByteArray,
    private val entrades: Map<String, LongRange>,
    /** Nombre d'entrades que no es poden llegir (comprimides o xifrades). */
    val comprimits: Int,
) : ArxiuZip {

    /**
     * LinkedHashMap keeps archive order; a repeated name keeps its first position but takes the
     * last entry's range.
     */
    override val noms: List<String> = entrades.keys.toList()

    override fun llegeix(nom: String): ByteArray? =
        entrades[nom]?.let { r -> archive.copyOfRange(r.first.toInt(), r.last.toInt() + 1) }

    override fun tanca() {}

    companion object {
        private val SIG4 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)
        private val SIG5 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)

        fun esRar(b: ByteArray): Boolean = comenca(b, SIG4) || comenca(b, SIG5)

        private fun comenca(b: ByteArray, s: ByteArray): Boolean =
            b.size >= s.size && s.indices.all { b[it] == s[it] }

        /** Obre un RAR des dels seus bytes o llança [IllegalStateException]. */
        fun obre(b: ByteArray): Rar = when {
            comenca(b, SIG5) -> rar5(b)
            comenca(b, SIG4) -> rar4(b)
            else -> error("No és un fitxer RAR")
        }

        private fun u16(b: ByteArray, p: Int): Int =
            (b[p].toInt() and 0xFF) or ((b[p + 1].toInt() and 0xFF) shl 8)

        private fun u32(b: ByteArray, p: Int): Long =
            u16(b, p).toLong() or (u16(b, p + 2).toLong() shl 16)

        // ---- RAR 4 -----------------------------------------------------

        private fun rar4(b: ByteArray): Rar {
            val e = LinkedHashMap<String, LongRange>()
            var comprimits = 0
            var p = SIG4.size
            while (p + 7 <= b.size) {
                val tipus = b[p + 2].toInt() and 0xFF
                val flags = u16(b, p + 3)
                val mida = u16(b, p + 5)
                // A header smaller than its own 7 fixed bytes cannot advance p and would loop
                // forever.
                if (mida < 7) break
                var dades = 0L
                if ((flags and 0x8000) != 0 && p + 11 <= b.size) dades = u32(b, p + 7)

                if (tipus == 0x74 && p + 32 <= b.size) { // cap d'entrada (116)
                    dades = u32(b, p + 7)
                    val metode = b[p + 25].toInt() and 0xFF
                    val llargNom = u16(b, p + 26)
                    var q = p + 32
                    if ((flags and 0x0100) != 0) {
                        if (q + 8 > b.size) break
                        // With flag 0x0100, the high 32 bits of the data size follow the fixed
                        // header, and the name starts 8 bytes later.
                        dades = dades or (u32(b, q) shl 32); q += 8
                    }
                    val n = b.copyOfRange(q, (q + llargNom).coerceAtMost(b.size))
                    val z = n.indexOf(0)
                    // The name is cut at the first NUL byte, and backslashes become '/' so names
                    // from both formats match.
                    val nom = (if (z >= 0) n.copyOfRange(0, z) else n).decodeToString().replace('\\', '/')
                    val ini = p.toLong() + mida
                    // An entry is a directory only when all three 0x00E0 bits are set.
                    val esCarpeta = (flags and 0x00E0) == 0x00E0
                    when {
                        esCarpeta -> {}
                        // Only method 0x30 entries without flag 0x0004 whose data fits in the
                        // buffer are readable; any other non-directory entry is counted.
                        metode == 0x30 && (flags and 0x0004) == 0 && dades in 0L..(b.size - ini) ->
                            e[nom] = ini until ini + dades
                        else -> comprimits++
                    }
                }
                if (tipus == 0x7B) break // fi d'arxiu (123)
                // Stops when the data area would run past the buffer, so the next position always
                // stays inside it.
                if (dades !in 0L..(b.size.toLong() - p - mida)) break
                p = (p.toLong() + mida + dades).toInt()
            }
            return Rar(b, e, comprimits)
        }

        // ---- RAR 5 -----------------------------------------------------

        /** Llegeix un vint i en retorna el valor i els bytes consumits. */
        private fun vint(b: ByteArray, p: Int): Pair<Long, Int> {
            var v = 0L; var i = 0
            // Reading stops after 10 bytes or at the buffer end, so truncated input returns a
            // partial value.
            while (p + i < b.size && i < 10) {
                val c = b[p + i].toInt() and 0xFF
                // Each byte adds 7 bits, low bits first; for example, bytes 0x85 0x01 give 5 | (1
                // shl 7) = 133 with 2 bytes consumed.
                v = v or ((c and 0x7F).toLong() shl (7 * i))
                i++
                if ((c and 0x80) == 0) break
            }
            return v to i
        }

        private fun rar5(b: ByteArray): Rar {
            val e = LinkedHashMap<String, LongRange>()
            var comprimits = 0
            var p = SIG5.size
            while (p + 6 < b.size) {
                var q = p + 4 // salta el CRC de 4 bytes
                val (midaCap, n1) = vint(b, q); q += n1
                val iniCap = q
                val (tipus, n2) = vint(b, q); q += n2
                val (flags, n3) = vint(b, q); q += n3
                val extra = if ((flags and 0x1L) != 0L) vint(b, q).first else 0L
                if ((flags and 0x1L) != 0L) q += vint(b, q).second // camp extra
                var dades = 0L
                if ((flags and 0x2L) != 0L) { val (d, n) = vint(b, q); dades = d; q += n }
                // A negative size means a vint overflowed its 63 bits.
                if (midaCap < 0L || midaCap > b.size || dades < 0L) break

                if (tipus == 2L) { // fitxer
                    val (fflags, a) = vint(b, q); q += a
                    q += vint(b, q).second // mida descomprimida
                    q += vint(b, q).second // atributs
                    if ((fflags and 0x2L) != 0L) q += 4 // mtime
                    if ((fflags and 0x4L) != 0L) q += 4 // crc32
                    val (comp, c1) = vint(b, q); q += c1
                    q += vint(b, q).second // host OS
                    val (llargNom, c2) = vint(b, q); q += c2
                    val iniNom = q.coerceAtMost(b.size)
                    // The name length is clamped so that copyOfRange stays inside the buffer.
                    val fiNom = iniNom + llargNom.coerceIn(0L, (b.size - iniNom).toLong()).toInt()
                    val nom = b.copyOfRange(iniNom, fiNom)
                        .decodeToString()
                    val esCarpeta = (fflags and 0x1L) != 0L
                    // The method occupies bits 7 to 9 of the compression info; for example, comp =
                    // 0x80 gives method 1, which is counted as unreadable.
                    val metode = (comp shr 7) and 7L
                    val ini = iniCap + midaCap
                    // L'àrea extra ocupa el final de la capçalera; un registre de tipus 1 vol dir
                    // que el fitxer és xifrat.
                    var r = (ini - extra).coerceIn(iniCap.toLong(), ini).toInt()
                    var xifrat = false
                    while (r < ini && r < b.size) {
                        val (midaReg, r1) = vint(b, r)
                        if (vint(b, r + r1).first == 1L) xifrat = true
                        r += r1 + midaReg.coerceIn(1L, b.size.toLong()).toInt()
                    }
                    when {
                        esCarpeta -> {}
                        xifrat -> comprimits++
                        metode == 0L && dades <= b.size - ini -> e[nom] = ini until ini + dades
                        else -> comprimits++
                    }
                } else if (tipus == 4L) {
                    // Capçalera de xifratge: es compta com una entrada no llegible.
                    comprimits++
                    break // les capçaleres que la segueixen són xifrades
                }
                if (tipus == 5L) break // fi d'arxiu
                // The data area must end inside the buffer; this check also keeps the later toInt
                // from overflowing.
                if (dades > b.size - (iniCap + midaCap)) break
                val seguent = iniCap + midaCap + dades
                // Forward progress is required: a zero or wrapped size would otherwise loop
                // forever on the same header.
                if (seguent <= p) break
                p = seguent.toInt()
            }
            return Rar(b, e, comprimits)
        }
    }
}

package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma

/**
 * Empremta curta del contingut d'un fitxer, independent del nom.
 *
 * No és criptogràfica: es calcula amb la mida (en base 36) i FNV-1a de
 * 64 bits sobre el principi i el final del fitxer.
 */
object Empremta {

    private const val TROS = 64 * 1024

    /**
     * Empremta del fitxer, o `null` si no es pot llegir. El mateix contingut
     * i la mateixa mida donen sempre la mateixa clau.
     */
    fun de(cami: String, mida: Long): String? {
        // Hashes the end first, then uses that result as the seed for the start, so the two parts
        // are not interchangeable.
        val (inici, final) = Plataforma.extrems(cami, TROS) ?: return null
        return mida.toString(36) + "-" +
            fnv(inici, fnv(final)).toULong().toString(16)
    }

    /** FNV-1a de 64 bits sobre els bytes, partint de la llavor donada. */
    fun fnv(bytes: ByteArray, llavor: Long = FNV_BASE): Long {
        var h = llavor
        for (b in bytes) {
            // Masks to 0..255 so bytes with the high bit set don't sign-extend.
            h = h xor (b.toLong() and 0xFF)
            h *= FNV_PRIMER
        }
        return h
    }

    /**
     * The standard 64-bit offset basis, written as a signed Long.
     */
    private const val FNV_BASE = -3750763034362895579L  // 14695981039346656037 amb signe
    private const val FNV_PRIMER = 1099511628211L
}

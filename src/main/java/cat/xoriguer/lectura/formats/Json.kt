/*
 * Parses JSON text into plain Kotlin values: objects become insertion-ordered maps, arrays become
 * lists, numbers become Double, and true, false and null become Kotlin literals. Lector walks the
 * text with one shared cursor `i`. valor chooses a reader from the current character, and each
 * reader leaves `i` just past what it consumed. The extension functions at the end read typed
 * fields from these maps.
 */
package cat.xoriguer.lectura.formats

/** Parser JSON mínim (sense dependències). */
object Json {
    fun llegeix(s: String): Any? = Lector(s).let { it.valor().also { _ -> it.espais() } }

    private class Lector(val s: String) {
        var i = 0
        fun espais() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun valor(): Any? {
            espais()
            check(i < s.length) { "JSON incomplet" }
            return when (s[i]) {
                '{' -> objecte()
                '[' -> llista()
                '"' -> cadena()
                't' -> { i += 4; true }      // true
                'f' -> { i += 5; false }     // false
                'n' -> { i += 4; null }      // null
                else -> numero()
            }
        }
        fun objecte(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++; espais()
            if (s[i] == '}') { i++; return m }
            // Each pass reads a key, steps over the colon and reads a value. The separator after
            // the value is consumed by the loop test: a comma continues, and '}' ends the object.
            do { espais(); val k = cadena(); espais(); i++ /* : */; m[k] = valor(); espais() }
            while (s[i++] != '}')
            return m
        }
        fun llista(): List<Any?> {
            val l = ArrayList<Any?>(); i++; espais()
            if (s[i] == ']') { i++; return l }
            do { l.add(valor()); espais() } while (s[i++] != ']')
            return l
        }
        fun cadena(): String {
            val b = StringBuilder(); i++
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return b.toString()
                if (c != '\\') { b.append(c); continue }
                when (val e = s[i++]) {
                    'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                    'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> b.append(e) // \" \\ \/
                }
            }
            error("Cadena JSON sense acabar")
        }
        fun numero(): Double {
            val ini = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(ini, i).toDouble()
        }
    }
}

// Accés còmode al JSON ja parsejat.
fun Any?.obj(k: String): Map<String, Any?>? = (this as? Map<*, *>)?.get(k) as? Map<String, Any?>
/**
 * Returns an empty list when the receiver isn't a map or the key doesn't hold a list.
 */
fun Any?.llista(k: String): List<Any?> = ((this as? Map<*, *>)?.get(k) as? List<Any?>) ?: emptyList()
fun Any?.text(k: String): String? = (this as? Map<*, *>)?.get(k) as? String

@file:JvmName("JsonKt")

package cat.xoriguer.lectura.formats

// Accés còmode al JSON ja parsejat.
fun Any?.obj(k: String): Map<String, Any?>? = (this as? Map<*, *>)?.get(k) as? Map<String, Any?>
/**
 * A missing key or a non-list value both give an empty list, never null.
 */
fun Any?.llista(k: String): List<Any?> = ((this as? Map<*, *>)?.get(k) as? List<Any?>) ?: emptyList()
fun Any?.text(k: String): String? = (this as? Map<*, *>)?.get(k) as? String

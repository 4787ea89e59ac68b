/*
 * Groups four strings describing a newer version into one value with structural equality.
 */
package cat.xoriguer.lectura.dades

data class VersioNova(val versio: String, val notes: String, val baixada: String, val pagina: String)

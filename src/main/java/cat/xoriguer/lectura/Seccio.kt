/*
 * Lists the app's six sections as a fixed set of enum constants.
 */
package cat.xoriguer.lectura

enum class Seccio { BIBLIOTECA, CITES, GRATUITS, DICCIONARI, DUPLICATS, ESTADISTIQUES }

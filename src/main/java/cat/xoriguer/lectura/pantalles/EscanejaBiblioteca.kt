/*
 * Suspending wrapper that only calls escaneja on the given Biblioteca.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca

suspend fun escanejaBiblioteca(bib: Biblioteca) {
    bib.escaneja()
}

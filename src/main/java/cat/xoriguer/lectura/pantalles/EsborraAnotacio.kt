/*
 * Click handler that deletes its annotation from the Anotacions collection by calling esborra each
 * time it runs.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

class EsborraAnotacio(
    private val anotacions: Anotacions,
    private val a: Anotacio,
) : Function0<Unit> {
    override fun invoke() {
        anotacions.esborra(a)
    }
}

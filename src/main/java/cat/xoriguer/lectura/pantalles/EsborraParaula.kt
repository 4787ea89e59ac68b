package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.dades.Paraula

private class EsborraParaula(private val dic: Diccionari, private val p: Paraula) : () -> Unit {
    override fun invoke() {
        // Removes only the word captured when this object was created.
        dic.esborra(p)
    }
}

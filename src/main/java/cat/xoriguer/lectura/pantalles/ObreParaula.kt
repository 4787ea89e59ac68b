package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Paraula

private class ObreParaula(private val obert: MutableState<Paraula?>, private val p: Paraula) : () -> Unit {
    override fun invoke() {
        // Each call sets the open word to p, replacing any word already open.
        obert.value = p
    }
}

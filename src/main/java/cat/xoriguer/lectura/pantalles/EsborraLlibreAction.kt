package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Llibre

private class EsborraLlibreAction(
    private val l: Llibre,
    private val esborraDelegate: MutableState<Llibre?>,
) : () -> Unit {
    /**
     * Only records the book in the state; deleting depends on whoever observes it.
     */
    override fun invoke() {
        esborraDelegate.value = l
    }
}

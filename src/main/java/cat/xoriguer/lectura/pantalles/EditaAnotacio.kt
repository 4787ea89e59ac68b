/*
 * Click handler that stores its annotation in the shared editant state, so composables that read
 * that state recompose.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Anotacio

class EditaAnotacio(
    private val a: Anotacio,
    private val editant: MutableState<Anotacio?>,
) : Function0<Unit> {
    override fun invoke() {
        editant.value = a
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cat.xoriguer.lectura.dades.Anotacio

import kotlin.jvm.functions.Function4

class CitesItems2(
    private val items: List<Anotacio>,
    private val obre: (Anotacio) -> Unit,
    private val editant: MutableState<Anotacio?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(thisItems: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // index must be within items; the list is read as given, with no bounds check.
        val a = items[index]
        // Keyed on the item, so the same edit callback is reused until the item at this position
        // changes.
        val edit =
            remember(a) {
                { editant.value = a }
            }
        // Passes false here; CitesItems is otherwise the same but passes true.
        Fila(a, false, obre, edit)
    }
}

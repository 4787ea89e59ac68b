/*
 * Adapts toca into a one-argument Float callback by holding every other argument toca takes.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * It holds references to the state objects, so each call sees their current values.
 */
private class LectorTocaA(
    private val perPagines: Boolean,
    private val ultimaActivitat: MutableLongState,
    private val ajustos: MutableState<Ajustos>,
    private val controls: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val nav: Navegacio,
) : (Float) -> Unit {
    /**
     * Each call forwards the held arguments plus the Float x, in toca's order.
     */
    override fun invoke(x: Float) = toca(perPagines, ultimaActivitat, ajustos, controls, scope, nav, x)
}

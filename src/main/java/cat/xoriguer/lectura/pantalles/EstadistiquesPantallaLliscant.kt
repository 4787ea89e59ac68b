package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/**
 * The receiver scope is unused; the slider value is set once, with no animation, from the integer
 * target.
 */
internal suspend fun CoroutineScope.estadistiquesPantallaLliscant(
    obj: Int,
    lliscant: MutableFloatState
) {
    lliscant.floatValue = obj.toFloat()
}

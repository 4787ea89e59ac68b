/*
 * Writes the pair to the position state, mapping a negative second to -second-1.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

internal suspend fun mostraPosicio(posicio: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    // For example, -3 gives 2, and any non-negative second gives 0.
    posicio.value = pair.first to if (pair.second < 0) -pair.second - 1 else 0
}

/*
 * Adds the x0Delegate offset to a local x and passes the result to toca as a fraction of
 * ampleTotal.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

internal class TextLlibreSeekListener(
    private val toca: (Float) -> Unit,
    private val ampleTotal: Float,
    private val x0Delegate: MutableState<Float>
) : (Float) -> Unit {

    override operator fun invoke(x: Float) {
        // Example: x0 110, x 90, ampleTotal 400 give 0.5; ampleTotal 0 yields infinity or NaN.
        toca((x0Delegate.value + x) / ampleTotal)
    }
}

/*
 * Positioning callback that records the node's root x position, measured from the value held in
 * xArrelDelegate, into x0Delegate.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class TextLlibrePositionListener(
    private val xArrelDelegate: MutableState<Float>,
    private val x0Delegate: MutableState<Float>
) : (LayoutCoordinates) -> Unit {

    override operator fun invoke(it: LayoutCoordinates) {
        // Example: root x 150 and xArrelDelegate 40 give x0 110; xArrelDelegate is read at call
        // time, so it must already hold its value.
        x0Delegate.value = it.positionInRoot().x - xArrelDelegate.value
    }
}

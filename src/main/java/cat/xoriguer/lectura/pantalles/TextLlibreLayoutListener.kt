/*
 * Layout callback that stores each TextLayoutResult it receives in layoutDelegate, replacing the
 * previous one, so readers see the latest.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextLlibreLayoutListener(
    private val layoutDelegate: MutableState<TextLayoutResult?>
) : (TextLayoutResult) -> Unit {

    override operator fun invoke(it: TextLayoutResult) {
        layoutDelegate.value = it
    }
}

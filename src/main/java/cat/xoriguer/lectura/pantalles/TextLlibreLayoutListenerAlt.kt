/*
 * Same behaviour as TextLlibreLayoutListener: each received TextLayoutResult overwrites
 * layoutDelegate's value, with nothing else done.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextLlibreLayoutListenerAlt(
    private val layoutDelegate: MutableState<TextLayoutResult?>
) : (TextLayoutResult) -> Unit {

    override operator fun invoke(it: TextLayoutResult) {
        layoutDelegate.value = it
    }
}

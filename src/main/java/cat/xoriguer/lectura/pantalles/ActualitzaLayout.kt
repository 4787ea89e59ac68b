package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

// Desa el layout del text cada cop que es torna a calcular.
private class ActualitzaLayout(private val layoutState: MutableState<TextLayoutResult?>) : (TextLayoutResult) -> Unit {
    /**
     * Hands each new layout to guardaLayout, so the stored state always holds the most recent
     * result.
     */
    override fun invoke(it: TextLayoutResult) = guardaLayout(layoutState, it)
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import cat.xoriguer.lectura.dades.Anotacio

/**
 * Draw-behind callback that paints the annotations from the latest stored text layout in the
 * colours of the current theme.
 */
private class PintaFons(
    private val meves: List<Anotacio>,
    private val ajustos: Ajustos,
    private val layoutState: MutableState<TextLayoutResult?>,
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        pintaCites(drawBehind, llegeixLayout(layoutState), meves, ajustos.tema)
    }
}

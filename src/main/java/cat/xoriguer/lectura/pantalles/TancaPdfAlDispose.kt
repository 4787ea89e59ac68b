/*
 * Closes the PDF document on dispose, but only when the state is Estat.Pdf.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult

private class TancaPdfAlDispose(private val obert: Estat) : DisposableEffectResult {
    /**
     * Other states and a null doc skip the close.
     */
    override fun dispose() { (obert as? Estat.Pdf)?.doc?.tanca() }
}

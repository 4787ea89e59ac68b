/*
 * Calls atura on the LectorVeu when the enclosing disposable effect is disposed.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult
import cat.xoriguer.lectura.dades.LectorVeu

private class AturaVeuAlDispose(private val veu: LectorVeu?) : DisposableEffectResult {
    /**
     * A null reader makes disposal do nothing.
     */
    override fun dispose() { veu?.atura() }
}

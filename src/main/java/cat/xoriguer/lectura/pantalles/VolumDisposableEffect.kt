/*
 * Disposal result that sets ControlTecles.volum back to null when the effect is disposed, for
 * example when its composable leaves the composition.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult
import cat.xoriguer.lectura.dades.ControlTecles

class VolumDisposableEffect() : DisposableEffectResult {
    override fun dispose() {
        ControlTecles.volum = null
    }
}

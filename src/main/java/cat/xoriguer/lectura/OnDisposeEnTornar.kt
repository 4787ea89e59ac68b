package cat.xoriguer.lectura

import androidx.compose.runtime.DisposableEffectResult

// Neteja l'acció de «tornar» en desfer l'efecte, perquè no quedi penjada.
internal val enDisposeTornar: DisposableEffectResult = object : DisposableEffectResult {
    // Clearing on dispose stops a back press from calling a reader that is gone.
    override fun dispose() { EnTornar.accio = null }
}

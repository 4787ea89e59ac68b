package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult

/** En desmuntar-se, avisa que ja no hi ha navegació. */
class DesmontaNavText(
    private val nav: (NavPagines?) -> Unit
): DisposableEffectResult {
    /**
     * Same contract as DesmontaNav: null means there is no active navigation.
     */
    override fun dispose() = nav(null)
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult

/** En desmuntar-se, avisa que ja no hi ha navegació. */
class DesmontaNav(
    private val nav: (NavPagines?) -> Unit
): DisposableEffectResult {
    /**
     * Passing null clears the navigation so the view no longer holds one from a page that has
     * left.
     */
    override fun dispose() = nav(null)
}

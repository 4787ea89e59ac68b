package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Sincronitzacio

private class SincronitzacioCarpeta(
    private val carpetaDelegate: MutableState<String?>,
    private val resultatDelegate: MutableState<String?>,
) {
    suspend fun run() {
        // A cancelled picker returns null and leaves every value untouched.
        val c = Plataforma.triaCarpeta() ?: return
        Sincronitzacio.carpeta = c
        carpetaDelegate.value = c
        // Clears the previous result so it is not shown against the new folder.
        resultatDelegate.value = null
    }
}

package cat.xoriguer.lectura

import androidx.compose.ui.graphics.ImageBitmap

// Pàgines d'un PDF obert, amb amplada de sortida específica.
interface DocumentPdf {
    val pagines: Int

    // Renderitza la pàgina `index` (base 0) a un mapa de bits d'amplada `ample`.
    suspend fun pagina(index: Int, ample: Int): ImageBitmap?

    /**
     * After tanca, pages should no longer be requested.
     */
    fun tanca()
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

import cat.xoriguer.lectura.DocumentPdf

/** Rasteritza una pàgina PDF a l'amplada donada. */
class CarregaImatge(
    private val doc: DocumentPdf,
    private val numPagina: Int,
    private val ample: Int,
) {
    suspend fun ProduceStateScope<ImageBitmap?>.carrega() {
        // Renders at the width passed in, so a different width needs a new instance and a fresh
        // render.
        value = doc.pagina(numPagina, ample)
    }
}

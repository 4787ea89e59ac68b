/*
 * Suspending producer that fills a ProduceStateScope with doc.pagina(index, ample), the same call
 * PanellMiniaturesImgLoader makes with a fixed 220.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import cat.xoriguer.lectura.DocumentPdf

internal class PdfLlibreImgLoader(
    private val doc: DocumentPdf,
    private val index: Int,
    private val ample: Int
) : suspend (ProduceStateScope<ImageBitmap?>) -> Unit {

    override suspend operator fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = doc.pagina(index, ample)
    }
}

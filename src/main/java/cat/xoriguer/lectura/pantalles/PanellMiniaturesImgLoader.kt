/*
 * Suspending producer that sets the scope's value to doc.pagina(index, 220), so the state keeps
 * its earlier value until that call returns.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import cat.xoriguer.lectura.DocumentPdf

internal class PanellMiniaturesImgLoader(
    private val doc: DocumentPdf,
    private val index: Int
) : suspend (ProduceStateScope<ImageBitmap?>) -> Unit {

    override suspend operator fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = doc.pagina(index, 220)
    }
}

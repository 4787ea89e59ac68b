/*
 * Wraps an Apache PDFBox document so its pages can be rendered as Compose bitmaps on the IO
 * dispatcher. A mutex lets only one render run at a time over the shared document and renderer,
 * and tanca closes the document.
 */
package cat.xoriguer.lectura

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Adaptador d'un document PDF d'Apache PDFBox al contracte [DocumentPdf].
 */
internal class PdfBox(private val doc: PDDocument) : DocumentPdf {

    private val pintor = PDFRenderer(doc)
    private val mutex = Mutex()

    override val pagines: Int = doc.numberOfPages

    override suspend fun pagina(index: Int, ample: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A bad index or any rendering error returns null instead of throwing.
                runCatching {
                    val w = doc.getPage(index).mediaBox.width
                    // The scale is the requested width divided by the page width in points; for
                    // example, ample 1200 on a 600-point page renders at scale 2.
                    pintor.renderImage(index, ample / w, ImageType.RGB).toComposeImageBitmap()
                }.getOrNull()
            }
        }

    override fun tanca() {
        doc.close()
    }
}

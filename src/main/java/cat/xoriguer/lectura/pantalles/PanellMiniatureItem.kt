/*
 * Draws one grid cell for a PDF page: a fixed-ratio box that loads the page image in the
 * background, with the page number below it. The cell whose index equals `actual` gets an orange
 * border and an orange number. The other cells get a zero-width border and a muted number.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.tema.Xoriguer

// One page thumbnail; clicking it jumps to that page and closes the panel.
@Composable
internal fun LazyGridItemScope.PanellMiniatureItem(
    ves: (Int) -> Unit,
    tanca: () -> Unit,
    doc: DocumentPdf,
    actual: Int,
    i: Int
) {
    Column(
        modifier = Modifier.clickable {
            // `i` is the zero-based page index, the same value passed to `doc.pagina`.
            ves(i)
            tanca()
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The state starts as null and reloads only when `i` changes. `doc` is not a key, so
        // swapping documents at the same index keeps the old image.
        val img by produceState<ImageBitmap?>(null, i) {
            value = doc.pagina(i, 220)
        }
        // A local copy lets the null check below smart-cast the delegated state to `ImageBitmap`.
        val bitmap = img
        // Width divided by height is 0.707, so a 100dp-wide cell is about 141dp tall. The
        // background shows until the image arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.707f)
                .background(Xoriguer.ui2, RoundedCornerShape(4.dp))
                .border(
                    width = if (i == actual) 2.dp else 0.dp,
                    color = if (i == actual) Xoriguer.taronja else Xoriguer.ui2,
                    shape = RoundedCornerShape(4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // While loading is unfinished, the box shows only its placeholder background.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        // The label is one-based: index 0 shows "1".
        Text(
            text = (i + 1).toString(),
            color = if (i == actual) Xoriguer.taronja else Xoriguer.mut,
            fontSize = 12.sp
        )
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.tema.TemaLectura

/** Llista de les pàgines d'un PDF, renderitzades com a imatges a l'amplada disponible. */
@Composable
internal fun BoxWithConstraintsScope.pdfLlibreContent(
    toca: (Float) -> Unit,
    llista: LazyListState,
    doc: DocumentPdf,
    tema: TemaLectura,
) {
    // Amplada de renderitzat en píxels, limitada a 2400.
    val ample = with(androidx.compose.ui.platform.LocalDensity.current) { maxWidth.roundToPx() }
        .coerceAtMost(2400)
    // run only scopes ambTocs. The render width is capped at 2400 px, so on a wider screen pages
    // render at 2400 and FillWidth scales them up. Taps are reported as a fraction of the width: x
    // = 540 on a 1080 px wide box gives 0.5. coerceAtLeast(1) keeps a zero-width layout from
    // dividing by zero.
    run {
        // The tap modifier wraps the whole list, so a tap on any page reaches toca.
        val ambTocs = Modifier.fillMaxSize().tocs(
            { x ->
                // Posició del toc relativa a l'amplada (mínim 1 per no dividir per zero).
                toca(x / constraints.maxWidth.coerceAtLeast(1))
            },
        )

        // Lazy, so only pages near the viewport are composed and rendered.
        androidx.compose.foundation.lazy.LazyColumn(
                modifier = ambTocs,
                state = llista,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Rendering is keyed on page index and width, so a width change re-renders the
                // page. The state starts null, so the placeholder shows until the page is rendered.
                items(doc.pagines) { index ->
                val im = androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(
                            null, index, ample,
                        ) { value = doc.pagina(index, ample) }.value
                    // A null image gets a numbered placeholder at a fixed 0.707 width-to-height
                    // ratio, which gives the row a height before the bitmap exists.
                    if (im != null) {
                        // Ratio comes from the bitmap, so the page keeps its proportions at full
                        // width; for example, 1200×1697 px gives about 0.707.
                        androidx.compose.foundation.Image(
                            im,
                            contentDescription = "Pàgina ${index + 1}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(im.width / im.height.toFloat()),
                            contentScale = androidx.compose.ui.layout.ContentScale.FillWidth,
                        )
                    } else Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.707f)
                            .background(tema.suau.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center,
                    ) { Text((index + 1).toString(), color = tema.suau) }
                }
            }
        }
    }

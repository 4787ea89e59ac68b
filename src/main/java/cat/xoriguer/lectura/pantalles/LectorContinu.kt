/*
 * Lays out a book reader either as reflowable text or as PDF pages, each filling the screen and
 * passing its list state and tap callback to a content function; the text variant first derives a
 * font family, a width cap and its left edge in root coordinates.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.tema.TemaLectura

@Composable
internal fun TextLlibre(
    c: Contingut, llista: androidx.compose.foundation.lazy.LazyListState, a: Ajustos,
    cites: Map<Int, List<Anotacio>>,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    toca: (Float) -> Unit,
) {
    // Keyed on a.font, so the family is rebuilt only when the font setting changes.
    val familia = remember(a.font) { familiaDe(a.font) }
    // The width cap grows with text size plus a margin on each side; for example, mida 16 and
    // marge 20 give 704 + 40 = 744 dp.
    val maxAmple = (a.mida * 44).dp + (a.marge * 2).dp
    val xArrel = remember { mutableStateOf(0f) }        // esquerra del full, per mapar l'x del tacte
    // xArrel stays 0 until the first layout, then updates on every reposition, so tap x mapping
    // follows the box when it moves.
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { xArrel.value = it.positionInRoot().x }) {
        textLlibreContent(toca, llista, c, cites, a, maxAmple, llegint, mantePremut, familia, xArrel)
    }
}

@Composable
internal fun PdfLlibre(
    doc: DocumentPdf,
    llista: androidx.compose.foundation.lazy.LazyListState,
    tema: TemaLectura,
    toca: (Float) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        pdfLlibreContent(toca, llista, doc, tema)
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer

@Composable
private fun TextLlibre(
    c: Contingut, llista: androidx.compose.foundation.lazy.LazyListState, a: Ajustos,
    cites: Map<Int, List<Anotacio>>,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    toca: (Float) -> Unit,
) {
    // Rebuilt only when the chosen font changes, not on every recomposition.
    val familia = remember(a.font) { familiaDe(a.font) }
    // The width cap grows with text size plus both margins, e.g. mida 18 and marge 16 give 18·44 +
    // 32 = 824 dp.
    val maxAmple = (a.mida * 44).dp + (a.marge * 2).dp
    val xArrel = remember { mutableStateOf(0f) }        // esquerra del full, per mapar l'x del tacte
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { xArrel.value = it.positionInRoot().x }) {
        Box(Modifier.fillMaxSize().widthIn(max = maxAmple).align(Alignment.TopCenter)) {
            TextScroll(c, llista, a, familia, toca, cites, llegint, mantePremut)
        }
    }
}

@Composable
private fun PdfLlibre(
    doc: DocumentPdf,
    llista: androidx.compose.foundation.lazy.LazyListState,
    tema: TemaLectura,
    toca: (Float) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().widthIn(max = maxWidth).align(Alignment.TopCenter)) {
            // Pages are laid out at the capped column width, converted to pixels for PdfScroll.
            val ample = with(LocalDensity.current) { maxWidth.roundToPx() }
            // Keyed on the paragraph count, so the tap loop restarts with a fresh scope when the
            // loaded document changes.
            Box(Modifier.pointerInput(doc.paragrafs.size) {
                awaitPointerEventScope {
                    while (true) {
                        // The Final pass sees each event after the scrolling list has handled it,
                        // so listening here does not take drags away from the list.
                        val e = awaitPointerEvent(PointerEventPass.Final)
                        // Only the first pointer is checked; the x passed on is in pixels relative
                        // to this box.
                        if (e.changes[0].changedToUp()) toca(e.changes[0].position.x)   // x en píxels
                    }
                }
            }) {
                PdfScroll(doc, llista, ample, tema)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanellMiniatures(doc: DocumentPdf, actual: Int, ves: (Int) -> Unit, tanca: () -> Unit) {
    val tc = Xoriguer
    ModalBottomSheet(onDismissRequest = tanca, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tc.ui) {
        Column {
            Text("Pàgines", Modifier.padding(start = 18.dp, bottom = 8.dp),
                fontFamily = InterNeu, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = tc.text)
            // Fits as many columns of at least 100 dp as the sheet width allows.
            LazyVerticalGrid(GridCells.Adaptive(100.dp), Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(doc.nPagines) { i ->
                    val miniatura = remember(i) {
                        // Pages without an entry in mapa get no image, and the cell keeps only its
                        // placeholder background.
                        mutableStateOf(doc.mapa[i]?.let { Carat.miniatura(doc.fitxer, it.passos[0].pagina) })
                    }
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(tc.text.copy(alpha = .07f))
                        .clickable { ves(i); tanca() }.padding(bottom = 5.dp)) {
                        Box(Modifier.fillMaxWidth().aspectRatio(0.7f).background(tc.text.copy(alpha = .15f))) {
                            miniatura.value?.let {
                                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                        // Page indices are 0-based; the label shows them from 1.
                        Text("${i + 1}", Modifier.fillMaxWidth().padding(top = 3.dp), textAlign = TextAlign.Center,
                            fontFamily = InterNeu, fontSize = 11.sp, color = tc.text.copy(alpha = .55f))
                    }
                }
            }
        }
    }
}

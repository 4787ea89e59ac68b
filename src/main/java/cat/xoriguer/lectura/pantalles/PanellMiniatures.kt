/*
 * Shows the pages of a DocumentPdf in a modal bottom sheet, under a "Pàgines" title, as a
 * scrollable adaptive grid that opens near the page index actual. Each cell is built by
 * PanellMiniatureItem, which gets the jump callback ves, the close callback tanca and actual.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.tema.Xoriguer

// Panell de selecció visual de pàgines
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PanellMiniatures(
    doc: DocumentPdf,
    actual: Int,
    ves: (Int) -> Unit,
    tanca: () -> Unit,
) {
    // Dismissing the sheet only runs tanca, so no page change happens.
    ModalBottomSheet(
        onDismissRequest = tanca,
    ) {
        Text(
            "Pàgines",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = Xoriguer.taronja,
            fontWeight = FontWeight.Bold,
        )
        // La graella comença unes quantes pàgines abans de l'actual
        val estatGrid = rememberLazyGridState((actual - 3).coerceAtLeast(0))
        // The first visible item is actual minus 3, floored at 0: actual 10 starts at item 7, and
        // actual 1 starts at item 0. Columns are at least 96 dp wide, and the height cap makes
        // long documents scroll inside the sheet.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp),
            state = estatGrid,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One cell per entry of doc.pagines; its i goes to the cell together with actual.
            items(doc.pagines) { i ->
                PanellMiniatureItem(
                    ves = ves,
                    tanca = tanca,
                    doc = doc,
                    actual = actual,
                    i = i,
                )
            }
        }
    }
}

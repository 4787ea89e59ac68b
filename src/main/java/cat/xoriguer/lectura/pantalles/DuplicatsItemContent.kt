package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

// One group of duplicate books: the shared title, then each copy with its path, details and open/delete buttons.
@Composable
fun LazyItemScope.DuplicatsItemContent(
    g: List<Llibre>,
    obre: (Llibre) -> Unit,
    bib: Biblioteca,
    esborra: MutableState<Llibre?>
) {
    Column(
        Modifier.fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // g.first() throws NoSuchElementException on an empty list, so every group passed in must
        // hold at least one book; the title comes from the first copy only.
        Text(g.first().titol, color = Xoriguer.crema, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
        g.forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the text take the leftover width so the two buttons always stay
                // visible.
                Column(Modifier.weight(1f)) {
                    Text(l.cami, color = Xoriguer.txt, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Progress is looked up by path, so only the copy actually read shows a
                    // percentage; a percent of 0.426 shows as "llegit 42 %" because toInt
                    // truncates. No entry gives an empty suffix.
                    val prog = bib.progres[l.cami]?.let { " · llegit ${(it.percent * 100).toInt()} %" } ?: ""
                    Text(l.format.etiqueta + " · " + mida(l.mida) + prog, color = Xoriguer.mut, fontSize = 11.sp)
                }
                IconButton({ obre(l) }) { Icon(IcObre, "Obre", tint = Xoriguer.elg) }
                // Deleting only records the book in shared state; the caller decides what happens
                // next, so nothing is removed from this row directly.
                IconButton({ esborra.value = l }) { Icon(IcEsborra, "Esborra", tint = Xoriguer.nebula) }
            }
        }
    }
}

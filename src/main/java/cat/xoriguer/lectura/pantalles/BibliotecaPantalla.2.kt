package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

@Composable
private fun Xip(text: String, actiu: Boolean, onClick: () -> Unit) {
    // Border is removed, so only the container colour marks selection: orange when active, with
    // the label taking the background colour.
    FilterChip(selected = actiu, onClick = onClick,
        label = { Text(text, style = MaterialTheme.typography.labelMedium) }, shape = RoundedCornerShape(16.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Xoriguer.ui, selectedContainerColor = Xoriguer.taronja,
            labelColor = Xoriguer.txt, selectedLabelColor = Xoriguer.fons),
        border = null)
}

/**
 * Callers pass the title in normal case; it is uppercased here for display.
 */
@Composable
internal fun Seccio(t: String) = Text(t.uppercase(), color = Xoriguer.taronja, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 4.dp))

/**
 * A tap opens the book; a long press hands it to premut.
 */
@Composable
private fun Continua(llibres: List<Llibre>, bib: Biblioteca, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    Column {
        Seccio("Continua llegint")
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by path keeps each cover's state with its book when the list reorders. Paths
            // must be unique in the list, because LazyRow rejects duplicate keys.
            items(llibres, key = { it.path }) { l ->
                TargetaPortada(l, onClick = { obre(l) }, onLongClick = { premut(l) })
            }
        }
    }
}

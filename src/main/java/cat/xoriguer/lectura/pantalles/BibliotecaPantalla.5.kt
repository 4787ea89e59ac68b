package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

// A single row of a book list, showing the book's format label, title,
// optional author and optional progress percentage.
// Tapping the row calls obre, while a long press calls premut.
@Composable
private fun FilaBreu(l: Llibre, percent: Float?, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    // clip comes before combinedClickable so the press ripple keeps the rounded corners. Padding
    // comes after it, so the padded area also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .combinedClickable(onClick = { obre(l) }, onLongClick = { premut(l) })
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(l.format.etiqueta, Modifier.width(48.dp), Xoriguer.taronja, 10.sp, fontWeight = FontWeight.Bold)
        // The title takes whatever width is left after the 48dp label and the author, which is
        // capped at 160dp.
        Text(
            l.titol, Modifier.weight(1f), Xoriguer.txt, 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        l.autor?.let {
            Text(
                it, Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 160.dp), Xoriguer.mut, 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // percent is read as a fraction and truncated, not rounded, so 0.678 shows as "67 %". Null
        // draws nothing.
        percent?.let {
            Text(
                "${(it * 100).toInt()} %", Modifier.padding(start = 8.dp),
                Xoriguer.mut, 11.sp
            )
        }
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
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

// One library row: cover, title, details, progress bar and actions button.
@Composable
private fun FilaLlibre(
    l: Llibre,
    percent: Float?,
    obre: (Llibre) -> Unit,
    premut: (Llibre) -> Unit,
) {
    // Clip comes before background and click so the fill and ripple keep the rounded corners;
    // padding comes last so the whole row stays clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Xoriguer.ui)
            .combinedClickable(onLongClick = { premut(l) }, onClick = { obre(l) })
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Portada(l, Modifier.width(54.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(l.titol, color = Xoriguer.txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Null author or series is dropped, and the file name is used only when the joined
            // text is empty, e.g. both null.
            val sub = listOfNotNull(l.autor, l.serie).joinToString(" · ").ifEmpty { l.nomFitxer }
            Text(sub, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The percent is treated as a fraction and truncated, so 0.457 shows "45 %"; with null
            // progress the segment is left out.
            val info = "${l.format.etiqueta} · ${mida(l.mida)}" +
                (percent?.let { " · ${(it * 100).toInt()} %" } ?: "")
            Text(info, color = Xoriguer.mut, fontSize = 11.sp)
            // Barra de progrés de lectura.
            BarraProgres(percent)
        }
        // Opens the same actions as a long press.
        IconButton(onClick = { premut(l) }) {
            Text("⋮", color = Xoriguer.mut, fontSize = 18.sp)
        }
    }
}

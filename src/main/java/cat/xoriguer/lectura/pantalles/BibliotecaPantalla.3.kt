package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

// One book tile of the library screen: cover, progress bar, title and author.
// A tap opens the book, a long press hands it to the context menu.
@Composable
private fun CasellaLlibre(l: Llibre, percent: Float?, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    // The click handling sits on the whole column, so the cover, progress bar and text all respond
    // to a tap or long press.
    Column(
        modifier = Modifier.combinedClickable(onLongClick = {
            premut(l)
        }, onClick = {
            obre(l)
        }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Portada(l, Modifier.fillMaxWidth())
        BarraProgres(percent)

        // Long titles stop at two lines with an ellipsis; the author below is held to one line.
        Text(
            text = l.titol, color = Xoriguer.txt_0d7_KjU, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2,

            )
        // Without an author no second line is drawn at all, so such tiles end right after the
        // title instead of keeping an empty row.
        l.autor?.let {
            Text(
                text = it, color = Xoriguer.mut_0d7_KjU, fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}

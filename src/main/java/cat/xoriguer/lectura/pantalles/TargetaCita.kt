package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer

/** Targeta d'una anotació: barra del seu color, text citat, nota, llibre i data; les accions a sota. */
@Composable
fun TargetaCita(a: Anotacio, mostraLlibre: Boolean, onClick: () -> Unit, accions: @Composable ColumnScope.() -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded corners. IntrinsicSize.Min sizes the row to its content.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(Xoriguer.ui2).clickable(onClick = onClick).height(IntrinsicSize.Min),
    ) {
        // fillMaxHeight here relies on the row's intrinsic height, so the colour bar matches the
        // height of the text column.
        Box(Modifier.width(5.dp).fillMaxHeight().background(a.color.color))
        Column(Modifier.weight(1f).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Bookmarks show an icon and plain text. Every other type is shown in guillemets in a
            // serif face.
            if (a.tipus == TipusAnotacio.MARCADOR) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Bookmark, null, Modifier.size(16.dp), tint = a.color.color)
                Text(" " + a.text, color = Xoriguer.txt, fontSize = 14.sp)
            } else Text("«" + a.text + "»", color = Xoriguer.txt, fontFamily = FontFamily.Serif, fontSize = 15.sp)
            // The note is drawn only when teNota is true.
            if (a.teNota) Text(a.nota, color = Xoriguer.crema, fontStyle = FontStyle.Italic, fontSize = 13.sp)
            // Parts are joined with " — ". With mostraLlibre and both title and author, the footer
            // reads "Títol · Autor — date". Without mostraLlibre, it shows only the date.
            val peu = listOfNotNull(
                if (mostraLlibre) listOfNotNull(a.titolLlibre, a.autor).joinToString(" · ") else null,
                a.dataCurta(),
            ).joinToString(" — ")
            Text(peu, color = Xoriguer.mut, fontSize = 11.sp)
            accions()
        }
    }
}

/** Edició de la nota i el color d'una anotació; també la pot esborrar. */
@Composable
fun DialegEditaCita(a: Anotacio, onDesar: (Anotacio) -> Unit, onEsborrar: () -> Unit, onTancar: () -> Unit) {
    // Drafts are keyed on the annotation, so passing a different one resets them. Typing survives
    // recomposition.
    var nota by remember(a) { mutableStateOf(a.nota) }
    var color by remember(a) { mutableStateOf(a.color) }
    AlertDialog(
        onDismissRequest = onTancar,
        containerColor = Xoriguer.ui,
        title = { Text(if (a.tipus == TipusAnotacio.MARCADOR) "Marcador" else "Cita", color = Xoriguer.crema) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(a.text, color = Xoriguer.txt, fontFamily = FontFamily.Serif, maxLines = 6)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // One swatch per ColorCita entry. Only the draft's colour gets the 3dp border.
                    ColorCita.entries.forEach { c ->
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(c.color)
                                .border(if (c == color) 3.dp else 0.dp, Xoriguer.crema, CircleShape)
                                .clickable { color = c },
                        )
                    }
                }
                // Edits change only the draft. Nothing reaches onDesar until the user taps Desa.
                OutlinedTextField(nota, { nota = it }, Modifier.fillMaxWidth(), label = { Text("Nota") })
            }
        },
        confirmButton = { TextButton(onClick = { onDesar(a.copy(nota = nota, color = color)) }) { Text("Desa") } },
        dismissButton = {
            Row {
                TextButton(onClick = onEsborrar) { Text("Esborra", color = Xoriguer.mut) }
                // Cancel discards the draft nota and colour.
                TextButton(onClick = onTancar) { Text("Cancel·la") }
            }
        },
    )
}

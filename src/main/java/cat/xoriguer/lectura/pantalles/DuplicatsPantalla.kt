/*
 * Shows the groups of books that `bib.duplicats` returns, one card per group, each copy with open
 * and delete buttons. The groups are cached against `bib.llibres`. Deleting takes two steps: the
 * trash button stores the copy in `esborra`, and a confirmation dialog then calls `bib.esborra`. A
 * false return from `bib.esborra` sets `error`, which opens a separate message dialog.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

/**
 * Icon references shared by every row of every group.
 */
private val IcObre = Icons.AutoMirrored.Filled.MenuBook
private val IcEsborra = Icons.Filled.Delete

/**
 * Els llibres que hi són més d'un cop (mateix títol i autor, o mateix fitxer i mida): una targeta
 * per grup; cada còpia s'obre o, després de confirmar-ho, s'esborra del disc.
 */
@Composable
fun DuplicatsPantalla(bib: Biblioteca, obre: (Llibre) -> Unit, enrere: () -> Unit) {
    // Recomputed from bib.llibres, so a deleted copy leaves its group (and a group of one goes away).
    val grups = remember(bib.llibres) { bib.duplicats() }
    // The copy awaiting confirmation; null hides the confirmation dialog.
    val esborra = remember { mutableStateOf<Llibre?>(null) }
    // Message from a failed deletion; null hides the error dialog.
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        CapcaleraSeccio("Duplicats", grups.size, enrere)
        if (grups.isEmpty()) {
            Buit("No hi ha llibres repetits a la biblioteca.")
            return@Column
        }
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key joins the paths of every copy with newlines; for example, /a/x.epub and
            // /b/x.epub give "/a/x.epub\n/b/x.epub". A group that loses or gains a copy therefore
            // gets a new key.
            items(grups.size, key = { grups[it].joinToString("\n") { l -> l.cami } }) { i ->
                DuplicatsItemContent(grups[i], obre, bib, esborra)
            }
        }
    }
    // `esborra.value` is cleared whether or not deletion succeeds, so on failure the error dialog
    // replaces the confirmation instead of stacking on it.
    esborra.value?.let { l ->
        AlertDialog(
            onDismissRequest = { esborra.value = null },
            containerColor = Xoriguer.ui,
            title = { Text("Esborrar aquesta còpia?", color = Xoriguer.crema) },
            text = { Text("S'esborrarà el fitxer del disc:\n${l.cami}", color = Xoriguer.txt) },
            confirmButton = {
                TextButton(onClick = {
                    if (!bib.esborra(l)) error = "No s'ha pogut esborrar ${l.nomFitxer}."
                    esborra.value = null
                }) { Text("Esborra") }
            },
            dismissButton = { TextButton(onClick = { esborra.value = null }) { Text("Cancel·la") } },
        )
    }
    // Dismissing or confirming both just clear the message.
    error?.let { e ->
        AlertDialog(
            onDismissRequest = { error = null },
            containerColor = Xoriguer.ui,
            text = { Text(e, color = Xoriguer.txt) },
            confirmButton = { TextButton(onClick = { error = null }) { Text("D'acord") } },
        )
    }
}

// One group of duplicate books: the shared title, then each copy with its path, details and open/delete buttons.
@Composable
fun LazyItemScope.DuplicatsItemContent(
    g: List<Llibre>,
    obre: (Llibre) -> Unit,
    bib: Biblioteca,
    esborra: MutableState<Llibre?>
) {
    // One rounded card per group; every copy of the group is a row inside it.
    Column(
        Modifier.fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only the first copy's title is shown for the whole group.
        Text(g.first().titol, color = Xoriguer.crema, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
        g.forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(l.cami, color = Xoriguer.txt, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // `percent` is treated as a fraction, and `toInt` truncates, so 0.425 shows "
                    // · llegit 42 %". A copy with no progress entry for its path gets no suffix.
                    val prog = bib.progres[l.cami]?.let { " · llegit ${(it.percent * 100).toInt()} %" } ?: ""
                    // Format label, human-readable size and optional progress on one line, for
                    // example "EPUB · 1 MB · llegit 42 %".
                    Text(l.format.etiqueta + " · " + mida(l.mida) + prog, color = Xoriguer.mut, fontSize = 11.sp)
                }
                IconButton({ obre(l) }) { Icon(IcObre, "Obre", tint = Xoriguer.taronja) }
                // Only marks the copy; the file stays on disk until the dialog is confirmed.
                IconButton({ esborra.value = l }) { Icon(IcEsborra, "Esborra", tint = Xoriguer.mut) }
            }
        }
    }
}

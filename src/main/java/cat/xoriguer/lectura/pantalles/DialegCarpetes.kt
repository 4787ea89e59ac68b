/*
 * Shows a dialog for managing the folders the library reads books from: it lists each path in
 * bib.carpetes with a remove button, lets the user pick a new folder to add, and offers a button
 * that rescans the library. One coroutine scope, remembered by the dialog, is shared by the add
 * button and the rescan button, so both asynchronous actions run in the dialog's scope. The folder
 * list is always followed by a note showing the downloads folder from Plataforma.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Diàleg de les carpetes on es cerquen llibres: la llista, afegir-ne, treure'n i tornar a cercar. */
@Composable
fun DialegCarpetes(bib: Biblioteca, tanca: () -> Unit) {
    // This scope belongs to the dialog's composition, so any folder pick or rescan still running
    // is cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // The close action goes in the confirm slot and the rescan in the dismiss slot; tapping
    // outside the dialog calls tanca, the same as the close button.
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { tancaButton(tanca) },
        dismissButton = { carregaButton(scope, bib) },
        title = { Text("Carpetes de llibres") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                contingutCarpetes(bib)
                // Un selector cancel·lat no afegeix res.
                OutlinedButton(onClick = { scope.launch { Plataforma.triaCarpeta()?.let { bib.afegeixCarpeta(it) } } }) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Afegeix una carpeta")
                }
            }
        },
        containerColor = Xoriguer.ui,
    )
}

/** Botó que tanca el diàleg de carpetes. */
@Composable
private fun tancaButton(tanca: () -> Unit) {
    TextButton(onClick = tanca) { Text("Tanca") }
}

/** Botó del diàleg de carpetes que llança la recàrrega de la biblioteca. */
@Composable
private fun carregaButton(scope: CoroutineScope, bib: Biblioteca) {
    // Keyed on scope and bib, so the same click lambda is kept across recompositions and rebuilt
    // only if either changes; each click starts a new scan coroutine.
    val carrega = remember<() -> Unit>(scope, bib) { { scope.launch { bib.escaneja() } } }
    TextButton(onClick = carrega) { Text("Recarrega novetats", color = Xoriguer.taronja) }
}

// ── Secció de carpetes ─────────────────────────────────

/** Llista les carpetes de la biblioteca, cadascuna amb un botó per treure-la. */
@Composable
private fun contingutCarpetes(bib: Biblioteca) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no folders, only this placeholder shows, since the loop below draws no rows; the
        // downloads note still follows.
        if (bib.carpetes.isEmpty()) {
            Text("Encara no n'hi ha cap.", color = Xoriguer.mut)
        }
        for (cami in bib.carpetes) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Folder, contentDescription = null, tint = Xoriguer.taronja, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the path all the row width the icons leave, so the remove
                // button stays visible; long paths are cut to two lines with an ellipsis.
                Text(
                    text =
                        cami,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Keyed on bib and cami, so each row keeps a lambda that removes exactly its own
                // path.
                val treu = remember(bib, cami) { { bib.treuCarpeta(cami) } }
                IconButton(onClick = treu) { Icon(Icons.Filled.Close, contentDescription = "Treu", tint = Xoriguer.mut) }
            }
        }
        // Shown whether or not any folders are listed.
        Text(
            "També es miren sempre els llibres baixats: ${Plataforma.carpetaBaixades()}",
            color = Xoriguer.mut,
            fontSize = 11.sp,
        )
    }
}

/*
 * Dialog for choosing the shared sync folder and running a sync. The folder is mirrored in
 * remembered state, so its label and the enabled state of the sync button update at once. Picking
 * a folder runs through `SincronitzacioCarpeta`, launched in the composition's coroutine scope
 * because the picker suspends. A sync first shows a progress text, then whatever string
 * `Sincronitzacio.sincronitza` returns, computed on the Default dispatcher.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Diàleg de còpia i sincronització: la carpeta compartida i «Sincronitza ara». */
@Composable
fun DialegSincronitzacio(bib: Biblioteca, tanca: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from the global setting; afterwards `SincronitzacioCarpeta` updates both the
    // setting and this state together.
    val carpeta = remember { mutableStateOf(Sincronitzacio.carpeta) }
    val resultat = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { TextButton(onClick = tanca) { Text("Tanca") } },
        title = { Text("Còpia i sincronització") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Les posicions, les anotacions i les col·leccions es copien a una carpeta " +
                        "compartida i s'hi combinen amb les dels altres dispositius.",
                    color = Xoriguer.mut, fontSize = 13.sp,
                )
                // Shows the chosen folder path, or a hint when none has been picked yet.
                Text(carpeta.value ?: "Encara no hi ha cap carpeta triada.", color = Xoriguer.txt, fontSize = 13.sp)
                OutlinedButton(onClick = { scope.launch { SincronitzacioCarpeta(carpeta, resultat).run() } }) {
                    Text("Tria la carpeta")
                }
                // The progress text is set synchronously before launching, so it appears at once;
                // the button stays disabled while no folder is chosen.
                Button(
                    onClick = {
                        resultat.value = "Sincronitzant…"
                        scope.launch { resultat.value = withContext(Dispatchers.Default) { Sincronitzacio.sincronitza(bib) } }
                    },
                    enabled = carpeta.value != null,
                    colors = ButtonDefaults.buttonColors(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons),
                ) { Text("Sincronitza ara") }
                // Holds the progress text, then the sync outcome; it is cleared whenever a new
                // folder is chosen.
                resultat.value?.let { Text(it, color = Xoriguer.taronja, fontSize = 13.sp) }
            }
        },
        containerColor = Xoriguer.ui,
    )
}

/**
 * Wraps the dialog's two state holders so the suspending picker can write to them once it returns.
 */
private class SincronitzacioCarpeta(
    private val carpetaDelegate: MutableState<String?>,
    private val resultatDelegate: MutableState<String?>,
) {
    /**
     * A cancelled picker (null) returns without touching anything. Otherwise the global folder is
     * written first, then the UI state, and any earlier sync message is cleared because it
     * belonged to the old folder.
     */
    suspend fun run() {
        val c = Plataforma.triaCarpeta() ?: return
        Sincronitzacio.carpeta = c
        carpetaDelegate.value = c
        resultatDelegate.value = null
    }
}

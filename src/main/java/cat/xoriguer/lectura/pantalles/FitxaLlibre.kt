/*
 * Book detail sheet: cover, metadata, progress and path, plus open, rename, move, delete,
 * read-flag and collection editing. The current path lives in `camiEstat`, and both rename and
 * `MouLlibreCoroutine` write the new path there. Outcomes of rename, move and a failed delete are
 * reported in `avis`. Deleting passes through a confirmation dialog, and only a successful delete
 * closes the sheet.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.nomDeCami
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch

/**
 * Fitxa d'un llibre: les dades, obrir-lo, reanomenar-lo, moure'l, esborrar-lo i les col·leccions.
 * El llibre es torna a buscar per camí a la biblioteca, perquè després de reanomenar-lo o moure'l
 * la fitxa mostri el fitxer nou.
 */
@Composable
fun FitxaLlibre(l: Llibre, bib: Biblioteca, obre: (Llibre) -> Unit, tanca: () -> Unit) {
    // Used to launch the move, whose folder picker suspends.
    val scope = rememberCoroutineScope()
    // A holder rather than a plain delegate, so `MouLlibreCoroutine` can write the new path into
    // it; the delegated `cami` below is the same state, used by rename.
    val camiEstat = remember { mutableStateOf(l.cami) }
    var cami by camiEstat
    // When no library book has this path, the book originally passed in is shown instead.
    val llibre = bib.llibres.firstOrNull { it.cami == cami } ?: l
    // One-line notice under the action buttons, reporting how the last action went.
    val avis = remember { mutableStateOf<String?>(null) }
    // The book awaiting delete confirmation; null hides that dialog.
    val esborra = remember { mutableStateOf<Llibre?>(null) }
    // null hides the rename field; otherwise it holds the name being typed.
    var nouNom by remember { mutableStateOf<String?>(null) }
    var novaColleccio by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = {
            Button(
                onClick = { obre(llibre) },
                colors = ButtonDefaults.buttonColors(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons),
            ) { Text("Obre") }
        },
        dismissButton = { TextButton(onClick = tanca) { Text("Tanca") } },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row {
                    Portada(llibre, Modifier.width(96.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(llibre.titol, color = Xoriguer.crema, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        llibre.autor?.let { Text(it, color = Xoriguer.txt, fontSize = 14.sp) }
                        llibre.serie?.let { Text("Sèrie: $it", color = Xoriguer.mut, fontSize = 13.sp) }
                        Text("${llibre.format.etiqueta} · ${mida(llibre.mida)}", color = Xoriguer.mut, fontSize = 13.sp)
                        // Shown only when the library has a progress entry for the current path;
                        // for example, 0.5 gives "Llegit: 50 %".
                        bib.progres[llibre.cami]?.let {
                            Text("Llegit: ${(it.percent * 100).toInt()} %", color = Xoriguer.mut, fontSize = 13.sp)
                        }
                    }
                }
                // The full path is shown so a rename or move can be checked at once.
                Text(llibre.cami, color = Xoriguer.mut, fontSize = 11.sp)

                // Reanomenar: el nom es demana sense extensió; la biblioteca la conserva.
                nouNom?.let { n ->
                    OutlinedTextField(
                        value = n, onValueChange = { nouNom = it }, singleLine = true,
                        label = { Text("Nom nou del fitxer") },
                    )
                    // Rename controls, shown only while the rename field is open.
                    Row {
                        // The name is trimmed before use. A null result keeps the old path and
                        // shows the failure notice, and the field closes either way.
                        TextButton(onClick = {
                            val nou = bib.reanomena(llibre, n.trim())
                            if (nou != null) cami = nou
                            avis.value = if (nou != null) "Reanomenat a ${nomDeCami(nou)}" else "No s'ha pogut reanomenar (potser ja hi ha un fitxer amb aquest nom)."
                            nouNom = null
                        }) { Text("Desa el nom") }
                        TextButton(onClick = { nouNom = null }) { Text("Cancel·la") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Prefills the field with the name minus its last extension; "Llibre.v2.epub"
                    // gives "Llibre.v2", and a name with no dot is kept whole.
                    TextButton(onClick = { nouNom = llibre.nomFitxer.substringBeforeLast('.') }) { Text("Reanomena") }
                    // Runs the folder picker and the move through `MouLlibreCoroutine`.
                    TextButton(onClick = { scope.launch { MouLlibreCoroutine(bib, llibre, avis, camiEstat).run() } }) { Text("Mou") }
                    // `EsborraLlibreAction` only marks the book; nothing is removed until the
                    // confirmation dialog.
                    TextButton(onClick = EsborraLlibreAction(llibre, esborra)) { Text("Esborra", color = Xoriguer.taronja) }
                    // Marcar-lo com a llegit el posa als llibres acabats de les estadístiques; l'invers l'en treu.
                    val acabat = bib.estadistiques.estaAcabat(llibre.cami)
                    // Which call is made depends on `acabat` as read in this composition.
                    TextButton(onClick = { if (acabat) bib.estadistiques.desmarcaAcabat(llibre.cami) else bib.estadistiques.marcaAcabat(llibre) }) {
                        Text(if (acabat) "Marca com a no llegit" else "Marca com a llegit")
                    }
                }
                avis.value?.let { Text(it, color = Xoriguer.taronja, fontSize = 13.sp) }

                // Col·leccions: marcar-ne una hi posa el llibre; desmarcar-la l'en treu.
                Text("Col·leccions", color = Xoriguer.crema, fontWeight = FontWeight.Bold)
                // Each entry pairs a collection name with the paths it holds; the box is ticked
                // when this book's current path is among them.
                bib.colleccions.forEach { (nom, camins) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = llibre.cami in camins,
                            onCheckedChange = { if (it) bib.afegeixAColleccio(nom, llibre) else bib.treuDeColleccio(nom, llibre) },
                            colors = CheckboxDefaults.colors(checkedColor = Xoriguer.taronja),
                        )
                        Text(nom, color = Xoriguer.txt, modifier = Modifier.weight(1f))
                        // Removes the entire collection for every book, with no confirmation.
                        IconButton(onClick = { bib.esborraColleccio(nom) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Esborra la col·lecció $nom", tint = Xoriguer.mut)
                        }
                    }
                }
                // Field for a new collection name, with its create button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = novaColleccio, onValueChange = { novaColleccio = it }, singleLine = true,
                        placeholder = { Text("Col·lecció nova") }, modifier = Modifier.weight(1f),
                    )
                    // The typed name is passed as it stands, and the field is emptied after every
                    // tap.
                    TextButton(onClick = { bib.creaColleccio(novaColleccio); novaColleccio = "" }) { Text("Crea") }
                }
            }
        },
        containerColor = Xoriguer.ui,
    )

    // Confirmació abans d'esborrar el fitxer del disc.
    esborra.value?.let { e ->
        AlertDialog(
            onDismissRequest = { esborra.value = null },
            confirmButton = {
                TextButton(onClick = {
                    esborra.value = null
                    if (bib.esborra(e)) tanca() else avis.value = "No s'ha pogut esborrar."
                }) { Text("Esborra", color = Xoriguer.taronja) }
            },
            dismissButton = { TextButton(onClick = { esborra.value = null }) { Text("Cancel·la") } },
            title = { Text("Vols esborrar el llibre?") },
            text = { Text("S'esborrarà el fitxer «${e.nomFitxer}» del disc.") },
            containerColor = Xoriguer.ui,
        )
    }
}

/**
 * Runs the move. A cancelled picker (null) returns with no change and no message. Otherwise the
 * library moves the book, and on success the sheet's path follows the file. Either way the notice
 * reports the outcome.
 */
private class MouLlibreCoroutine(
    private val bib: Biblioteca,
    private val l: Llibre,
    private val avisDelegate: MutableState<String?>,
    private val camiDelegate: MutableState<String>,
) {
    suspend fun run() {
        val c = Plataforma.triaCarpeta() ?: return
        val nou = bib.mou(l, c)
        // La fitxa segueix el fitxer al camí nou.
        if (nou != null) camiDelegate.value = nou
        avisDelegate.value = if (nou != null) "Mogut a $c" else "No s'ha pogut moure (potser ja hi ha un fitxer amb aquest nom)."
    }
}

/**
 * Function object used as the delete button's `onClick`; invoking it only stores the book in the
 * confirmation state.
 */
private class EsborraLlibreAction(
    private val l: Llibre,
    private val esborraDelegate: MutableState<Llibre?>,
) : () -> Unit {
    override fun invoke() {
        esborraDelegate.value = l
    }
}

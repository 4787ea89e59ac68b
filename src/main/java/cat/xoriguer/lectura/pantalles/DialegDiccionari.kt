/*
 * Shows a word's definition, taken from a saved entry with the same word (case ignored) and
 * language, or else fetched by `Diccionari.busca` on the IO dispatcher. All state is keyed by word
 * and language, so a different word starts a fresh lookup. `definicio` has three states: null
 * while searching, empty when nothing came back, and text otherwise. The dialog body and the save
 * button switch on these states. Saving stores the word together with the book title and closes
 * the dialog.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Definició de [paraula] en [idioma]: si ja és al diccionari propi es mostra la desada; si no,
 * es busca al Viccionari (en segon pla). «Desa» l'afegeix al diccionari amb el títol del llibre.
 */
@Composable
internal fun DialegDiccionari(paraula: String, idioma: String, titolLlibre: String, dic: Diccionari, tanca: () -> Unit) {
    // The match ignores case but not language, so a saved "casa" in "ca" is found for "Casa" in
    // "ca" but not for "casa" in "es".
    val desada = remember(paraula, idioma) {
        dic.paraules.firstOrNull { it.paraula.equals(paraula, ignoreCase = true) && it.idioma == idioma }
    }
    // null mentre es cerca; després, la definició o "" si no se n'ha trobat cap.
    var definicio by remember(paraula, idioma) { mutableStateOf(desada?.definicio) }
    // Separates a failed lookup from one that found nothing, since both leave `definicio` as "".
    var error by remember(paraula, idioma) { mutableStateOf(false) }
    // A saved definition makes `definicio` non-null from the start, so the network lookup is
    // skipped entirely.
    LaunchedEffect(paraula, idioma) {
        if (definicio != null) return@LaunchedEffect
        // An exception sets `error` and gives null, and any null then becomes "". The spinner
        // therefore ends as soon as the lookup returns, whatever the outcome.
        definicio = withContext(Dispatchers.IO) {
            runCatching { Diccionari.busca(paraula, idioma) }.onFailure { error = true }.getOrNull()
        } ?: ""
    }
    // Copied into a local so the `when` branches can smart-cast it; the delegated state property
    // cannot be smart-cast.
    val def = definicio
    AlertDialog(
        onDismissRequest = tanca,
        containerColor = Xoriguer.ui,
        title = { Text(paraula, color = Xoriguer.crema) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                when {
                    def == null -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Xoriguer.taronja, strokeWidth = 2.dp)
                        Text("Cercant…", color = Xoriguer.mut)
                    }
                    def.isEmpty() -> Text(
                        if (error) "No s'ha pogut consultar el Viccionari. Comprova la connexió."
                        else "No s'ha trobat «$paraula» al Viccionari.",
                        color = Xoriguer.mut,
                    )
                    else -> Text(def, color = Xoriguer.txt, fontFamily = FontFamily.Serif, fontSize = 15.sp)
                }
            }
        },
        confirmButton = {
            // Una paraula ja desada no es torna a desar.
            if (!def.isNullOrEmpty() && desada == null) TextButton({ dic.desa(paraula, def, idioma, titolLlibre); tanca() }) {
                // Shown only once a non-empty definition exists and the word was not already
                // saved.
                Text("Desa", color = Xoriguer.taronja)
            }
        },
        dismissButton = { TextButton(tanca) { Text("Tanca") } },
    )
}

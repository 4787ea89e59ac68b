/*
 * Shows a modal bottom sheet for searching the content, with a text field, a status line and a
 * list of hits. Each edit of the query restarts a delayed search that runs off the main thread
 * through CercaText.cerca, and its hits are stored in local state. The status line and the list
 * both read that state. Each hit is shown by TroballaItem, which also receives the content, the
 * chapters, the query, ves and paginaDe.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Full inferior de cerca: cerca en segon pla i mostra el nombre de resultats i la llista. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanellCerca(c: Contingut, capitols: List<Capitol>, paginaDe: ((Troballa) -> Int)?, inicial: String, ves: (Troballa, String) -> Unit, tanca: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var q by remember { mutableStateOf(inicial) }
    // Null means no search has finished yet. A later query does not reset this, so earlier hits
    // stay on screen until the new search replaces them.
    var resultats by remember { mutableStateOf<List<Troballa>?>(null) }
    val focus = remember { FocusRequester() }
    // Any failure of the focus request is swallowed, so the sheet still opens.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // En escriure: espera breu (no recerca a cada tecla) i després cerca en segon pla.
    LaunchedEffect(q) {
        // Because the effect is keyed on q, a new keystroke cancels the pending one. Typing "gat"
        // quickly cancels the waits for "g" and "ga", and only "gat" is searched, 250 ms after the
        // last key.
        delay(250)
        resultats = withContext(Dispatchers.Default) { CercaText.cerca(c, q) }
    }
    // The order matters. A trimmed query such as " a " (length 1) shows the hint even when results
    // exist. Otherwise 1 hit gives "1 resultat" and 3 give "3 resultats".
    val nombre = when {
        q.trim().length < 2 -> "Escriu almenys dues lletres. No cal posar els accents."
        resultats == null -> "Cercant…"
        resultats!!.isEmpty() -> "No hi surt enlloc."
        // A list of exactly 500 also gets this message.
        resultats!!.size >= 500 -> "Més de 500 resultats (es mostren els primers)."
        else -> "${resultats!!.size} resultat" + if (resultats!!.size == 1) "" else "s"
    }
    ModalBottomSheet(onDismissRequest = tanca, sheetState = sheetState, containerColor = Xoriguer.ui) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Caixa de cerca, que rep el focus en obrir-se el full.
            OutlinedTextField(
                value = q, onValueChange = { q = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = { Text("Cerca") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Xoriguer.taronja, cursorColor = Xoriguer.taronja),
            )
            Text(nombre, color = Xoriguer.mut, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        // The height is capped so that long result lists scroll inside the sheet.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 560.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Before the first search finishes, the list is empty.
            items(resultats ?: emptyList()) { t -> TroballaItem(t, c, ves, q, paginaDe, capitols) }
        }
    }
}

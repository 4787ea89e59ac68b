/*
 * Shows every annotation in the library on one screen. It filters `bib.anotacions.totes` with the
 * chosen `Filtre`, sorts the result with the chosen `OrdreCites`, and shows either an empty-state
 * message or a `LazyColumn` of cards. Order, filter, menu visibility and the annotation being
 * edited live in remembered state, so tapping a chip or a menu entry recomposes with a new list.
 * In the `LLIBRE` order the cards sit under one header per book path. The pencil on a card stores
 * that annotation in `editant`, which opens `DialegEditaCita`; saving or deleting goes through
 * `Anotacions` and then clears `editant`.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Totes les anotacions de tots els llibres: ordenades i filtrades; tocar-ne una obre
 * el llibre al seu lloc, el llapis n'edita la nota i el color (o l'esborra).
 */
@Composable
fun CitesPantalla(bib: Biblioteca, onObre: (Anotacio) -> Unit, enrere: () -> Unit) {
    // `totes` is Compose state that `nova`, `actualitza`, `esborra` and `canviaCami` replace as a
    // whole, and it is read during composition below, so each of those calls recomposes this
    // screen.
    val anotacions = bib.anotacions
    var ordre by remember { mutableStateOf(OrdreCites.RECENTS) }
    var filtre by remember { mutableStateOf(Filtre.TOTES) }
    var menuOrdre by remember { mutableStateOf(false) }
    // Kept as a `MutableState` holder rather than a delegated var, so the per-card lambdas can
    // capture it and write to it; null means no edit dialog is shown.
    val editant = remember { mutableStateOf<Anotacio?>(null) }
    // Filtering happens before sorting, so `ordena` only ever sees what the current chip accepts;
    // both run again on every recomposition.
    val items = ordre.ordena(anotacions.totes.filter(filtre::accepta))
    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera()
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = enrere) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tornar", tint = Xoriguer.crema)
            }
            Text("Cites", Modifier.weight(1f), color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Box {
                IconButton(onClick = { menuOrdre = true }) {
                    Icon(Icons.Default.Sort, "Ordre", tint = Xoriguer.crema)
                }
                // Choosing an entry both sets the order and closes the menu; dismissing only
                // closes it.
                DropdownMenu(expanded = menuOrdre, onDismissRequest = { menuOrdre = false }, containerColor = Xoriguer.ui) {
                    OrdreCites.entries.forEach { o ->
                        DropdownMenuItem(text = { Text(o.nom) }, onClick = { ordre = o; menuOrdre = false })
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Filtre.entries.forEach { f ->
                FilterChip(selected = f == filtre, onClick = { filtre = f },
                    label = { Text(f.nom) }, shape = RoundedCornerShape(16.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Xoriguer.ui, selectedContainerColor = Xoriguer.taronja,
                        labelColor = Xoriguer.txt, selectedLabelColor = Xoriguer.fons),
                    border = null)
            }
        }
        // An empty list leaves the `Column` early without building a `LazyColumn`; the edit dialog
        // at the end of the function is still composed.
        if (items.isEmpty()) {
            Buit(if (anotacions.totes.isEmpty()) "Encara no has desat cap cita. Mentre llegeixes, " +
                "selecciona un paràgraf per subratllar-lo o afegir-hi una nota." else "Cap anotació d'aquest tipus.")
            return@Column
        }
        // A new order or filter starts at the top, so the first book's header is in view.
        LazyColumn(Modifier.fillMaxSize(), remember(ordre, filtre) { LazyListState() }, PaddingValues(12.dp)) {
            // `groupBy` keeps the order in which each path first appears and keeps the sorted
            // order inside each group. For example, sorted items A(x), B(y), C(x) become header x
            // with A and C, then header y with B. Ids from `Anotacions.nova` use only base-36
            // characters and a hyphen, so the `llibre:` header keys cannot clash with card keys.
            if (ordre == OrdreCites.LLIBRE) {
                // Una capçalera per llibre; les targetes de sota no en repeteixen el títol.
                items.groupBy { it.cami }.forEach { (cami, llibre) ->
                    item(key = "llibre:$cami") {
                        // Title and author come from the group's first annotation; `listOfNotNull`
                        // drops a null author, leaving only the title.
                        Text(
                            listOfNotNull(llibre.first().titolLlibre, llibre.first().autor).joinToString(" · "),
                            Modifier.padding(top = 12.dp, bottom = 4.dp), color = Xoriguer.taronja,
                            fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
                        )
                    }
                    // Keying by annotation id keeps each card's composition tied to the same
                    // annotation when the order or the filter changes.
                    items(llibre.size, key = { llibre[it].id }) { index ->
                        val a = llibre[index]
                        // `remember(a)` gives `Fila` the same callback while the annotation value
                        // is unchanged; after `actualitza` swaps in an edited copy, a new lambda
                        // captures it.
                        val edit =
                            remember(a) {
                                { editant.value = a }
                            }
                        // False here because the group header above already names the book.
                        Fila(a, false, onObre, edit)
                    }
                }
            } else {
                items(items.size, key = { items[it].id }) { index ->
                    val a = items[index]
                    val edit =
                        remember(a) {
                            { editant.value = a }
                        }
                    // True here because there are no headers in this branch, so each card must
                    // name its own book.
                    Fila(a, true, onObre, edit)
                }
            }
        }
    }
    // `onDesar` hands the edited copy to `actualitza`, which replaces by id. `onEsborrar` removes
    // the annotation captured when the dialog opened. Every path clears `editant`, which closes
    // the dialog.
    editant.value?.let { a ->
        DialegEditaCita(
            a,
            onDesar = { anotacions.actualitza(it); editant.value = null },
            onEsborrar = { anotacions.esborra(a); editant.value = null },
            onTancar = { editant.value = null },
        )
    }
}

/** Targeta d'una cita: tocar-la obre el llibre; el llapis l'edita. */
@Composable
private fun Fila(a: Anotacio, mostraLlibre: Boolean, obre: (Anotacio) -> Unit, edita: () -> Unit) =
    TargetaCita(a, mostraLlibre, { obre(a) }) {
        // The edit button is passed as the card's trailing content, aligned to its end; only this
        // button calls `edita`, while the card itself calls `obre` with this annotation.
        IconButton(onClick = edita, Modifier.align(Alignment.End).size(28.dp)) {
            Icon(Icons.Filled.Edit, "Edita", Modifier.size(18.dp), tint = Xoriguer.mut)
        }
    }

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Cobertes en graella. Els seccionadors abasten tota la línia. */
private fun LazyGridScope.llegintGridContent(
    mostraLlegint: Boolean,
    grups: List<Pair<String?, List<cat.xoriguer.lectura.dades.Llibre>>>,
    llegint: List<cat.xoriguer.lectura.dades.Llibre>,
    bib: cat.xoriguer.lectura.dades.Biblioteca,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    mini: Boolean,
    progres: Map<String, Float>,
) {
    if (mostraLlegint) {
        // The full-line span keeps the carousel and the heading from filling a single cell.
        item(span = { GridItemSpan(maxLineSpan) }) { Continua(llegint, bib, obre, premut) }
        item(span = { GridItemSpan(maxLineSpan) }) { Seccio("Tota la biblioteca") }
    }
    grups.forEach { ll ->
        val (titol, lls) = ll
        if (titol != null) {
            // The count is the size of this group's list. A null title gets no header row.
            item(key = "g$titol", span = { GridItemSpan(maxLineSpan) }) { Seccio("$titol · ${lls.size}") }
        }
        // A book may sit in more than one group, so the group title prefixes its path to keep item
        // keys unique. A null title adds nothing.
        items(lls, key = { titol.orEmpty() + it.cami }) { l ->
            if (mini) FilaBreu(l, progres[l.cami], obre, premut)
            else CasellaLlibre(l, progres[l.cami], obre, premut)
        }
    }
}

/** Llibres en llista. */
private fun LazyListScope.llegintListContent(
    mostraLlegint: Boolean,
    grups: List<Pair<String?, List<cat.xoriguer.lectura.dades.Llibre>>>,
    llegint: List<cat.xoriguer.lectura.dades.Llibre>,
    bib: cat.xoriguer.lectura.dades.Biblioteca,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    progres: Map<String, Float>,
    prefs: MutableState<Boolean>,
) {
    if (mostraLlegint) {
        item { Continua(llegint, bib, obre, premut) }
        item { Seccio("Tota la biblioteca") }
    }
    grups.forEach { ll ->
        val (titol, lls) = ll
        // The "g" prefix marks header keys.
        if (titol != null) item(key = "g$titol") { Seccio("$titol · ${lls.size}") }
        // Keys follow the grid rule. prefs is read inside the item content, so toggling it
        // recomposes the rows in place.
        items(lls, key = { titol.orEmpty() + it.cami }) { l ->
            if (prefs.value) FilaBreu(l, progres[l.cami], obre, premut)
            else FilaLlibre(l, progres[l.cami], obre, premut)
        }
    }
}

/** Tanca el diàleg de carpetes i llança la càrrega de la biblioteca. */
private fun tancaICarrega(
    scope: kotlinx.coroutines.CoroutineScope,
    carpetesObert: MutableState<Boolean>,
    bib: cat.xoriguer.lectura.dades.Biblioteca,
) {
    carpetesObert.value = false
    // This returns before loading finishes; the dialog is already closed by then.
    scope.launch { bib.carregaBiblioteca() }
}

/** Desa la versió nova rebuda. */
private fun posaNova(
    nova: MutableState<cat.xoriguer.lectura.dades.VersioNova?>,
    it: cat.xoriguer.lectura.dades.VersioNova,
) {
    nova.value = it
}

/** Tanca la fitxa i obre el llibre. */
private fun obreDesDeFitxa(
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    fitxa: MutableState<cat.xoriguer.lectura.dades.Llibre?>,
    it: cat.xoriguer.lectura.dades.Llibre,
) {
    // The sheet is cleared before opening, so it is already closed whatever obre does.
    fitxa.value = null
    obre(it)
}

/** Text petit dels xips. */
@Composable
private fun XipText(text: String) = Text(text, fontSize = 13.sp)

/** Fila «continua llegint». */
private fun LazyListScope.llibresRow(
    llibres: List<cat.xoriguer.lectura.dades.Llibre>,
    bib: cat.xoriguer.lectura.dades.Biblioteca,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
) = items(llibres, key = { "c" + it.cami }) { l ->
    CasellaLlibre(l, bib.progres(l.cami), obre, premut)
}

/** Etiqueta del botó, en negreta. */
@Composable
private fun RowScope.BotoBuit(etiqueta: String) = Text(
    etiqueta, fontWeight = FontWeight.Bold,
)

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch

/** Cobertes en graella. Els seccionadors abasten tota la línia. */
internal fun LazyGridScope.llegintGridContent(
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
            // Les miniatures són només la portada: en una cel·la de 78 dp no hi cap cap text.
            if (mini) Portada(l, Modifier.combinedClickable(onLongClick = { premut(l) }, onClick = { obre(l) }))
            else CasellaLlibre(l, progres[l.cami], obre, premut)
        }
    }
}

/** Llibres en llista. */
internal fun LazyListScope.llegintListContent(
    mostraLlegint: Boolean,
    grups: List<Pair<String?, List<cat.xoriguer.lectura.dades.Llibre>>>,
    llegint: List<cat.xoriguer.lectura.dades.Llibre>,
    bib: cat.xoriguer.lectura.dades.Biblioteca,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    progres: Map<String, Float>,
    prefs: PrefsBiblio,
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
            if (prefs.vista == Vista.BREU) FilaBreu(l, progres[l.cami], obre, premut)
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
    scope.launch { bib.escaneja() }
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
    // A fixed width: in a row the tile has no bounded width of its own.
    Box(Modifier.width(110.dp)) { CasellaLlibre(l, bib.progres[l.cami]?.percent, obre, premut) }
}

/** Etiqueta del botó, en negreta. */
@Composable
private fun RowScope.BotoBuit(etiqueta: String) = Text(
    etiqueta, fontWeight = FontWeight.Bold,
)

/**
 * Callers pass the title in normal case; it is uppercased here for display.
 */
@Composable
internal fun Seccio(t: String) = Text(t.uppercase(), color = Xoriguer.taronja, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 4.dp))

/**
 * A tap opens the book; a long press hands it to premut.
 */
@Composable
private fun Continua(llibres: List<Llibre>, bib: Biblioteca, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    Column {
        Seccio("Continua llegint")
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by path keeps each cover's state with its book when the list reorders. Paths
            // must be unique in the list, because LazyRow rejects duplicate keys.
            llibresRow(llibres, bib, obre, premut)
        }
    }
}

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
            text = l.titol, color = Xoriguer.txt, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2,

            )
        // Without an author no second line is drawn at all, so such tiles end right after the
        // title instead of keeping an empty row.
        l.autor?.let {
            Text(
                text = it, color = Xoriguer.mut, fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}

// One library row: cover, title, details, progress bar and actions button.
@Composable
private fun FilaLlibre(
    l: Llibre,
    percent: Float?,
    obre: (Llibre) -> Unit,
    premut: (Llibre) -> Unit,
) {
    // Clip comes before background and click so the fill and ripple keep the rounded corners;
    // padding comes last so the whole row stays clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Xoriguer.ui)
            .combinedClickable(onLongClick = { premut(l) }, onClick = { obre(l) })
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Portada(l, Modifier.width(54.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(l.titol, color = Xoriguer.txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Null author or series is dropped, and the file name is used only when the joined
            // text is empty, e.g. both null.
            val sub = listOfNotNull(l.autor, l.serie).joinToString(" · ").ifEmpty { l.nomFitxer }
            Text(sub, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The percent is treated as a fraction and truncated, so 0.457 shows "45 %"; with null
            // progress the segment is left out.
            val info = "${l.format.etiqueta} · ${mida(l.mida)}" +
                (percent?.let { " · ${(it * 100).toInt()} %" } ?: "")
            Text(info, color = Xoriguer.mut, fontSize = 11.sp)
            // Barra de progrés de lectura.
            BarraProgres(percent)
        }
        // Opens the same actions as a long press.
        IconButton(onClick = { premut(l) }) {
            Text("⋮", color = Xoriguer.mut, fontSize = 18.sp)
        }
    }
}

// A single row of a book list, showing the book's format label, title,
// optional author and optional progress percentage.
// Tapping the row calls obre, while a long press calls premut.
@Composable
private fun FilaBreu(l: Llibre, percent: Float?, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    // clip comes before combinedClickable so the press ripple keeps the rounded corners. Padding
    // comes after it, so the padded area also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .combinedClickable(onClick = { obre(l) }, onLongClick = { premut(l) })
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(l.format.etiqueta, Modifier.width(48.dp), Xoriguer.taronja, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // The title takes whatever width is left after the 48dp label and the author, which is
        // capped at 160dp.
        Text(
            l.titol, Modifier.weight(1f), Xoriguer.txt, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        l.autor?.let {
            Text(
                it, Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 160.dp), Xoriguer.mut, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // percent is read as a fraction and truncated, not rounded, so 0.678 shows as "67 %". Null
        // draws nothing.
        percent?.let {
            Text(
                "${(it * 100).toInt()} %", Modifier.padding(start = 8.dp),
                Xoriguer.mut, fontSize = 11.sp
            )
        }
    }
}

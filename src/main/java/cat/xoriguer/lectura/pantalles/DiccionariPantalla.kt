/*
 * Lists the words saved in `Diccionari` and opens a detail card for any of them. Rows come from
 * `dic.paraules` in the order given; `DiccionariItem` returns the item-content lambda that draws
 * each row. Tapping a row stores that `Paraula` in `obert`, and `FitxaParaula` shows it until its
 * close lambda resets `obert` to null. The detail card renders the definition line by line,
 * styling lines marked ■ and ◆, then the book and the date. It can also open the word online or
 * delete it.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Calendari
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.dades.NOM_IDIOMA
import cat.xoriguer.lectura.dades.Paraula
import cat.xoriguer.lectura.tema.Xoriguer

/** Les paraules desades des del lector, la més nova primer; tocar-ne una n'obre la fitxa. */
@Composable
fun DiccionariPantalla(dic: Diccionari, enrere: () -> Unit) {
    // Both the header count and the rows read this one list, so they always agree.
    val items = dic.paraules
    // null hides the detail card; otherwise it holds the word being shown.
    val obert = remember { mutableStateOf<Paraula?>(null) }
    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        CapcaleraSeccio("Diccionari", items.size, enrere)
        if (items.isEmpty()) {
            Buit("Encara no has desat cap paraula. Mentre llegeixes, toca una paraula " +
                "per buscar-la al diccionari i desar-la.")
            return@Column
        }
        // The key carries the date too, so a file holding the same word twice still gives distinct keys.
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // For example, the word "casa" in "ca" with date 5 gets the key "casa|ca|5".
            items(items.size, key = { items[it].let { p -> "${p.paraula}|${p.idioma}|${p.data}" } },
                itemContent = DiccionariItem(items, obert, dic))
        }
    }
    // The card gets the word held at composition time; closing it only resets `obert`.
    obert.value?.let { p -> FitxaParaula(p, dic) { obert.value = null } }
}

/**
 * La fitxa d'una paraula: la definició sencera (les línies «■ » són títols de secció i «◆ base»
 * encapçala la de la paraula base), el llibre i la data; s'obre en línia o s'esborra.
 */
@Composable
private fun FitxaParaula(p: Paraula, dic: Diccionari, tanca: () -> Unit) {
    // The title puts the word next to its language name, bottom-aligned so the smaller label sits
    // on the word's baseline area.
    AlertDialog(
        onDismissRequest = tanca,
        containerColor = Xoriguer.ui,
        title = {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(p.paraula, color = Xoriguer.crema, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // An unknown language code falls back to showing the code itself.
                Text(NOM_IDIOMA[p.idioma] ?: p.idioma, color = Xoriguer.taronja, fontSize = 12.sp)
            }
        },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // ■ is tested before ◆, and each marker is stripped along with the surrounding
                // spaces. For example, "■ Nom" shows as "Nom" in bold orange with extra top
                // padding; any other line is shown unchanged.
                for (l in p.definicio.lines()) when {
                    l.startsWith("■") -> Text(l.removePrefix("■").trim(), Modifier.padding(top = 8.dp),
                        color = Xoriguer.taronja, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    l.startsWith("◆") -> Text(l.removePrefix("◆").trim(), Modifier.padding(top = 12.dp),
                        color = Xoriguer.crema, fontSize = 16.sp, fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.Bold)
                    else -> Text(l, color = Xoriguer.txt, fontSize = 14.sp)
                }
                // `p.data` in milliseconds is divided by 86 400 000 to give a whole day count for
                // `Calendari.llarga`; for example, 172 800 000 becomes day 2. Empty parts are
                // filtered out, so an empty book name leaves no stray separator.
                Text(
                    listOf(p.llibre, Calendari.llarga((p.data / 86_400_000L).toInt())).filter { it.isNotEmpty() }
                        .joinToString(" · "),
                    Modifier.padding(top = 12.dp), color = Xoriguer.mut, fontSize = 12.sp,
                )
            }
        },
        confirmButton = { TextButton(onClick = tanca) { Text("Tanca") } },
        dismissButton = {
            Row {
                // Opens the word online and leaves the card open.
                TextButton(onClick = { dic.obre(p) }) { Text("En línia") }
                // Removes only the word captured when this dialog was opened.
                TextButton(onClick = { dic.esborra(p); tanca() }) { Text("Esborra", color = Xoriguer.mut) }
            }
        },
    )
}

/// Element de la llista de paraules del diccionari.
fun DiccionariItem(items: List<Paraula>, obert: MutableState<Paraula?>, dic: Diccionari):
    @Composable LazyItemScope.(Int) -> Unit = { i: Int ->
        val p = items[i]
        val onClick = remember(p) { { obert.value = p } }
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Xoriguer.ui, RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all the remaining width, so the info button stays pinned at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        p.paraula, color = Xoriguer.crema,
                        fontSize  = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        NOM_IDIOMA[p.idioma] ?: p.idioma,
                        color = Xoriguer.taronja, fontSize = 11.sp,
                    )
                }
                // Primera línia de la definició que no és una capçalera marcada amb "■".
                val primera = p.definicio.lines()
                    .firstOrNull { !it.startsWith("■") } ?: ""
                // Clipped to two lines with an ellipsis. A definition that is empty, or made only
                // of ■ lines, shows an empty text.
                Text(
                    primera, color = Xoriguer.txt, fontSize = 13.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The book the word was saved from, on a single clipped line.
                Text(
                    p.llibre, color = Xoriguer.mut, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Remembered per dictionary and word, so the button keeps a stable callback. It opens
            // the word online instead of the detail card.
            val onDicClick = remember(dic, p) { { dic.obre(p) } }
            IconButton(onClick = onDicClick) {
                Icon(
                    Icons.Default.Info,
                    contentDescription ="Diccionari en línia",
                    tint = Xoriguer.mut,
                )
            }
        }
    }

/*
 * Renders the library screen: it reads books, reading progress and collections from a Biblioteca,
 * narrows them with chip filters, a title search and a sort order, splits the result into labelled
 * groups and lays it out either as a cover grid or as a list. Data flows one way: a progress
 * snapshot feeds the "continue reading" strip and the filtered list, the list feeds the grouping,
 * and llegintGridContent or llegintListContent emit the groups with a tile composable chosen by
 * the view preference. All UI state is kept in remembered MutableState values inside
 * BibliotecaPantalla. Chip, tile and dialog callbacks write to that state, and the next
 * recomposition rebuilds the derived lists. The Compara* classes supply the sort orders and the
 * series grouping order.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.tema.Xoriguer
import kotlin.comparisons.compareValues
import kotlinx.coroutines.launch

/**
 * The screen's state holder and layout. The filters, search and preferences combine into llistat,
 * then into grups, and these drive the grid or list; the dialogs and the book sheet are composed
 * after the main column, so they are shown over it.
 */
@Composable
fun BibliotecaPantalla(
    bib: Biblioteca,
    ves: (Seccio) -> Unit,
    obre: (Llibre) -> Unit,
) {
    // This scope outlives single callbacks, so the folder dialog's close action can start
    // bib.escaneja() as a coroutine that keeps running after the click handler returns.
    val scope = rememberCoroutineScope()
    // Some states are kept as MutableState objects, not only as delegated vars, because
    // barraSuperior receives the objects themselves and writes to them.
    val cercaEstat = remember { mutableStateOf("") }
    var cerca by cercaEstat
    val cercantEstat = remember { mutableStateOf(false) }
    var cercant by cercantEstat
    var filtre by remember { mutableStateOf<Format?>(null) }
    var colleccio by remember { mutableStateOf<String?>(null) }   // colleccio activa
    var nomesLlegint by remember { mutableStateOf(false) }
    // Preferences are loaded once, when the screen first enters composition; later changes go
    // through prefsEstat and re-key llistat and grups.
    val prefsEstat = remember { mutableStateOf(PrefsBiblio.carrega()) }
    var prefs by prefsEstat
    val menuOrdreEstat = remember { mutableStateOf(false) }
    var menuOrdre by menuOrdreEstat
    val menuVistaEstat = remember { mutableStateOf(false) }
    var menuVista by menuVistaEstat
    val menuGrupEstat = remember { mutableStateOf(false) }
    var menuGrup by menuGrupEstat
    val carpetesObertEstat = remember { mutableStateOf(false) }
    var carpetesObert by carpetesObertEstat
    val sincroObertEstat = remember { mutableStateOf(false) }
    var sincroObert by sincroObertEstat
    var fitxa by remember { mutableStateOf<Llibre?>(null) }
    val quantAEstat = remember { mutableStateOf(false) }
    var quantA by quantAEstat
    val novaEstat = remember { mutableStateOf<VersioNova?>(null) }
    var nova by novaEstat
    // Keyed on Unit, so the version check runs once per time the screen enters composition. It
    // fills novaEstat, and that makes the banner appear.
    LaunchedEffect(Unit) { comprovaNovaVersio(novaEstat) }

    // A fresh copy is taken on every recomposition. Remember keys are compared by equality, so a
    // copy with the same contents does not recompute llegint or llistat.
    val progres = bib.progres.toMap()
    // En curs: només els que han començat i no s'han acabat, els més avançats primer (fins a 10).
    val llegint = remember(bib.llibres, progres) {
        // A book with no progress entry counts as 0 and is left out. For example, 0.5 is kept,
        // while 0.99 counts as finished and is excluded.
        bib.llibres
            .filter { (progres[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .sortedByDescending { progres[it.cami]?.percent ?: 0f }
            .take(10)
    }
    // Llista final: filtres + cerca + ordre.
    val llistat = remember(bib.llibres, cerca, filtre, colleccio, nomesLlegint, progres, bib.colleccions, prefs.ordre) {
        // The search is case-insensitive and matches titles only. A blank query becomes empty, and
        // then every book passes.
        val q = cerca.trim().lowercase()
        // An active collection name that is missing from the map yields an empty set, so no books
        // pass. The map is not treated as a null "no filter".
        val enColleccio = colleccio?.let { bib.colleccions[it] ?: emptySet() }
        // The filters are ANDed: format, collection, "reading" (same 0.001–0.98 range as llegint)
        // and the search must all pass. sortedWith is stable, so books that tie keep their library
        // order.
        bib.llibres.asSequence()
            .filter { filtre == null || it.format == filtre }
            .filter { enColleccio == null || it.cami in enColleccio }
            .filter { !nomesLlegint || (progres[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .filter { q.isEmpty() || it.titol.lowercase().contains(q) }
            .let { list ->
                when (prefs.ordre) {
                    // Primer els llegits més recentment; a igualtat, els fitxers més nous.
                    Ordre.RECENTS -> list.sortedWith(ComparaModificatDescendentPrevi(ComparaLecturaDescendent(progres)))
                    // ComparaTitol compares lowercased titles, so "alba" and "Alba" tie and keep
                    // their library order.
                    Ordre.TITOL -> list.sortedWith(ComparaTitol())
                    // Books without an author come last.
                    Ordre.AUTOR -> list.sortedWith(ComparaAutor())
                    // The newest modification time comes first.
                    Ordre.AFEGITS -> list.sortedWith(ComparaModificatDescendent())
                    // The largest file comes first.
                    Ordre.MIDA -> list.sortedWith(ComparaMidaDescendent())
                }
            }
            .toList()
    }

    // Agrupació: parelles etiqueta -> llibres. Etiqueta null -> una sola llista sense capçalera.
    val grups = remember(llistat, prefs.grup, bib.colleccions) {
        // Each pair is (header label, books). A null label is emitted without a header row.
        when (prefs.grup) {
            Grup.CAP -> listOf<Pair<String?, List<Llibre>>>(null to llistat)
            // thenBy { it } matters because toSortedMap merges keys that compare as 0. Without it,
            // "Rodoreda" and "rodoreda" would collapse into one group and one list of books would
            // be lost.
            Grup.AUTOR -> llistat.groupBy { it.autor ?: "Autor desconegut" }.toSortedMap(compareBy<String> { it.lowercase() }.thenBy { it }).toList()
            // "Sense sèrie" goes last.
            Grup.SERIE -> llistat.groupBy { it.serie ?: "Sense sèrie" }.toSortedMap(ComparaSerie().thenBy { it }).toList()
            // This group is not sorted. groupBy keeps the order in which each format first appears
            // in the already sorted llistat.
            Grup.FORMAT -> llistat.groupBy { it.format.etiqueta }.toList()
            // The label is the name of the book's parent folder, for both '/' and '\\' separators.
            // Example: "/sd/Llibres/Tolkien/hobbit.epub" → "/sd/Llibres/Tolkien" → "Tolkien".
            Grup.CARPETA -> llistat.groupBy {
                // When a separator is missing, substringBeforeLast and substringAfterLast return
                // the whole string, so a bare name such as "x.epub" becomes its own group.
                it.cami.substringBeforeLast('/').substringBeforeLast('\\')
                    .substringAfterLast('/').substringAfterLast('\\')
            }.toSortedMap(compareBy<String> { it.lowercase() }.thenBy { it }).toList()
            // A book in several collections appears under each of them. Its item key includes the
            // group label, so the keys stay distinct.
            Grup.COLLECCIO -> {
                // Groups follow the map's iteration order of collections, and empty collections
                // are dropped.
                val perColleccio = bib.colleccions.map { (n, c) ->
                    n to llistat.filter { it.cami in c }
                }.filter { it.second.isNotEmpty() }
                // This collects the books that belong to no collection; they come last under a
                // fixed label.
                val sense = llistat.filter { l -> bib.colleccions.values.none { l.cami in it } }
                (perColleccio + listOf("Sense col·lecció" to sense)).filter { it.second.isNotEmpty() }
            }
        }
    }

    // The rows are the top bar, the scan indicator, the update banner, the search box, the chips,
    // then the content.
    Column(
        modifier = Modifier.fillMaxSize().background(Xoriguer.fons),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar is given the state objects and toggles the menus, search and dialogs by
        // writing to them.
        BoxWithConstraints {
            barraSuperior(ves, scope, bib, cercantEstat, cercaEstat, menuVistaEstat, prefsEstat, menuOrdreEstat, menuGrupEstat, carpetesObertEstat, sincroObertEstat, quantAEstat)
        }

        // This shows a thin progress bar while a scan is running.
        if (bib.escanejant) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Xoriguer.taronja, trackColor = Xoriguer.fons
            )
        }

        // Dismissing the banner clears nova, so it hides until a new version is stored again.
        nova?.let { v -> AvisVersioNova(v) { nova = null } }

        // Caixa de cerca (només amb la lupa).
        if (cercant) {
            OutlinedTextField(
                value = cerca, onValueChange = { cerca = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text("Cerca per títol") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Xoriguer.taronja, cursorColor = Xoriguer.taronja
                ),
            )
        }

        // Xips de filtre: Tots / Llegint / una pastilla per col·lecció / per format.
        val formats = remember(bib.llibres) { bib.llibres.map { it.format }.distinct().sortedBy { it.ordinal } }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // "Tots" is shown as selected only when none of the three filters is active, and
            // tapping it clears all three together.
            Xip("Tots (${bib.llibres.size})", filtre == null && !nomesLlegint && colleccio == null) { filtre = null; nomesLlegint = false; colleccio = null }
            // This is a toggle, and it combines with any collection or format filter.
            Xip("Llegint", nomesLlegint) { nomesLlegint = !nomesLlegint }
            // Una pastilla per col·lecció: en prémer-ne una només es veuen els seus llibres.
            // Tornar a triar la col·lecció o el format actiu treu el filtre.
            bib.colleccions.keys.forEach { c ->
                Xip("📚 $c", colleccio == c) { colleccio = if (colleccio == c) null else c }
            }
            // The format chips list only formats present in the library, in enum declaration
            // order.
            formats.forEach { f ->
                Xip(f.etiqueta, filtre == f) { filtre = if (filtre == f) null else f }
            }
        }

        // The permission check comes first, so without access the screen never shows the "no
        // books" message.
        if (!Plataforma.tePermisFitxers()) {
            // The button asks the platform for file access and does nothing else here.
            Buit("Per trobar els llibres del dispositiu cal el permís d'accés als fitxers.", "Dona permís") { Plataforma.demanaPermisFitxers() }
        } else if (bib.llibres.isEmpty()) {
            // An empty library during a scan is shown as "searching", not as "no books".
            if (bib.escanejant) {
                Buit("Cercant llibres…")
            } else {
                // This button navigates to the free-books section through ves.
                Buit("No s'ha trobat cap llibre a les carpetes.\nAfegeix-ne una, o baixa'n de gratuïts.", "Llibres gratuïts") { ves(Seccio.GRATUITS) }
            }
        } else {
            // The "continue reading" strip is shown only on the unfiltered, unsearched view, so it
            // never duplicates a filtered result.
            val mostraLlegint = llegint.isNotEmpty() && cerca.isBlank() && filtre == null && !nomesLlegint && colleccio == null
            // Obre la fitxa del llibre premut.
            val premut = remember<(Llibre) -> Unit> { { fitxa = it } }
            // Grid views and list views share the same grups and differ only in container and
            // tile.
            when (prefs.vista) {
                // The miniature view packs narrower cells with tighter spacing than the standard
                // grid.
                Vista.QUADRICULA, Vista.MINIATURES -> {
                    val mini = prefs.vista == Vista.MINIATURES
                    // Adaptive fits as many columns of at least the given width as the screen
                    // allows, for example 78 dp cells for miniatures.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(if (mini) 78.dp else 118.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (mini) 8.dp else 12.dp),
                        verticalArrangement = Arrangement.spacedBy(if (mini) 8.dp else 16.dp),
                    ) {
                        // The progress map is reduced to percent values for the tiles.
                        llegintGridContent(mostraLlegint, grups, llegint, bib, obre, premut, mini, progres.mapValues { it.value.percent })
                    }
                }
                // The list spacing is 2 dp for the brief rows and 10 dp for the full rows.
                Vista.COMPLETA, Vista.BREU -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(if (prefs.vista == Vista.BREU) 2.dp else 10.dp),
                    ) {
                        // prefs is passed so the list content can choose between brief and full
                        // rows.
                        llegintListContent(mostraLlegint, grups, llegint, bib, obre, premut, progres.mapValues { it.value.percent }, prefs)
                    }
                }
            }
        }
    }

    // Each dialog is composed only while its flag is true. Its tancar callback resets that flag,
    // which is the only way shown here to close it.
    // Closing the folder dialog always starts a new scan, so added or removed folders are
    // reflected.
    if (carpetesObert) DialegCarpetes(bib) { carpetesObert = false; scope.launch { bib.escaneja() } }
    // This dialog only closes itself; no scan follows.
    if (sincroObert) DialegSincronitzacio(bib) { sincroObert = false }
    // The second callback stores a version found from the about dialog in nova, which shows the
    // same banner as the start-up check.
    if (quantA) DialegQuantA({ quantA = false }) { v -> nova = v }
    // "Open" from the sheet closes the sheet before calling obre; dismissing it only clears fitxa.
    fitxa?.let { llibre -> FitxaLlibre(llibre, bib, { l -> fitxa = null; obre(l) }) { fitxa = null } }
}

/**
 * A themed filter chip. The selected state swaps to the orange container with a dark label, and
 * the chip has no border.
 */
@Composable
private fun Xip(text: String, actiu: Boolean, onClick: () -> Unit) {
    // The selected state comes only from actiu; the caller's onClick must update that state for
    // the chip to change.
    FilterChip(selected = actiu, onClick = onClick,
        label = { Text(text, style = MaterialTheme.typography.labelMedium) }, shape = RoundedCornerShape(16.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Xoriguer.ui, selectedContainerColor = Xoriguer.taronja,
            labelColor = Xoriguer.txt, selectedLabelColor = Xoriguer.fons),
        border = null)
}

/**
 * Sort order for the "author" option.
 */
private class ComparaAutor : Comparator<Llibre> {
    // Els llibres sense autor queden al final
    override fun compare(a: Llibre, b: Llibre): Int =
        compareValues((a.autor ?: "\uFFFF").lowercase(),
                      (b.autor ?: "\uFFFF").lowercase())
}

/**
 * Newest read first, by darreraLectura. Books with no progress count as 0 and sort after every
 * book that has a positive darreraLectura.
 */
private class ComparaLecturaDescendent(private val progres: Map<String, Progres>) : Comparator<Llibre> {
    /**
     * The arguments are swapped to get descending order. Example: a=100 and b=200 give
     * compareValues(200, 100) > 0, so b comes first.
     */
    override fun compare(a: Llibre, b: Llibre): Int =
        compareValues((progres[b.cami]?.darreraLectura ?: 0L),
                      (progres[a.cami]?.darreraLectura ?: 0L))
}

/**
 * Sorts by size in descending order, by swapping a and b.
 */
private class ComparaMidaDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre, b: Llibre): Int = compareValues(b.mida, a.mida)
}

/**
 * Sorts by modification time in descending order, by swapping a and b.
 */
private class ComparaModificatDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre, b: Llibre): Int = compareValues(b.modificat, a.modificat)
}

/**
 * Runs the given comparator first and uses the newest modification time only to break its ties.
 */
private class ComparaModificatDescendentPrevi(private val previous: Comparator<Llibre>) : Comparator<Llibre> {
    override fun compare(a: Llibre, b: Llibre): Int {
        // The result of the wrapped comparator decides whenever it is nonzero.
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
               else compareValues(b.modificat, a.modificat)
    }
}

/**
 * Orders series labels case-insensitively, with the "Sense sèrie" label placed last.
 */
private class ComparaSerie : Comparator<String> {
    // "Sense sèrie" queda al final
    override fun compare(a: String, b: String): Int {
        // Only the exact label produced by the grouping is remapped; any other string is
        // lowercased.
        val strA = if (a == "Sense sèrie") "\uFFFF" else a.lowercase()
        val strB = if (b == "Sense sèrie") "\uFFFF" else b.lowercase()
        // Case variants compare as 0 here. The caller's thenBy keeps them as separate map keys.
        return compareValues(strA, strB)
    }
}

/**
 * Orders titles ignoring case.
 */
private class ComparaTitol : Comparator<Llibre> {
    /**
     * Titles are lowercased before comparing, so books whose titles differ only in case keep their
     * input order.
     */
    override fun compare(a: Llibre, b: Llibre): Int =
        compareValues(a.titol.lowercase(), b.titol.lowercase())
}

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
    // The strip and the "Tota la biblioteca" header each span a full grid line, so they are not
    // squeezed into one cell.
    if (mostraLlegint) {
        item(span = { GridItemSpan(maxLineSpan) }) { Continua(llegint, bib, obre, premut) }
        item(span = { GridItemSpan(maxLineSpan) }) { Seccio("Tota la biblioteca") }
    }
    grups.forEach { ll ->
        val (titol, lls) = ll
        if (titol != null) {
            // The "g" prefix keeps header keys apart from book keys, which start with the group
            // label.
            item(key = "g$titol", span = { GridItemSpan(maxLineSpan) }) { Seccio("$titol · ${lls.size}") }
        }
        // The group label is part of the key because the same book can appear in two collection
        // groups.
        items(lls, key = { titol.orEmpty() + it.cami }) { l ->
            // Les miniatures són només la portada: en una cel·la de 78 dp no hi cap cap text.
            if (mini) Portada(l, Modifier.combinedClickable(onLongClick = { premut(l) }, onClick = { obre(l) }))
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
    prefs: PrefsBiblio,
) {
    // These are the same leading items as in the grid, without span handling.
    if (mostraLlegint) {
        item { Continua(llegint, bib, obre, premut) }
        item { Seccio("Tota la biblioteca") }
    }
    grups.forEach { ll ->
        val (titol, lls) = ll
        // The header shows the label and the number of books in the group.
        if (titol != null) item(key = "g$titol") { Seccio("$titol · ${lls.size}") }
        // Keys combine the group label and the path, as in the grid.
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
    // The flag is cleared first, so the dialog leaves composition while the scan runs in the
    // coroutine.
    carpetesObert.value = false
    scope.launch { bib.escaneja() }
}

/** Desa la versió nova rebuda. */
private fun posaNova(
    nova: MutableState<cat.xoriguer.lectura.dades.VersioNova?>,
    it: cat.xoriguer.lectura.dades.VersioNova,
) {
    // Writing this state makes the version banner show on the next recomposition.
    nova.value = it
}

/** Tanca la fitxa i obre el llibre. */
private fun obreDesDeFitxa(
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    fitxa: MutableState<cat.xoriguer.lectura.dades.Llibre?>,
    it: cat.xoriguer.lectura.dades.Llibre,
) {
    // The sheet is cleared before obre runs.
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
 * Section header in uppercase orange with wide letter spacing. The top padding separates it from
 * the item above.
 */
@Composable
internal fun Seccio(t: String) = Text(t.uppercase(), color = Xoriguer.taronja, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 4.dp))

/**
 * The "continue reading" block: a header and a horizontal strip of tiles.
 */
@Composable
private fun Continua(llibres: List<Llibre>, bib: Biblioteca, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    // The horizontal strip sits inside a vertical lazy container, which is possible because the
    // two scroll on different axes.
    Column {
        Seccio("Continua llegint")
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each tile is wrapped at 110 dp, and its key is prefixed "c" so it cannot clash with
            // other book keys.
            llibresRow(llibres, bib, obre, premut)
        }
    }
}

// One book tile of the library screen: cover, progress bar, title and author.
// A tap opens the book, a long press hands it to the context menu.
@Composable
private fun CasellaLlibre(l: Llibre, percent: Float?, obre: (Llibre) -> Unit, premut: (Llibre) -> Unit) {
    // The whole column is the click target, so a tap or long press on the cover, bar or text
    // behaves the same.
    Column(
        modifier = Modifier.combinedClickable(onLongClick = {
            premut(l)
        }, onClick = {
            obre(l)
        }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The cover fills the cell width, so its size follows the grid column.
        Portada(l, Modifier.fillMaxWidth())
        // The progress bar sits under the cover and receives the raw percent, which may be null.
        BarraProgres(percent)

        // Titles are cut at two lines so tiles in one row stay close in height.
        Text(
            text = l.titol, color = Xoriguer.txt, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2,

            )
        // The author line is left out when there is no author, so the tile becomes shorter.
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
    // The clip comes before the background and the click handler, so both the fill and the ripple
    // follow the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Xoriguer.ui)
            .combinedClickable(onLongClick = { premut(l) }, onClick = { obre(l) })
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover has a fixed width; the weighted column takes the rest of the width before the
        // menu button.
        Portada(l, Modifier.width(54.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(l.titol, color = Xoriguer.txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Author and series are joined with " · ". When both are null, the file name is shown
            // instead.
            val sub = listOfNotNull(l.autor, l.serie).joinToString(" · ").ifEmpty { l.nomFitxer }
            Text(sub, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The percent is truncated, for example 0.456 → "45 %". When percent is null, that
            // part is omitted.
            val info = "${l.format.etiqueta} · ${mida(l.mida)}" +
                (percent?.let { " · ${(it * 100).toInt()} %" } ?: "")
            Text(info, color = Xoriguer.mut, fontSize = 11.sp)
            // Barra de progrés de lectura.
            BarraProgres(percent)
        }
        // The "⋮" button calls premut, the same as a long press on the row.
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
    // A compact one-line row with no cover. Clip, click and padding are applied in the same order
    // as in FilaLlibre.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .combinedClickable(onClick = { obre(l) }, onLongClick = { premut(l) })
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 48 dp column keeps the titles aligned across rows.
        Text(l.format.etiqueta, Modifier.width(48.dp), Xoriguer.taronja, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // The weighted title takes the remaining space and is cut to one line.
        Text(
            l.titol, Modifier.weight(1f), Xoriguer.txt, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The author is capped at 160 dp, so a long name cannot push the title off the row.
        l.autor?.let {
            Text(
                it, Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 160.dp), Xoriguer.mut, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The percent is truncated to a whole number, and the text is left out when percent is
        // null.
        percent?.let {
            Text(
                "${(it * 100).toInt()} %", Modifier.padding(start = 8.dp),
                Xoriguer.mut, fontSize = 11.sp
            )
        }
    }
}

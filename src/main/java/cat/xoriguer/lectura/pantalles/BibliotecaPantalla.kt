package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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

@Composable
fun BibliotecaPantalla(
    bib: Biblioteca,
    ves: (Seccio) -> Unit,
    obre: (Llibre) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val cercaEstat = remember { mutableStateOf("") }
    var cerca by cercaEstat
    val cercantEstat = remember { mutableStateOf(false) }
    var cercant by cercantEstat
    var filtre by remember { mutableStateOf<Format?>(null) }
    var colleccio by remember { mutableStateOf<String?>(null) }   // colleccio activa
    var nomesLlegint by remember { mutableStateOf(false) }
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
    // The Unit key runs the version check once, when the screen enters composition.
    LaunchedEffect(Unit) { comprovaNovaVersio(novaEstat) }

    // This map is rebuilt on every recomposition, but remember compares keys by equality. A map
    // with the same contents does not force the lists to be recomputed.
    val progres = bib.progres.toMap()
    // En curs: només els que han començat i no s'han acabat, els més avançats primer (fins a 10).
    val llegint = remember(bib.llibres, progres) {
        // Only books with progress between 0.1% and 98% count as being read, so books with no
        // entry (taken as 0) and finished ones are left out. For example, 0.5 is kept and 0.99 is
        // not. The ten most advanced are kept.
        bib.llibres
            .filter { (progres[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .sortedByDescending { progres[it.cami]?.percent ?: 0f }
            .take(10)
    }
    // Llista final: filtres + cerca + ordre.
    val llistat = remember(bib.llibres, cerca, filtre, colleccio, nomesLlegint, progres, bib.colleccions, prefs.ordre) {
        // The query is trimmed and lowercased, and the title is lowercased too, so matching
        // ignores case. A blank query matches every book.
        val q = cerca.trim().lowercase()
        // A selected collection missing from bib.colleccions becomes an empty set, so nothing is
        // shown rather than everything. Null means there is no collection filter.
        val enColleccio = colleccio?.let { bib.colleccions[it] ?: emptySet() }
        bib.llibres.asSequence()
            .filter { filtre == null || it.format == filtre }
            .filter { enColleccio == null || it.cami in enColleccio }
            .filter { !nomesLlegint || (progres[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .filter { q.isEmpty() || it.titol.lowercase().contains(q) }
            .let { list ->
                when (prefs.ordre) {
                    // Primer els llegits més recentment; a igualtat, els fitxers més nous.
                    Ordre.RECENTS -> list.sortedWith(ComparaModificatDescendentPrevi(ComparaLecturaDescendent(progres)))
                    Ordre.TITOL -> list.sortedWith(ComparaTitol())
                    // Books without an author come last.
                    Ordre.AUTOR -> list.sortedWith(ComparaAutor())
                    Ordre.AFEGITS -> list.sortedWith(ComparaModificatDescendent())
                    Ordre.MIDA -> list.sortedWith(ComparaMidaDescendent())
                }
            }
            .toList()
    }

    // Agrupació: parelles etiqueta -> llibres. Etiqueta null -> una sola llista sense capçalera.
    val grups = remember(llistat, prefs.grup, bib.colleccions) {
        when (prefs.grup) {
            // A single group with a null label is drawn as one list with no header.
            Grup.CAP -> listOf<Pair<String?, List<Llibre>>>(null to llistat)
            // Group labels are sorted ignoring case.
            Grup.AUTOR -> llistat.groupBy { it.autor ?: "Autor desconegut" }.toSortedMap(compareBy<String> { it.lowercase() }).toList()
            // "Sense sèrie" goes last.
            Grup.SERIE -> llistat.groupBy { it.serie ?: "Sense sèrie" }.toSortedMap(ComparaSerie()).toList()
            // Format groups keep the order in which each format first appears in the sorted list.
            Grup.FORMAT -> llistat.groupBy { it.format.etiqueta }.toList()
            Grup.CARPETA -> llistat.groupBy {
                // This drops the file name and keeps the name of the folder that holds the book,
                // with either separator. For example, "/sdcard/Llibres/Poesia/a.epub" becomes
                // "Poesia", and "C:\Llibres\Novel·la\b.pdf" becomes "Novel·la".
                it.cami.substringBeforeLast('/').substringBeforeLast('\\')
                    .substringAfterLast('/').substringAfterLast('\\')
            }.toSortedMap(compareBy<String> { it.lowercase() }).toList()
            Grup.COLLECCIO -> {
                // A book in several collections appears under each of them. Books in no collection
                // go to a final "Sense col·lecció" group. Empty groups are dropped.
                val perColleccio = bib.colleccions.map { (n, c) ->
                    n to llistat.filter { it.cami in c }
                }.filter { it.second.isNotEmpty() }
                val sense = llistat.filter { l -> bib.colleccions.values.none { l.cami in it } }
                (perColleccio + listOf("Sense col·lecció" to sense)).filter { it.second.isNotEmpty() }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Xoriguer.fons),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints {
            contingutCaixa(ves, scope, bib, cercantEstat, cercaEstat, menuVistaEstat, prefsEstat, menuOrdreEstat, menuGrupEstat, carpetesObertEstat, sincroObertEstat, quantAEstat)
        }

        if (bib.escanejant) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Xoriguer.taronja, trackColor = Xoriguer.fons
            )
        }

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
            // "Tots" clears all three filters and is shown as active only when none is set. The
            // count is always the whole library.
            Xip("Tots (${bib.llibres.size})", filtre == null && !nomesLlegint && colleccio == null) { filtre = null; nomesLlegint = false; colleccio = null }
            Xip("Llegint", nomesLlegint) { nomesLlegint = !nomesLlegint }
            // Una pastilla per col·lecció: en prémer-ne una només es veuen els seus llibres.
            // Tornar a triar la col·lecció o el format actiu treu el filtre.
            bib.colleccions.keys.forEach { c ->
                Xip("📚 $c", colleccio == c) { colleccio = if (colleccio == c) null else c }
            }
            formats.forEach { f ->
                Xip(f.etiqueta, filtre == f) { filtre = if (filtre == f) null else f }
            }
        }

        // The permission check comes first. Without it, an empty library would wrongly say that no
        // books were found.
        if (!Plataforma.tePermisFitxers()) {
            Buit("Per trobar els llibres del dispositiu cal el permís d'accés als fitxers.", "Dona permís") { Plataforma.demanaPermisFitxers() }
        } else if (bib.llibres.isEmpty()) {
            if (bib.escanejant) {
                Buit("Cercant llibres…")
            } else {
                Buit("No s'ha trobat cap llibre a les carpetes.\nAfegeix-ne una, o baixa'n de gratuïts.", "Llibres gratuïts") { ves(Seccio.GRATUITS) }
            }
        } else {
            // The "En curs" row only shows in the unfiltered, unsearched view, so it never
            // contradicts the filtered list below.
            val mostraLlegint = llegint.isNotEmpty() && cerca.isBlank() && filtre == null && !nomesLlegint && colleccio == null
            // Obre la fitxa del llibre premut.
            val premut = remember<(Llibre) -> Unit> { { fitxa = it } }
            when (prefs.vista) {
                Vista.QUADRICULA, Vista.MINIATURES -> {
                    val mini = prefs.vista == Vista.MINIATURES
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(if (mini) 78.dp else 118.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (mini) 8.dp else 12.dp),
                        verticalArrangement = Arrangement.spacedBy(if (mini) 8.dp else 16.dp),
                    ) {
                        llegintGridContent(mostraLlegint, grups, llegint, bib, obre, premut, mini, progres.mapValues { it.value.percent })
                    }
                }
                Vista.COMPLETA, Vista.BREU -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(if (prefs.vista == Vista.BREU) 2.dp else 10.dp),
                    ) {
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
    if (sincroObert) DialegSincronitzacio(bib) { sincroObert = false }
    if (quantA) DialegQuantA({ quantA = false }) { v -> nova = v }
    // Opening a book from its card closes the card before calling obre.
    fitxa?.let { llibre -> FitxaLlibre(llibre, bib, { l -> fitxa = null; obre(l) }) { fitxa = null } }
}

@Composable
private fun Xip(text: String, actiu: Boolean, onClick: () -> Unit) {
    // Border is removed, so only the container colour marks selection: orange when active, with
    // the label taking the background colour.
    FilterChip(selected = actiu, onClick = onClick,
        label = { Text(text, style = MaterialTheme.typography.labelMedium) }, shape = RoundedCornerShape(16.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Xoriguer.ui, selectedContainerColor = Xoriguer.taronja,
            labelColor = Xoriguer.txt, selectedLabelColor = Xoriguer.fons),
        border = null)
}

private class ComparaAutor : Comparator<Llibre> {
    // Els llibres sense autor queden al final
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues((a!!.autor ?: "\uFFFF").lowercase(),
                      (b!!.autor ?: "\uFFFF").lowercase())
}

/**
 * Most recently read first; books with no progress entry count as time 0 and so sort last.
 */
private class ComparaLecturaDescendent(private val progres: Map<String, Progres>) : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues((progres[b!!.cami]?.darreraLectura ?: 0L),
                      (progres[a!!.cami]?.darreraLectura ?: 0L))
}

/**
 * Largest size first, because b is compared before a.
 */
private class ComparaMidaDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int = compareValues(b!!.mida, a!!.mida)
}

/**
 * Newest modification first, because b is compared before a.
 */
private class ComparaModificatDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int = compareValues(b!!.modificat, a!!.modificat)
}

/**
 * Keeps the order of the previous comparator and breaks its ties by newest modification first.
 */
private class ComparaModificatDescendentPrevi(private val previous: Comparator<Llibre>) : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
               else compareValues(b!!.modificat, a!!.modificat)
    }
}

private class ComparaSerie : Comparator<String> {
    // "Sense sèrie" queda al final
    override fun compare(a: String?, b: String?): Int {
        // The exact label is matched before lowercasing and replaced by U+FFFF so it sorts last.
        val strA = if (a == "Sense sèrie") "\uFFFF" else a!!.lowercase()
        val strB = if (b == "Sense sèrie") "\uFFFF" else b!!.lowercase()
        return compareValues(strA, strB)
    }
}

/**
 * Orders titles ignoring case; null books throw.
 */
private class ComparaTitol : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues(a!!.titol.lowercase(), b!!.titol.lowercase())
}

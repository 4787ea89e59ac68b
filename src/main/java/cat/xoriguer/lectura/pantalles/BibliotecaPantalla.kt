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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch

@Composable
fun BibliotecaPantalla(
    bib: Biblioteca,
    ves: (Seccio) -> Unit,
    obre: (Llibre) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var cerca by remember { mutableStateOf("") }
    var cercant by remember { mutableStateOf(false) }
    var filtre by remember { mutableStateOf<Format?>(null) }
    var colleccio by remember { mutableStateOf<String?>(null) }   // colleccio activa
    var nomesLlegint by remember { mutableStateOf(false) }
    var prefs by remember { mutableStateOf(PrefsBiblio.carrega()) }
    var menuOrdre by remember { mutableStateOf(false) }
    var menuVista by remember { mutableStateOf(false) }
    var menuGrup by remember { mutableStateOf(false) }
    var carpetesObert by remember { mutableStateOf(false) }
    var sincroObert by remember { mutableStateOf(false) }
    var fitxa by remember { mutableStateOf<Llibre?>(null) }
    var quantA by remember { mutableStateOf(false) }
    var nova by remember { mutableStateOf<VersioNova?>(null) }
    // The Unit key runs the version check once, when the screen enters composition.
    LaunchedEffect(Unit) { nova = cat.xoriguer.lectura.dades.comprovaVersio() }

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
                    // Primer els de més progrés; a igualtat, els afegits més recentment.
                    Ordre.RECENTS -> list.sortedWith(compareByDescending<Llibre> { progres[it.cami]?.percent ?: 0f }.thenByDescending { it.afegit })
                    Ordre.TITOL -> list.sortedBy { it.titol }
                    // With sortedBy, books without an author come first.
                    Ordre.AUTOR -> list.sortedBy { it.autor }
                    Ordre.AFEGITS -> list.sortedByDescending { it.afegit }
                    Ordre.MIDA -> list.sortedByDescending { it.mida }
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
            Grup.SERIE -> llistat.groupBy { it.serie ?: "Sense sèrie" }.toSortedMap(compareBy<String> { it.lowercase() }).toList()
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
            contingutCaixa(ves, scope, bib, cercant, cerca, menuVista, prefs, menuOrdre, menuGrup, carpetesObert, sincroObert, quantA)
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
                        contingutQuadricula(mostraLlegint, grups, llegint, bib, obre, premut, mini, progres, this)
                    }
                }
                Vista.COMPLETA, Vista.BREU -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(if (prefs.vista == Vista.BREU) 2.dp else 10.dp),
                    ) {
                        contingutLlista(mostraLlegint, grups, llegint, bib, obre, premut, progres, prefs, this)
                    }
                }
            }
        }
    }

    // Closing the folder dialog always starts a new scan, so added or removed folders are
    // reflected.
    if (carpetesObert) DialegCarpetes(bib) { carpetesObert = false; scope.launch { bib.escaneja() } }
    if (sincroObert) DialegSincronitzacio(bib) { sincroObert = false }
    if (quantA) DialegQuantA({ quantA = false }) { v -> nova = v }
    // Opening a book from its card closes the card before calling obre.
    fitxa?.let { llibre -> FitxaLlibre(llibre, bib, { l -> fitxa = null; obre(l) }) { fitxa = null } }
}

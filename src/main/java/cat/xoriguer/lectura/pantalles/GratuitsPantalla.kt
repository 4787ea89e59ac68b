/*
 * Lets the user pick a free-book source (the predefined ones plus saved OPDS catalogues), search
 * or filter it, move through its sub-catalogues, page through results and download entries.
 * GratuitsPantalla keeps every piece of screen state in remembered MutableStates and hands them to
 * carrega. carrega runs Cataleg.cerca on the screen's coroutine scope and writes back either the
 * page or the error. The stack pila holds the sub-catalogue URLs entered, and its top is the base
 * of every new search. FilaCataleg draws one entry and picks its action from the EstatBaixada kept
 * per download URL, and ImatgeWeb fetches covers off the UI thread.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.PaginaCataleg
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Llibres gratuïts: tria d'una font (Wikisource, Gutenberg o un catàleg OPDS propi), cerca,
 * navegació pels subcatàlegs i baixada a la biblioteca.
 */
@Composable
fun GratuitsPantalla(bib: Biblioteca, obre: (Llibre) -> Unit, enrere: () -> Unit) {
    // Coroutines launched through this scope by carrega are cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed by download URL, so a row keeps its state while the list is reloaded or paged.
    val baixades = remember { mutableStateMapOf<String, EstatBaixada>() }
    // Stack of sub-catalogue URLs inside the current source; empty means the source's root. Its
    // last element is the url every new search starts from, and tornar pops it.
    val pila = remember { mutableStateOf<List<String>>(emptyList()) }
    // Set by carrega before it launches, and cleared when the response for the still-current
    // source has been applied.
    val carregant = remember { mutableStateOf(false) }
    // Message of the last failed load, or null. Each carrega clears it first, so a retry hides the
    // old message straight away.
    val error = remember { mutableStateOf<String?>(null) }
    // Null shows the list of sources; non-null shows that source's search. carrega also compares
    // it by identity to drop responses for a source that has been left.
    val font = remember { mutableStateOf<FontLlibres?>(null) }
    // Results currently shown; null until the first response for the chosen source arrives.
    val pagina = remember { mutableStateOf<PaginaCataleg?>(null) }
    // Text of the search field; cerca and the paging button pass its value at the moment of the
    // call.
    val q = remember { mutableStateOf("") }
    // Read from Cataleg.meus() only on first composition; every later change is written back with
    // Cataleg.desaMeus.
    val meus = remember { mutableStateOf(Cataleg.meus()) }
    val afegint = remember { mutableStateOf(false) }
    // Snapshot read during composition; reading font.value here makes the screen recompose
    // whenever the source changes.
    val f = font.value
    // With a query the search starts again from the current sub-catalogue (or the source's root).
    val cerca = { carrega(scope, carregant, error, font, pagina, q.value, url = pila.value.lastOrNull()) }
    // Enrere: primer desfà la navegació OPDS, després torna a la llista de fonts i després surt.
    val tornar = {
        when {
            // Popping also clears the query and reloads. For example, with pila [A, B] it becomes
            // [A] and A is reloaded unfiltered; with [A] it becomes empty and cerca gets url null,
            // which loads the source's root.
            pila.value.isNotEmpty() -> {
                pila.value = pila.value.dropLast(1)
                q.value = ""
                cerca()
            }
            // pila is already empty here. Clearing pagina and error stops the next source from
            // briefly showing this one's results or failure.
            f != null -> { font.value = null; pagina.value = null; error.value = null }
            else -> enrere()
        }
    }
    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera()
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same action as the system back in this screen's order: sub-catalogue, then source,
            // then leave.
            IconButton(onClick = tornar) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tornar", tint = Xoriguer.crema)
            }
            // Weight 1 gives the titles the remaining width, so the add button stays at the end
            // and long names are ellipsised.
            Column(Modifier.weight(1f)) {
                Text(
                    f?.nom ?: "Llibres gratuïts", color = Xoriguer.crema,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Dins d'un subcatàleg, el títol del feed diu on som.
                val sub = pagina.value?.titol?.takeIf { pila.value.isNotEmpty() }
                // The feed title appears only inside a sub-catalogue; at the root the source name
                // alone is enough.
                if (sub != null) Text(sub, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1)
            }
            if (f == null) {
                // Adding catalogues is only offered on the source list, where f is null.
                IconButton(onClick = { afegint.value = true }) {
                    Icon(Icons.Default.Add, "Afegeix un catàleg", tint = Xoriguer.taronja)
                }
            }
        }
        if (f == null) {
            // Tria de la font: les predeterminades i els catàlegs OPDS propis.
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Predefined sources come first, then the user's catalogues in saved order; rows
                // are addressed by index into this combined list.
                val fonts = FontLlibres.predeterminades + meus.value
                items(fonts.size) { i ->
                    val fo = fonts[i]
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Xoriguer.ui, RoundedCornerShape(8.dp))
                            .clickable {
                                // Picking a source resets the stack and query, and nulls the page
                                // so the previous source's entries never show during loading.
                                // carrega then uses the default url null, which loads the root.
                                font.value = fo; pila.value = emptyList(); q.value = ""
                                pagina.value = null
                                carrega(scope, carregant, error, font, pagina, "")
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(fo.nom, color = Xoriguer.crema, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(fo.descripcio, color = Xoriguer.mut, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Only OPDS sources can be removed. meus.value - fo drops the first
                        // element equal to fo, and the new list is saved immediately.
                        if (fo is FontLlibres.Opds) {
                            IconButton(onClick = {
                                meus.value = meus.value - fo
                                Cataleg.desaMeus(meus.value)
                            }) { Icon(Icons.Default.Delete, "Treu el catàleg", tint = Xoriguer.mut) }
                        }
                    }
                }
            }
        } else {
            // Bound to q. Both the trailing arrow and the keyboard's Search action run cerca,
            // which uses the current stack top.
            OutlinedTextField(
                value = q.value, onValueChange = { q.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text(if (f is FontLlibres.Opds) "Filtra per títol o autor" else "Cerca títol o autor") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    IconButton(onClick = cerca) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Cerca") }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { cerca() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Xoriguer.taronja, cursorColor = Xoriguer.taronja
                ),
            )
            // Wikisource no cerca res sense consulta: se suggereixen autors.
            if (f is FontLlibres.Wikisource && q.value.isBlank()) {
                // Suggestion chips scroll sideways; tapping one fills the field and searches at
                // once.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    f.suggeriments.forEach { s ->
                        FilterChip(
                            selected = false, onClick = { q.value = s; cerca() },
                            label = { Text(s) }, shape = RoundedCornerShape(16.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Xoriguer.ui, labelColor = Xoriguer.txt),
                            border = null,
                        )
                    }
                }
            }
            // Shown above whatever is already listed, so "Més resultats" keeps the current entries
            // visible while the next page loads.
            if (carregant.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp), color = Xoriguer.taronja)
            }
            val p = pagina.value
            val err = error.value
            // Order matters: an error wins over any page, then the empty message, then the list.
            // When p is null and there is no error, only the progress bar shows.
            when {
                // The retry button runs cerca, so it reloads the current stack top with the
                // current query, not the exact failed request.
                err != null -> Buit("No s'ha pogut carregar el catàleg: $err", "Torna-ho a provar", cerca)
                // The empty message waits for loading to end. It also stays hidden for Wikisource
                // with a blank query, where the suggestion chips stand in for results.
                p != null && p.entrades.isEmpty() && !carregant.value && !(f is FontLlibres.Wikisource && q.value.isBlank()) ->
                    Buit("No s'ha trobat cap llibre.")
                p != null -> LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each entry's row comes from ContingutElement, which receives the shared
                    // states: the download map, stack, loading flag, error, source and page.
                    items(
                        p.entrades.size,
                        itemContent = ContingutElement(
                            p.entrades, scope, bib, obre, baixades, pila, carregant, error, font, pagina
                        ),
                    )
                    // Copied to a local so the click lambda captures a fixed, smart-cast non-null
                    // URL.
                    val seguent = p.seguent
                    if (seguent != null) item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // mes = true appends the next page to the current entries. Disabling
                            // the button during a load stops a second tap from fetching and
                            // appending a page again.
                            TextButton(
                                onClick = { carrega(scope, carregant, error, font, pagina, q.value, seguent, mes = true) },
                                enabled = !carregant.value,
                            ) { Text("Més resultats", color = Xoriguer.taronja) }
                        }
                    }
                }
            }
        }
    }
    // Declared after the column so the dialog overlays the screen. Adding appends the catalogue,
    // saves the list and closes the dialog.
    if (afegint.value) DialegAfegeixCataleg(
        onAfegeix = { c -> meus.value = meus.value + c; Cataleg.desaMeus(meus.value); afegint.value = false },
        onTancar = { afegint.value = false },
    )
}

/**
 * Carrega una pàgina de la font triada: la consulta, el subcatàleg o la pàgina següent que diu [url].
 * Amb [mes], les entrades s'afegeixen a les que ja hi ha.
 */
internal fun carrega(
    scope: CoroutineScope,
    carregant: MutableState<Boolean>,
    error: MutableState<String?>,
    font: MutableState<FontLlibres?>,
    pagina: MutableState<PaginaCataleg?>,
    q: String,
    url: String? = null,
    mes: Boolean = false,
) {
    // With no source chosen nothing happens, and the loading flag is left untouched.
    val f = font.value ?: return
    // Flags are set synchronously, before the coroutine starts, so the progress bar and the
    // cleared error show in the same frame as the request.
    carregant.value = true
    error.value = null
    scope.launch {
        // runCatching turns any exception from the fetch into a failure instead of ending the
        // coroutine.
        val r = runCatching { Cataleg.cerca(f, q, seguent = url) }
        // La resposta d'una font que ja s'ha deixat no omple la pàgina de la nova.
        if (font.value !== f) return@launch
        r.onSuccess { p ->
            pagina.value = if (mes) p.copy(entrades = pagina.value?.entrades.orEmpty() + p.entrades) else p
        }.onFailure { error.value = it.message ?: "Error de xarxa" }
        carregant.value = false
    }
}

/** Una entrada del catàleg: portada, títol, autor, resum, idioma i l'acció que toca segons l'estat. */
@Composable
internal fun FilaCataleg(
    e: EntradaCataleg,
    estat: EstatBaixada?,
    baixa: () -> Unit,
    obre: (Llibre) -> Unit,
    navega: () -> Unit,
) {
    // The whole row is clickable only for entries that open a sub-catalogue; downloadable entries
    // act only through their end button.
    Row(
        Modifier.fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(8.dp))
            .clickable(enabled = e.navega != null, onClick = navega)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Les entrades sense portada (Wikisource, subcatàlegs) no hi deixen forat.
        if (e.portada != null) {
            // Covers get a fixed 54×80 dp box, so rows line up whether or not the image has
            // loaded.
            ImatgeWeb(e.portada, e.titol, Modifier.size(width = 54.dp, height = 80.dp))
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                e.titol, color = Xoriguer.crema, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            e.autor?.let { Text(it, color = Xoriguer.mut, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            e.resum?.let { Text(it, color = Xoriguer.txt, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            e.idioma?.let { Text(it, color = Xoriguer.taronja, fontSize = 11.sp) }
            // A failed download shows its message under the text, and the end button becomes a
            // retry.
            if (estat is EstatBaixada.Error) Text(estat.missatge, color = Xoriguer.taronja, fontSize = 12.sp)
        }
        when {
            // Checked in order: a navigable entry always shows the open arrow, whatever its
            // download state. Otherwise null means not yet downloaded, and the other states show a
            // spinner, a read button or a retry.
            e.navega != null -> IconButton(onClick = navega) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, "Obre el catàleg", tint = Xoriguer.taronja)
            }
            estat == null -> IconButton(onClick = baixa) {
                Icon(Icons.Default.Download, "Baixa", tint = Xoriguer.taronja)
            }
            estat is EstatBaixada.Baixant ->
                CircularProgressIndicator(Modifier.padding(8.dp).size(28.dp), color = Xoriguer.taronja)
            // estat is smart-cast to Fet here, so the downloaded Llibre is passed to obre.
            estat is EstatBaixada.Fet -> TextButton(onClick = { obre(estat.llibre) }) {
                Text("Llegeix", color = Xoriguer.taronja, fontWeight = FontWeight.Bold)
            }
            estat is EstatBaixada.Error -> IconButton(onClick = baixa) {
                Icon(Icons.Default.Refresh, "Torna-ho a provar", tint = Xoriguer.taronja)
            }
        }
    }
}

/** Imatge baixada d'una URL, descodificada fora del fil de la interfície; buida mentre no arriba. */
@Composable
internal fun ImatgeWeb(url: String?, descripcio: String?, modifier: Modifier = Modifier) {
    // The producer restarts when url changes. The remembered value keeps the previous image until
    // the new one is assigned, and a null url clears it.
    val img by produceState<ImageBitmap?>(null, url) {
        value = url?.let {
            // Download and decode run on Dispatchers.Default. Any failure yields null, which
            // leaves the box as a blank placeholder.
            runCatching { withContext(Dispatchers.Default) { Plataforma.descarrega(it).decodeToImageBitmap() } }.getOrNull()
        }
    }
    // The background box is drawn even with no image, so the space stays filled and the layout
    // keeps its size.
    Box(modifier.background(Xoriguer.ui2, RoundedCornerShape(4.dp))) {
        // Crop fills the whole box and cuts off whatever does not fit its aspect ratio.
        img?.let { Image(it, descripcio, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** Diàleg per afegir un catàleg OPDS propi: nom i URL (ha de començar per http). */
@Composable
private fun DialegAfegeixCataleg(onAfegeix: (FontLlibres.Opds) -> Unit, onTancar: () -> Unit) {
    // Both fields start empty each time the dialog enters the composition, since it is composed
    // only while afegint is true.
    val nom = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    // Confirm stays disabled until the name is non-blank and the trimmed URL starts with "http",
    // which also admits "https". Both values are trimmed before the Opds source is built.
    AlertDialog(
        onDismissRequest = onTancar,
        confirmButton = {
            TextButton(
                onClick = { onAfegeix(FontLlibres.Opds(nom.value.trim(), url.value.trim())) },
                enabled = nom.value.isNotBlank() && url.value.trim().startsWith("http"),
            ) { Text("Afegeix") }
        },
        dismissButton = { TextButton(onClick = onTancar) { Text("Cancel·la") } },
        title = { Text("Catàleg OPDS") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(nom.value, { nom.value = it }, label = { Text("Nom") }, singleLine = true)
                // The raw text is stored untrimmed; trimming happens only on confirm, so
                // surrounding spaces do not block the check.
                OutlinedTextField(url.value, { url.value = it }, label = { Text("URL") }, singleLine = true)
            }
        },
    )
}

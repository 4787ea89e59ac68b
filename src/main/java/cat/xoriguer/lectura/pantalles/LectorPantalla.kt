package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.dades.capitolDe
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshotFlow

/**
 * Famílies de lletra: les genèriques directament; les altres es demanen un cop a
 * la plataforma i es guarden. Si no n'hi ha, serif.
 */
private val fontsCarregades = mutableMapOf<String, FontFamily?>()
/**
 * getOrPut treats a stored null as missing, so a font the platform can't supply is asked for again
 * on every call. Serif is used each time.
 */
fun familiaDe(font: String): FontFamily = when (font) {
    "sans" -> FontFamily.SansSerif
    "mono" -> FontFamily.Monospace
    "serif" -> FontFamily.Serif
    else -> fontsCarregades.getOrPut(font) { Plataforma.font(font) } ?: FontFamily.Serif
}

/**
 * El **lector**: contingut al mig (text o PDF, continu o per pàgines), controls a
 * dalt i a baix (reproductor de veu i barra de pàgines), i els panells d'ajustos,
 * índex, miniatures, cites, cerca i diccionari.
 */
@Composable
fun LectorPantalla(
    llibre: Llibre, bib: Biblioteca,
    anarA: Int? = null,
    tanca: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val ajustosEstat = remember { mutableStateOf(Ajustos.carrega()) }
    var ajustos by ajustosEstat
    val controlsEstat = remember { mutableStateOf(false) }
    var controls by controlsEstat
    var panellAjustos by remember { mutableStateOf(false) }
    var panellIndex by remember { mutableStateOf(false) }
    var miniatures by remember { mutableStateOf(false) }
    // Bloc seleccionat (panell de cites) i paraula oberta al diccionari.
    var seleccionat by remember { mutableStateOf<Pair<Int, Int?>?>(null) }
    var paraula by remember { mutableStateOf<String?>(null) }
    var cercant by remember { mutableStateOf(false) }
    var textCercat by remember { mutableStateOf("") }
    // Cerca: la troballa que es ressalta al text.
    var troballa by remember { mutableStateOf<Troballa?>(null) }

    // Posició inicial: la demanada (anarA) o la del progrés desat.
    val progres = remember { bib.progres[llibre.cami] }
    // The second element is a position inside the start block, taken only from a negative saved
    // offset: -1 gives 0, -4 gives 3. Any other saved offset, and any requested position (anarA),
    // gives 0.
    val posicioEstat = remember {
        mutableStateOf(
            if (anarA != null) anarA to 0
            else
                (progres?.posicio ?: 0) to (progres?.let { if (it.desplacament < 0) -it.desplacament - 1 else 0 } ?: 0)
        )
    }
    var posicio by posicioEstat
    // Desplaçament fi desat (px) dins el bloc inicial. Un valor negatiu (-n-1) no
    // són píxels: va com a segon element de la posició.
    val pxInicial = remember {
        // Only a positive saved offset counts as pixels. Zero, a negative value (the encoded form
        // above) or a requested position all start at the top of the block.
        if (anarA != null) 0 else (progres?.desplacament?.takeIf { it > 0 } ?: 0)
    }

    // Extracció (suspend, en fil de fons).
    val estat by produceState<Estat>(Estat.Carregant, llibre.cami) {
        // Extraction runs on Dispatchers.Default. Keying on the path restarts it for another book.
        value = withContext(Dispatchers.Default) { obrirLlibre(llibre) }
    }
    val obert = estat
    // The state is captured in a separate value, so onDispose closes the PDF of the state being
    // left, not the newest one. It also runs when the screen leaves.
    DisposableEffect(obert) { onDispose { (obert as? Estat.Pdf)?.doc?.tanca() } }

    // Text counts blocks and PDF counts pages. Loading and error give 0, which leaves the screen
    // without navigation.
    val total = when (val e = estat) { is Estat.Text -> e.c.blocs.size; is Estat.Pdf -> e.doc.pagines; else -> 0 }
    val text = estat as? Estat.Text
    val esPdf = estat is Estat.Pdf

    // Navegació: per pàgines (la dona el marc paginat) o per la llista contínua;
    // sense contingut, cap.
    val perPagines = ajustos.pagines
    // The initial block and pixel offset only take effect when the list state is first created.
    // Later changes to posicio move the list only on the way back from page mode.
    val llista = rememberLazyListState(posicio.first, pxInicial)
    LaunchedEffect(perPagines) {
        if (!perPagines && llista.firstVisibleItemIndex != posicio.first) llista.scrollToItem(posicio.first)
    }
    var navPagines by remember { mutableStateOf<NavPagines?>(null) }
    val navLlista = remember(llista, total, esPdf) { NavLlista(llista, total, esPdf) }
    // In page mode navPagines stays null until the paged reader reports its navigator through the
    // callback.
    val nav = when {
        total == 0 -> null
        perPagines -> navPagines
        else -> navLlista
    }

    // Anotacions d'aquest llibre.
    val meves = bib.anotacions.totes.filter { it.cami == llibre.cami }
    val troballaActual = troballa
    // A quote from block 2 to 4 becomes three entries, each with bloc and blocFi equal to its own
    // block. fi is r.last + 1, so the end is exclusive. Blocks missing from the text are skipped,
    // and a PDF (no blocks) gives an empty map.
    val citesPerBloc = remember(meves, troballaActual, text) {
        val blocs = text?.c?.blocs
        // Només les cites es subratllen. Una cita que travessa diversos blocs es
        // talla: a cada bloc només hi va el seu tros.
        val m = meves.filter { it.tipus == TipusAnotacio.CITA }.flatMap { a ->
            (a.bloc..a.blocFi).mapNotNull { b ->
                blocs?.getOrNull(b)?.text?.let { a.trosA(b, it.length) }?.let { r ->
                    a.copy(bloc = b, inici = r.first, fi = r.last + 1, blocFi = b)
                }
            }
        }.groupBy { it.bloc }
        // La troballa de la cerca es ressalta com una cita més, en taronja.
        troballa?.let { t ->
            val marca = Anotacio(
                "cerca", llibre.cami, "", null, TipusAnotacio.CITA, t.bloc, t.ini, t.fi,
                "", "", ColorCita.TARONJA, 0L, 0f
            )
            // The search marker is added after the block's existing quotes. It is built here only
            // and never stored in the annotations.
            m + (t.bloc to ((m[t.bloc] ?: emptyList()) + marca))
        } ?: m
    }

    // Lectura en veu (només per al text, no per al PDF).
    val veu = remember(text) {
        if (text != null) LectorVeu(text.c.blocs, text.idioma, llibre.titol) else null
    }

    // Temps de lectura: cada 15 s en suma 15 si hi ha hagut activitat en els
    // últims 3 minuts, o mentre sona la lectura en veu.
    val ultimaActivitatEstat = remember { mutableLongStateOf(araMs()) }
    var ultimaActivitat by ultimaActivitatEstat
    LaunchedEffect(veu, llibre.cami) {
        while (true) {
            delay(15_000L)
            // 180_000 ms is 3 minutes of inactivity. Each tick adds 15 seconds.
            if (araMs() - ultimaActivitat < 180_000L || veu?.actiu == true)
                bib.estadistiques.afegeixTemps(llibre.cami, 15L)
        }
    }
    // Només compta quan la pàgina canvia de debò.
    val actualPagina = nav?.actual
    var paginaAnterior by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(actualPagina) {
        val nx = nav?.actual ?: return@LaunchedEffect
        val abans = paginaAnterior
        paginaAnterior = nx
        // The first page seen is only recorded as a baseline, so the initial positioning counts
        // neither as activity nor as a page turn.
        if (abans != null && abans != nx) {
            ultimaActivitat = araMs()
            // Al mode per pàgines, cada canvi suma una pàgina girada.
            if (perPagines) bib.estadistiques.afegeixPagina()
        }
    }
    // Speech stops when the text (and so the reader) changes or the screen leaves.
    DisposableEffect(veu) { onDispose { veu?.atura() } }
    LaunchedEffect(ajustos.velocitatVeu, veu) { veu?.velocitat = ajustos.velocitatVeu }

    // Mentre sona la veu, la navegació segueix el paràgraf que es llegeix.
    LaunchedEffect(veu?.index, veu?.actiu, nav) { if (veu?.actiu == true) nav?.segueix(veu.index) }

    // Desa la posició quan el moviment s'atura (400 ms).
    LaunchedEffect(nav) {
        val n = nav ?: return@LaunchedEffect
        // posicio is updated on every change, so switching between page and continuous mode
        // resumes at the same place. Only the save to disk waits for 400 ms of stillness.
        snapshotFlow { n.perDesar() }
            .distinctUntilChanged()
            .onEach { mostraPosicio(posicioEstat, it) }
            .debounce(400)
            .collect(DesaProgresCollector(bib, llibre, n))
    }

    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester isn't attached yet. Keying on estat retries once the
    // content changes.
    // A panel takes the focus, so the reader takes it back when the last one closes.
    val ambPanell = panellAjustos || panellIndex || miniatures || cercant || seleccionat != null || paraula != null
    LaunchedEffect(estat, ambPanell) { if (!ambPanell) runCatching { focus.requestFocus() } }

    // Navegació per tecles, fletxes i tocs (desplaçar és suspend).
    fun endavant() { scope.launch { nav?.seguent() } }
    fun enrere() { scope.launch { nav?.anterior() } }
    // Un toc és activitat de lectura i mostra o amaga els controls.
    fun toca(x: Float) = toca(perPagines, ultimaActivitatEstat, ajustosEstat, controlsEstat, scope, nav, x)

    // Botons de volum per passar pàgina, si els ajustos ho demanen.
    // The handler closes over the current nav, so it is rebuilt when nav changes. While speech
    // plays the buttons do nothing.
    // Clearing the handler stops the buttons from turning pages once this screen is gone.
    DisposableEffect(nav, ajustos.volum) { volumEffect(nav, ajustosEstat, veu, scope, this) }

    val tema = ajustos.tema
    val blocActual = nav?.blocActual ?: posicio.first
    val capitol = text?.c?.capitols?.let { capitolDe(it, blocActual) }
    val marcadorAqui = meves.firstOrNull { it.tipus == TipusAnotacio.MARCADOR && it.bloc == blocActual }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(tema.fons)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ev.key) {
                    Key.DirectionRight, Key.PageDown, Key.Spacebar -> { endavant(); true }
                    Key.DirectionLeft, Key.PageUp -> { enrere(); true }
                    else -> false
                }
            }
    ) {
        // Amb l'ajust automàtic, el text es mostra amb la lletra, els marges i l'interlineat de la finestra.
        val vista = if (ajustos.auto) ajustos.ajustats(maxWidth.value, maxHeight.value) else ajustos
        // This content is composed later, at layout; obert is the state that nav was worked out from,
        // so a reader never starts with the null nav of a book that was still loading.
        when (val e = obert) {
            Estat.Carregant -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Xoriguer.taronja)
            is Estat.Error -> Text(
                e.missatge, Modifier.align(Alignment.Center).padding(32.dp),
                color = tema.text, textAlign = TextAlign.Center
            )
            // In page mode the readers carry their own pager (which drives the nav).
            is Estat.Text -> if (perPagines) {
                MarcPagines(nav, tema, ajustos.fletxes, capitol, ::enrere, ::endavant) {
                    TextPaginat(e.c, vista, citesPerBloc, veu?.index.takeIf { veu?.actiu == true }, posicio,
                        { navPagines = it }, { seleccionat = it }, ::toca, e.idioma)
                }
            } else {
                // The continuous view highlights the spoken block only while speech is active.
                TextLlibre(e.c, llista, vista, citesPerBloc, veu?.index.takeIf { veu?.actiu == true },
                    { seleccionat = it to null }, ::toca)
            }
            is Estat.Pdf -> if (perPagines) {
                MarcPagines(nav, tema, ajustos.fletxes, null, ::enrere, ::endavant) {
                    PdfPaginat(e.doc, ajustos, posicio.first, { navPagines = it }, ::toca)
                }
            } else {
                PdfLlibre(e.doc, llista, tema, ::toca)
            }
        }

        // Controls superiors
        AnimatedVisibility(controls, Modifier.align(Alignment.TopCenter), enter = fadeIn(), exit = fadeOut()) {
            CapsaSuperior(tanca, text, veu, blocActual, total, marcadorAqui, bib, llibre, nav, esPdf, controlsEstat,
                onCerca = { cercant = true; controls = false },
                onMiniatures = { miniatures = true },
                onIndex = { panellIndex = true },
                onAjustos = { panellAjustos = true })
        }

        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The player stays visible while speaking even with the controls hidden.
            if (veu != null && (veu.actiu || controls) && Plataforma.veu.disponible) {
                ReproductorVeu(veu, ajustos, desaAjustos(ajustosEstat))
            }
            AnimatedVisibility(controls && nav != null, enter = fadeIn(), exit = fadeOut()) {
                nav?.let { BarraPosicio(it) }
            }
        }
    }

    if (panellAjustos) PanellAjustos(ajustos, esPdf, desaAjustos(ajustosEstat)) { panellAjustos = false }
    if (panellIndex) PanellIndex(
        text?.c?.capitols ?: emptyList(),
        meves,
        blocActual,
        { bloc -> scope.launch { vesABlocOpcional(nav, bloc) } },
        bib.anotacions
    ) { panellIndex = false }
    if (miniatures) {
        (estat as? Estat.Pdf)?.let { e ->
            PanellMiniatures(e.doc, blocActual, { p ->
                scope.launch { vesABlocOpcionalIndex(nav, p) }
            }) { miniatures = false }
        }
    }
    val sel = seleccionat?.first
    // A null or out-of-range selection yields null here, which keeps the quote panel closed.
    val blocSel = text?.c?.blocs?.getOrNull(sel ?: -1)
    // Panell de cites del bloc seleccionat.
    if (sel != null && blocSel != null && text != null) {
        PanellCita(
            text.c.blocs.map { it.text },
            sel,
            meves.filter {
                it.tipus == TipusAnotacio.CITA && sel in it.bloc..it.blocFi
            },
            creaCita(bib, llibre, total),
            bib.anotacions::actualitza,
            bib.anotacions::esborra,
            // Una paraula tocada s'obre al diccionari.
            { paraula = it },
            // Lectura en veu des d'aquest bloc, si hi ha veu.
            if (veu != null && Plataforma.veu.disponible) { { veu.comenca(sel) } } else null,
            seleccionat?.second,
        ) { seleccionat = null }
    }
    // Cerca dins el text.
    if (cercant && text != null) {
        // Page numbers for results exist only in page mode. Otherwise the panel gets null.
        PanellCerca(text.c, text.c.capitols, navPagines?.let { paginaDe(it) }, textCercat,
            { t, s ->
                // The match and query are recorded, and search and controls are closed. Then the view scrolls to
                // the match's block and start offset.
                troballa = t; textCercat = s; cercant = false; controls = false
                scope.launch { vesAPosicioTroballa(nav, t) }
            }) { cercant = false }
    }
    // Diccionari de la paraula seleccionada.
    paraula?.let {
        // Without text, the dictionary falls back to "ca".
        DialegDiccionari(it, text?.idioma ?: "ca", llibre.titol, bib.diccionari) { paraula = null }
    }

}

// Desa una cita nova; la posició dins el llibre és la fracció del bloc inicial sobre el total
internal fun creaCita(
    bib: Biblioteca,
    llibre: Llibre,
    total: Int
): (Int, Int, Int, Int, String, ColorCita, String) -> Unit = { bi, oi, bf, of, t, color, nota ->
    bib.anotacions.nova(
        llibre, TipusAnotacio.CITA, bi, oi, of, t, color, nota,
        bi.toFloat() / (total - 1).coerceAtLeast(1), bf
    )
}

/**
 * The page is computed from the match's block and its start offset within that block.
 */
internal fun paginaDe(n: NavPagines): (Troballa) -> Int = { t ->
    n.numPagina(t.bloc, t.ini)
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.formats.Guionat
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marge de dalt i de baix de cada pàgina. */
private val VORA = 12.dp

/**
 * El marc del mode per pàgines: el fons del tema, el capítol a dalt (buit per als PDF), les
 * fletxes ‹ › als costats si es volen i, a baix, on som. La capçalera i el peu hi són sempre,
 * perquè l'alçada de la pàgina no canviï (i no es torni a maquetar) en canviar de capítol.
 */
@Composable
fun MarcPagines(
    nav: Navegacio?, tema: TemaLectura, fletxes: Boolean, capitol: String?,
    enrere: () -> Unit, endavant: () -> Unit, contingut: @Composable () -> Unit,
) {
    // Header, page area and footer, in that order; the page area takes the height left over.
    Column(Modifier.fillMaxSize().background(tema.fons)) {
        Text(
            capitol ?: "", Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 6.dp),
            color = tema.suau, fontSize = 12.sp, textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (fletxes) Fletxa(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Pàgina anterior", tema, enrere)
            // The arrows take space only when shown; the page box gets the rest of the width.
            Box(Modifier.weight(1f).fillMaxHeight()) { contingut() }
            if (fletxes) Fletxa(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Pàgina següent", tema, endavant)
        }
        Text(
            nav?.etiqueta ?: "", Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = tema.suau, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1,
        )
    }
}

@Composable
private fun Fletxa(icona: ImageVector, descripcio: String, tema: TemaLectura, onClick: () -> Unit) =
    IconButton(onClick) { Icon(icona, descripcio, tint = tema.suau) }

/**
 * Un llibre de text per pàgines: el text es maqueta amb la mesura real a l'espai que hi ha, en una
 * pàgina o en dues si l'ajust ho vol i la finestra és més ampla que alta.
 */
@Composable
fun TextPaginat(
    c: Contingut, a: Ajustos, cites: Map<Int, List<Anotacio>>, llegint: Int?, posicio: Pair<Int, Int>,
    onNav: (NavPagines?) -> Unit, onSeleccio: (Pair<Int, Int?>) -> Unit, toca: (Float) -> Unit, idioma: String,
) {
    val familia = remember(a.font) { familiaDe(a.font) }
    // Only the settings that change the measure are keys, so a new turn effect keeps the pages.
    val estils = remember(a.mida, a.interlineat, a.tema, a.justificat, a.sagnat, a.guionat, familia, idioma) {
        EstilsPagina(a, familia, a.tema.text, idioma)
    }
    // The layout runs on another thread, so it gets its own measurer with no shared cache.
    val mesurador = rememberTextMeasurer(0)
    // This second measurer is used on the main thread by coloca, both for drawing and for long
    // presses.
    val m = rememberTextMeasurer()
    val densitat = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two pages per sheet only when the setting asks for it and the window is wider than it is
        // tall.
        val perFull = if (a.duesPagines && maxWidth > maxHeight) 2 else 1
        val margePx = with(densitat) { a.marge.dp.roundToPx() }
        val voraPx = with(densitat) { VORA.roundToPx() }
        // For example, 1080 px across two pages with a 48 px margin gives 1080/2 − 96 = 444 px;
        // the floor of 1 keeps a valid fixed width when the margins use up all the space.
        val ampPx = (constraints.maxWidth / perFull - 2 * margePx).coerceAtLeast(1)
        val altPx = (constraints.maxHeight - 2 * voraPx).coerceAtLeast(1)
        // El valor és null mentre es maqueta; la maquetació es fa a Dispatchers.Default.
        val pagines = produceState<List<Pagina>?>(null, c, estils, ampPx, altPx) {
            // Set to null first so that a re-run with new sizes shows the loading state rather than
            // stale pages.
            value = null
            // Text measuring is heavy, so it runs off the main thread; cancelling the producer also
            // cancels this work.
            val o = withContext(Dispatchers.Default) {
                paginaLlibre(c, mesurador, estils, ampPx, altPx, densitat)
            }
            value = o
        }.value
        // Nothing is drawn from stale pages while the layout runs.
        if (pagines == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Xoriguer.taronja)
            return@BoxWithConstraints
        }
        // paginaLlibre never closes an empty page, so first() always finds a piece.
        val inicis = remember(pagines) { pagines.map { p -> p.trossos.first().let { it.bloc to it.ini } } }
        Fulls(inicis, false, perFull, a, posicio, onNav, toca, mantePremut = { i, pos ->
            // El tros sota el dit, i el caràcter dins el bloc (sense els guions del text mostrat).
            val x = pos.x - margePx
            val y = pos.y - voraPx
            val colocats = coloca(pagines[i], c, m, estils, ampPx, densitat)
            val k = colocats.lastOrNull { it.y <= y } ?: colocats.first()
            val o = k.l.getOffsetForPosition(Offset(x, y - k.y))
            onSeleccio(k.tros.bloc to (k.tros.ini + (k.g?.original(o) ?: o)).coerceAtMost(k.tros.fi))
        }) { i ->
            val colocats = remember(pagines[i], estils, ampPx) { coloca(pagines[i], c, m, estils, ampPx, densitat) }
            // The padding matches margePx and voraPx, so drawing agrees with the layout and the
            // long-press mapping.
            Canvas(Modifier.fillMaxSize().padding(horizontal = a.marge.dp, vertical = VORA)) {
                for (k in colocats) translate(0f, k.y) {
                    // El bloc que s'està llegint ressalta amb un fons taronja.
                    if (llegint == k.tros.bloc) drawRect(Xoriguer.taronja.copy(alpha = 0.13f), size = size.copy(height = k.alt))
                    // Lines past the cut belong to the next page and are clipped away.
                    clipRect(bottom = k.alt) {
                        pintaCites(this, k.l, citesDelTros(k.tros, cites[k.tros.bloc].orEmpty(), k.g), a.tema)
                        drawText(k.l)
                    }
                }
            }
        }
    }
}

/** Un PDF o un còmic per pàgines: cada pàgina és la imatge que en dona [DocumentPdf.pagina]. */
@Composable
fun PdfPaginat(doc: DocumentPdf, a: Ajustos, pagina: Int, onNav: (NavPagines?) -> Unit, toca: (Float) -> Unit) {
    // A PDF position uses only the page: block i is page i.
    val inicis = remember(doc) { List(doc.pagines) { it to 0 } }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val perFull = if (a.duesPagines && maxWidth > maxHeight) 2 else 1
        // Amplada de renderitzat en píxels, limitada a 2400.
        val ample = (constraints.maxWidth / perFull).coerceIn(1, 2400)
        // Long presses do nothing here, since mantePremut is null.
        Fulls(inicis, true, perFull, a, pagina to 0, onNav, toca, null) { i ->
            // Renders at the width passed in, so a different width needs a fresh render. The state
            // starts null, so the number shows until the image exists.
            val im = produceState<ImageBitmap?>(null, doc, i, ample) { value = doc.pagina(i, ample) }.value
            // En dues pàgines, cadascuna s'arrambla al llom.
            val costat = if (perFull == 1) Alignment.Center else if (i % 2 == 0) Alignment.CenterEnd else Alignment.CenterStart
            if (im != null) Image(im, "Pàgina ${i + 1}", Modifier.fillMaxSize(), costat, ContentScale.Fit)
            else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("${i + 1}", color = a.tema.suau) }
        }
    }
}

/**
 * Els fulls d'un document paginat, comuns al text i al PDF: [inicis] és on comença cada pàgina, i
 * un full en mostra [perFull]. Tria el passador segons l'efecte (el full de paper de [Fulles] o un
 * pager), fa la [NavPagines] i la passa amunt, i envia els tocs. [mantePremut] rep la pàgina i el
 * punt dins la pàgina.
 */
@Composable
private fun Fulls(
    inicis: List<Pair<Int, Int>>, pdf: Boolean, perFull: Int, a: Ajustos, posicio: Pair<Int, Int>,
    onNav: (NavPagines?) -> Unit, toca: (Float) -> Unit, mantePremut: ((Int, Offset) -> Unit)?,
    pagina: @Composable (Int) -> Unit,
) {
    // Rounds up: for example, 7 pages at 2 per sheet make 4 sheets, the last with one page.
    val fulls = (inicis.size + perFull - 1) / perFull
    // Tot es refà si canvien les pàgines o l'efecte; es comença a la pàgina de la posició d'aquell moment.
    key(inicis, perFull, a.efecte) {
        val inicial = inicis.paginaDe(posicio.first, posicio.second) / perFull
        val pager = rememberPagerState(inicial) { fulls }
        // Remembered without keys, since the surrounding key block already rebuilds it when pages,
        // layout or effect change.
        val pas = remember { if (a.efecte == Efecte.GIRAR) EstatFulles(fulls, inicial) else PassadorPager(pager, a.efecte) }
        val nav = remember(pas) { NavPagines(pas, inicis, pdf, perFull) }
        // Only hands the navigation over; there is no check that it differs from the one before.
        LaunchedEffect(nav) { onNav(nav) }
        // The gesture handler reads the latest callbacks, so it is not restarted on each recomposition.
        // toca is kept by identity: references to one local function are equal whatever nav they hold.
        val tocaAra by remember { mutableStateOf(toca, referentialEqualityPolicy()) }.apply { value = toca }
        val premutAra by rememberUpdatedState(mantePremut)
        val tocs = Modifier.pointerInput(pas) {
            // The fraction is in 0..1 across the page, e.g. a tap at x=270 on a 1080-pixel-wide page
            // gives 0.25.
            detectTapGestures(onTap = { tocaAra(it.x / size.width) }, onLongPress = { p ->
                val w = size.width / perFull
                val k = (p.x / w).toInt().coerceAtMost(perFull - 1)
                if (pas.actual * perFull + k < inicis.size) premutAra?.invoke(pas.actual * perFull + k, Offset(p.x - k * w, p.y))
            })
        }
        val full = @Composable { n: Int ->
            Row(Modifier.fillMaxSize().background(a.tema.fons)) {
                // A missing second page still gets an empty box, so the first keeps half the
                // width.
                for (k in 0 until perFull) Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (n * perFull + k < inicis.size) pagina(n * perFull + k)
                }
            }
        }
        // The turned page would be drawn past the left edge, over the arrows: it is clipped there.
        if (pas is EstatFulles) Fulles(pas, a.tema.fons, a.tema.text, tocs.clipToBounds(), llom = if (perFull == 2) 0.5f else 0f, pagina = full)
        else HorizontalPager(pager, tocs.fillMaxSize()) { n -> Box(Modifier.efectePagina(pager, n, a.efecte)) { full(n) } }
    }
    // Passing null clears the navigation so the view no longer holds one from pages that have left.
    DisposableEffect(Unit) { onDispose { onNav(null) } }
}

/**
 * L'índex de la pàgina on cau (bloc, caracter): la darrera que comença en aquesta posició o abans,
 * o 0. Les pàgines són en ordre, i es busca per bisecció.
 */
fun List<Pair<Int, Int>>.paginaDe(bloc: Int, caracter: Int): Int {
    // Pages are ordered by block and then by character.
    val i = binarySearch { (b, c) -> if (b != bloc) b.compareTo(bloc) else c.compareTo(caracter) }
    // When there is no exact match, the insertion point is −i−1, so −i−2 is the page before it.
    // For example, with starts [(0,0),(3,0),(5,120)], (4,10) gives i = −3 and page 1; a position
    // before the first page gives 0.
    return if (i >= 0) i else (-i - 2).coerceAtLeast(0)
}

/** Un tros posat a la pàgina: a quina alçada, el text mesurat des de `tros.ini`, quant se'n veu i el guionat. */
internal class Colocat(val tros: Tros, val y: Float, val l: TextLayoutResult, val alt: Float, val g: Guionat?)

/** Mesura el bloc [b] des del caràcter [ini]; la continuació d'un paràgraf no porta sagnat. */
private fun mesura(c: Contingut, m: TextMeasurer, e: EstilsPagina, b: Int, ini: Int, ampPx: Int): Pair<TextLayoutResult, Guionat?> {
    val bloc = c.blocs[b]
    /**
     * A continuation is measured from ini as its own text, and is not indented because ini is not
     * 0.
     */
    val resta = bloc.text.substring(ini)
    /**
     * Without hyphenation g is null and the raw text is measured.
     */
    val g = e.guionat(bloc.tipus, resta)
    return m.measure(g?.text ?: resta, e.estil(bloc.tipus, ini == 0), constraints = Constraints.fixedWidth(ampPx)) to g
}

/**
 * Reparteix els blocs en pàgines de [altPx] d'alt i [ampPx] d'ample amb la mesura real del text.
 * Un bloc que no hi cap es talla per un final de línia, i la resta comença la pàgina següent.
 */
internal fun paginaLlibre(c: Contingut, m: TextMeasurer, e: EstilsPagina, ampPx: Int, altPx: Int, d: Density): List<Pagina> {
    val pagines = ArrayList<Pagina>()
    var trossos = ArrayList<Tros>()
    var y = 0f
    fun tanca() { pagines += Pagina(trossos); trossos = ArrayList(); y = 0f }
    for ((b, bloc) in c.blocs.withIndex()) {
        var ini = 0
        while (true) {
            // The space above a block depends on whether it opens the page.
            val abans = with(d) { e.abans(bloc.tipus, trossos.isEmpty()).toPx() }
            val (l, g) = mesura(c, m, e, b, ini, ampPx)
            val lloc = altPx - y - abans
            // If all the rest of the block fits, it is placed whole and the block is finished.
            if (l.size.height <= lloc) {
                trossos += Tros(b, ini, bloc.text.length)
                y += abans + l.size.height + with(d) { e.despres(bloc.tipus).toPx() }
                break
            }
            var n = 0
            // n counts the lines that fit whole in the height left.
            while (n < l.lineCount && l.getLineBottom(n) <= lloc) n++
            // Cap línia no hi cap: el bloc comença la pàgina següent. Una pàgina buida en pren
            // almenys una, encara que sigui més alta que la pàgina.
            if (n == 0 && trossos.isNotEmpty()) { tanca(); continue }
            // Takes at least one line, and the end of the last line is mapped from the displayed
            // text back to the original. For example, with ini 200 and the cut at displayed offset
            // 350 that maps to 340, fi is 540.
            val fi = ini + l.getLineEnd(n.coerceAtLeast(1) - 1).let { g?.original(it) ?: it }
            trossos += Tros(b, ini, fi)
            tanca()
            // The lines taken may already reach the end of the block.
            if (fi >= bloc.text.length) break
            ini = fi
        }
    }
    // The last, partly filled page.
    if (trossos.isNotEmpty()) tanca()
    return pagines
}

/** Posa els trossos de [p] a la pàgina, amb els mateixos espais que [paginaLlibre]. */
internal fun coloca(p: Pagina, c: Contingut, m: TextMeasurer, e: EstilsPagina, ampPx: Int, d: Density): List<Colocat> {
    var y = 0f
    return p.trossos.mapIndexed { k, t ->
        val bloc = c.blocs[t.bloc]
        // k == 0 matches trossos.isEmpty() in paginaLlibre, so the spacing is the same.
        y += with(d) { e.abans(bloc.tipus, k == 0).toPx() }
        val (l, g) = mesura(c, m, e, t.bloc, t.ini, ampPx)
        // Un tros tallat es veu fins a la línia on comença el següent.
        val alt = if (t.fi >= bloc.text.length) l.size.height.toFloat()
                  else l.getLineTop(l.getLineForOffset(g?.mostrat(t.fi - t.ini) ?: (t.fi - t.ini)))
        Colocat(t, y, l, alt, g).also { y += alt + with(d) { e.despres(bloc.tipus).toPx() } }
    }
}

/** Les cites d'un bloc retallades al tros [t], en posicions del text mostrat (amb guions, si n'hi ha). */
internal fun citesDelTros(t: Tros, cites: List<Anotacio>, g: Guionat?): List<Anotacio> = cites.mapNotNull { a ->
    val i = maxOf(a.inici, t.ini) - t.ini
    val f = minOf(a.fi, t.fi) - t.ini
    if (i < f) a.copy(inici = g?.mostrat(i) ?: i, fi = g?.mostrat(f) ?: f) else null
}

/*
 * Renders the scrolling text view of a book, plus the callbacks and overlay controls used around
 * it. textLlibreContent places each content block in a LazyColumn, paints quotation backgrounds
 * from each Text's layout result, highlights the block whose index equals llegint, and reports
 * taps as a fraction of the full available width. Horizontal positions are measured in the root
 * and made relative to the x stored in xArrel. The factory functions return lambdas that write
 * into shared MutableState holders and start navigation on a coroutine scope the caller supplies,
 * so state changes happen at once and the scroll happens later.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Overlays the voice player and the position bar at the bottom centre; the bar fades with
 * controls.value, while the player is shown regardless of it.
 */
@Composable
internal fun BoxScope.ControlsInferiors(
    veu: LectorVeu,
    controls: MutableState<Boolean>,
    ajustos: MutableState<Ajustos>,
    nav: Navegacio?
) {
    // A change from the player first replaces the settings state, so the screen recomposes with
    // it, and then persists it with desa; desaAjustos builds the same callback as a reusable
    // lambda.
    ReproductorVeu(veu, ajustos.value) {
        ajustos.value = it
        it.desa()
    }
    // With nav null the AnimatedVisibility has no content, so nothing appears at the bottom.
    AnimatedVisibility(
        visible = controls.value,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.BottomCenter)
    ) { if (nav != null) BarraPosicio(nav) }
}

internal fun desaAjustos(ajustos: MutableState<Ajustos>): (Ajustos) -> Unit = {
    ajustos.value = it
    it.desa()
}

/**
 * Each call starts a new coroutine on scope, so the lambda returns before the jump to block b has
 * finished, and repeated calls can overlap.
 */
internal fun anarABloc(scope: CoroutineScope, nav: Navegacio): (Int) -> Unit = { b ->
    scope.launch { nav.vesABloc(b) }
}

/**
 * Passes its number straight to vesABloc, the same navigation call anarABloc makes, on a new
 * coroutine in scope.
 */
internal fun anarAPagina(scope: CoroutineScope, nav: Navegacio): (Int) -> Unit = {
    scope.launch { nav.vesABloc(it) }
}

/**
 * Returns a setter for the word held in paraula; composables reading that state recompose.
 */
internal fun canviaParaula(paraula: MutableState<String>): (String) -> Unit = {
    paraula.value = it
}

/**
 * Records the hit and its query, sets cercant and controls to false, then launches the scroll to
 * the hit's block at offset t.ini. The state writes run synchronously before the launched
 * navigation, so the hit is already stored when the scroll happens.
 */
internal fun vesATroballa(
    scope: CoroutineScope,
    troballa: MutableState<Troballa?>,
    textCercat: MutableState<String>,
    cercant: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    nav: Navegacio
): (Troballa, String) -> Unit = { t, q ->
    troballa.value = t
    textCercat.value = q
    cercant.value = false
    controls.value = false
    scope.launch { nav.vesABloc(t.bloc, t.ini) }
}

/**
 * The icon and its accessibility description both follow veu.actiu: Pause with "Pausa" while it is
 * true, PlayArrow with "Continua" otherwise.
 */
@Composable
private fun IconaReproduccio(veu: LectorVeu) {
    Icon(
        if (veu.actiu) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (veu.actiu) "Pausa" else "Continua",
        tint = Xoriguer.crema
    )
}

/**
 * Shows the speech rate with a times sign and drops a trailing ".0": a rate that prints as 1.0
 * becomes "1×", while 1.5 stays "1.5×".
 */
@Composable
private fun RowScope.TextVelocitat(a: Ajustos) {
    Text("${a.velocitatVeu}×".replace(".0×", "×"), color = Xoriguer.crema)
}

// Guarda la coordenada x del text respecte de l'arrel
private fun Modifier.seguintXArrel(xArrel: MutableState<Float>) =
    onGloballyPositioned { xArrel.value = it.positionInRoot().x }

/**
 * Draws the book's blocks as a vertical list, turning touches into fractions of the available
 * width for toca and long presses into the block index for mantePremut.
 */
@Composable
internal fun BoxWithConstraintsScope.textLlibreContent(
    toca: (Float) -> Unit,
    llista: LazyListState,
    c: Contingut,
    cites: Map<Int, List<Anotacio>>,
    ajustos: Ajustos,
    maxAmple: Dp,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    familia: FontFamily,
    xArrel: MutableState<Float>,
) {
    // Clamped to at least 1 pixel so the divisions below never divide by zero when the constraints
    // give no width.
    val ampleTotal = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    // A tap anywhere in the list reports its x divided by ampleTotal; for example, x = 270 on a
    // 1080-pixel width gives 0.25.
    LazyColumn(
        Modifier.fillMaxSize().tocs({ x -> toca(x / ampleTotal) }),
        state = llista, contentPadding = PaddingValues(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val blocs = c.blocs
        // The item index is the block's position in c.blocs and is the key used both for cites and
        // for the comparison with llegint.
        itemsIndexed(blocs) { index, b ->
            /*
             * El cos d'un bloc del llibre: el text amb les seves cites, el ressalt del
             * bloc que s'està llegint i els tocs (curt i sostingut) sobre el bloc.
             */
            // A block with no quotations gets an empty list, and drawBehind then paints nothing.
            val meves = cites[index] ?: emptyList()
            // ambCites builds the displayed text from the block's text and only this block's
            // quotations.
            val textBase = b.text.ambCites(meves)

            // El layout del text, per situar-hi el fons de les cites.
            var layout by remember(b) { mutableStateOf<TextLayoutResult?>(null) }

            // Fons de les cites del bloc, pintat per sota del text.
            val fons = Modifier.drawBehind {
                // layout stays null until the first onTextLayout, so no quotation backgrounds are
                // drawn on the first frame.
                // Paths use the text layout's own coordinates. This works because fons is chained
                // after the padding, so its drawing area starts where the text starts. Moving fons
                // before the padding would shift every highlight by the margin.
                pintaCites(this, layout, meves, ajustos.tema)
            }

            // Posició horitzontal del bloc respecte de l'arrel.
            var x0 by remember { mutableStateOf(0f) }

            // widthIn then fillMaxWidth makes the block as wide as the list but no wider than
            // maxAmple, and the list centres it. The background, onGloballyPositioned and tocs all
            // come before the margin padding, so the reading highlight covers the margins and x0
            // is the block's outer left edge. For example, x0 = 60, pos = 210 and ampleTotal =
            // 1080 give 0.25.
            Box(
                modifier = Modifier
                    .widthIn(max = maxAmple)
                    .fillMaxWidth()
                    // El bloc que s'està llegint ressalta amb un fons taronja.
                    .then(
                        if (llegint == index) Modifier.background(
                            color = Xoriguer.taronja.copy(alpha = 0.13f),
                            shape = RoundedCornerShape(6.dp),
                        ) else Modifier
                    )
                    .onGloballyPositioned { x0 = it.positionInRoot().x - xArrel.value }
                    .tocs({ pos -> toca((x0 + pos) / ampleTotal) }, { mantePremut(index) })
                    .padding(horizontal = ajustos.marge.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each block type passes onTextLayout into layout so fons can draw under the text.
                // With mida 18, a title is 24.3 sp, a subtitle 20.16 sp and a paragraph 18 sp.
                when (b.tipus) {
                    // Titles fill the block width, so TextAlign.Center centres them between the
                    // margins.
                    TipusBloc.TITOL -> {
                        Text(
                            text = textBase,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 32.dp, bottom = 16.dp)
                                .then(fons),
                            color = ajustos.tema.text,
                            fontSize = (ajustos.mida * 1.35f).sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = familia,
                            lineHeight = 1.25.em,
                            textAlign = TextAlign.Center,
                            onTextLayout = { layout = it },
                        )
                    }
                    // Subtitles do not fill the width, so they sit at the block's top start.
                    TipusBloc.SUBTITOL -> {
                        Text(
                            text = textBase,
                            modifier = Modifier
                                .padding(top = 18.dp, bottom = 8.dp)
                                .then(fons),
                            color = ajustos.tema.text,
                            fontSize = (ajustos.mida * 1.12f).sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = familia,
                            lineHeight = 1.3.em,
                            onTextLayout = { layout = it },
                        )
                    }
                    // The bottom gap grows with the font size: mida 18 gives 9.9 dp below each
                    // paragraph. Justification and first-line indent are switched on separately by
                    // justificat and sagnat.
                    TipusBloc.PARAGRAF -> {
                        Text(
                            text = textBase,
                            modifier = Modifier
                                .padding(bottom = (ajustos.mida * 0.55f).dp)
                                .then(fons),
                            color = ajustos.tema.text,
                            fontSize = ajustos.mida.sp,
                            fontFamily = familia,
                            lineHeight = ajustos.interlineat.em,
                            textAlign = if (ajustos.justificat) TextAlign.Justify else TextAlign.Start,
                            // The first-line indent is 1.4 times the font size, as in the paged view.
                            style = if (ajustos.sagnat) TextStyle(textIndent = TextIndent(firstLine = (ajustos.mida * 1.4f).sp)) else TextStyle.Default,
                            onTextLayout = { layout = it },
                        )
                    }
                }
            }
        }
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun IconaVeu(veu: LectorVeu) {
    Icon(
        Icons.Default.Headphones, contentDescription = "Llegeix en veu alta",
        tint = if (veu.actiu) Xoriguer.taronja else Xoriguer.crema
    )
}

/**
 * A filled orange icon means a bookmark exists at the current position.
 */
@Composable
private fun IconaMarcador(aqui: Anotacio?) {
    Icon(
        if (aqui != null) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
        contentDescription = "Marcador",
        tint = if (aqui != null) Xoriguer.taronja else Xoriguer.crema
    )
}

@Composable
internal fun VeuBoto(
    veu: LectorVeu,
    blocActual: Int,
    controls: MutableState<Boolean>
) {
    // Controls are hidden first. The button pauses if speech is active, otherwise it starts
    // reading from the current block.
    IconButton(onClick = {
        controls.value = false
        if (veu.actiu) veu.pausa() else veu.comenca(blocActual)
    }) { IconaVeu(veu) }
}

@Composable
internal fun BoxScope.SometTextes(
    veu: LectorVeu,
    controls: MutableState<Boolean>,
    ajustos: MutableState<Ajustos>,
    nav: Navegacio?
) {
    // Same as desaAjustos: the new settings replace the state and are then saved.
    ReproductorVeu(veu, ajustos.value) {
        ajustos.value = it
        it.desa()
    }
    // The position bar appears only when controls are shown and navigation exists, fading in and
    // out at the bottom.
    AnimatedVisibility(
        visible = controls.value,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.BottomCenter)
    ) { if (nav != null) BarraPosicio(nav) }
}

@Composable
internal fun MarcadorBoto(aqui: Anotacio?, controls: MutableState<Boolean>, facMarcador: () -> Unit) {
    IconButton(onClick = {
        controls.value = false
        facMarcador()
    }) { IconaMarcador(aqui) }
}

/**
 * The state is set before saving so the screen reflects the new settings even while they are being
 * persisted.
 */
internal fun desaAjustos(ajustos: MutableState<Ajustos>): (Ajustos) -> Unit = {
    ajustos.value = it
    it.desa()
}

internal fun anarABloc(scope: CoroutineScope, nav: Navegacio): (Int) -> Unit = { b ->
    scope.launch { nav.anarBloc(b) }
}

internal fun anarAPagina(scope: CoroutineScope, nav: Navegacio): (Int) -> Unit = {
    scope.launch { nav.anarPagina(it) }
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

internal fun canviaParaula(paraula: MutableState<String>): (String) -> Unit = {
    paraula.value = it
}

/**
 * The page is computed from the match's block and its start offset within that block.
 */
internal fun paginaDe(n: NavPagines): (Troballa) -> Int = { t ->
    n.numPagina(t.bloc, t.ini)
}

/**
 * The match and query are recorded, and search and controls are closed. Then the view scrolls to
 * the match's block and start offset.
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
    scope.launch { nav.anarA(t.bloc, t.ini) }
}

@Composable
private fun IconaReproduccio(veu: LectorVeu) {
    Icon(
        if (veu.actiu) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (veu.actiu) "Pausa" else "Continua",
        tint = Xoriguer.crema
    )
}

@Composable
private fun RowScope.TextVelocitat(a: Ajustos) {
    // Drops a trailing ".0" so whole speeds read "1×" or "2×", while 1.5 stays "1.5×".
    Text("${a.velocitatVeu}×".replace(".0×", "×"), color = Xoriguer.crema)
}

// Guarda la coordenada x del text respecte de l'arrel
private fun Modifier.seguintXArrel(xArrel: MutableState<Float>) =
    onGloballyPositioned { xArrel.value = it.positionInRoot().x }

@Composable
private fun BoxWithConstraintsScope.textLlibreContent(
    toca: (Float) -> Unit,
    llista: LazyListState,
    c: Contingut,
    cites: Map<Int, List<Anotacio>>,
    a: Ajustos,
    maxAmple: Float,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    familia: FontFamily,
    xArrel: MutableState<Float>,
) {
    // Width is at least 1 so the tap fraction never divides by zero before layout; a tap at x =
    // 270 on a 1080-wide box passes 0.25.
    val ampleTotal = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    LazyColumn(
        Modifier.fillMaxSize().tocs({ x -> toca(x / ampleTotal) }),
        state = llista, contentPadding = PaddingValues(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val blocs = c.blocs
        // The layout state is keyed on the block, so a slot reused for a different block starts
        // again from null.
        itemsIndexed(blocs) { i, b ->
            var layout by remember(b) { mutableStateOf<TextLayoutResult?>(null) }
        }
    }
}

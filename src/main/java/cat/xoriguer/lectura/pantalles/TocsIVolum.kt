/*
 * Shared helpers for a reading screen: a centred empty-state message, a millisecond clock, thin
 * read and write wrappers over Compose state holders, and disposable effects that close an open
 * PDF, stop speech and bind the volume keys. A tap goes through toca, which stamps the activity
 * time and then either toggles the controls or launches a page move on the given coroutine scope
 * through Navegacio. Volume routing puts a callback in the shared ControlTecles.volum slot while
 * its effect is active and sets the slot back to null on dispose.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.ControlTecles
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Clock

/**
 * Full-width message in the theme's muted colour, centred and padded by 24 dp on every side.
 */
@Composable
internal fun Buidet(t: String) {
    Text(
        text = t,
        color = Xoriguer.mut,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
    )
}

/**
 * Wall-clock time in epoch milliseconds; toca uses it to stamp the latest user activity.
 */
internal fun araMs(): Long {
    return Clock.System.now().toEpochMilliseconds()
}

/**
 * Each read and write pair below only gets or sets the value of the holder passed in. A write to
 * Compose state schedules recomposition of whatever read it.
 */
private fun readAjustos(ajustosDelegate: MutableState<Ajustos>): Ajustos {
    return ajustosDelegate.value
}

private fun writeAjustos(ajustosDelegate: MutableState<Ajustos>, ajustos: Ajustos) {
    ajustosDelegate.value = ajustos
}

private fun readControls(controlsDelegate: MutableState<Boolean>): Boolean {
    return controlsDelegate.value
}

private fun writeControls(controlsDelegate: MutableState<Boolean>, z: Boolean) {
    controlsDelegate.value = z
}

private fun readPanellAjustos(panellAjustosDelegate: MutableState<Boolean>): Boolean {
    return panellAjustosDelegate.value
}

private fun writePanellAjustos(panellAjustosDelegate: MutableState<Boolean>, z: Boolean) {
    panellAjustosDelegate.value = z
}

private fun readPanellIndex(panellIndexDelegate: MutableState<Boolean>): Boolean {
    return panellIndexDelegate.value
}

private fun writePanellIndex(panellIndexDelegate: MutableState<Boolean>, z: Boolean) {
    panellIndexDelegate.value = z
}

private fun readMiniatures(miniaturesDelegate: MutableState<Boolean>): Boolean {
    return miniaturesDelegate.value
}

private fun writeMiniatures(miniaturesDelegate: MutableState<Boolean>, z: Boolean) {
    miniaturesDelegate.value = z
}

private fun readSeleccionat(seleccionatDelegate: MutableState<Pair<Int, Int>>): Pair<Int, Int> {
    return seleccionatDelegate.value
}

private fun writeSeleccionat(seleccionatDelegate: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    seleccionatDelegate.value = pair
}

private fun readParaula(paraulaDelegate: MutableState<String>): String {
    return paraulaDelegate.value
}

private fun writeParaula(paraulaDelegate: MutableState<String>, s: String) {
    paraulaDelegate.value = s
}

private fun readCercant(cercantDelegate: MutableState<Boolean>): Boolean {
    return cercantDelegate.value
}

private fun writeCercant(cercantDelegate: MutableState<Boolean>, z: Boolean) {
    cercantDelegate.value = z
}

private fun readTextCercat(textCercatDelegate: MutableState<String>): String {
    return textCercatDelegate.value
}

private fun writeTextCercat(textCercatDelegate: MutableState<String>, s: String) {
    textCercatDelegate.value = s
}

private fun readTroballa(troballaDelegate: MutableState<Troballa?>): Troballa? {
    return troballaDelegate.value
}

private fun writeTroballa(troballaDelegate: MutableState<Troballa?>, troballa: Troballa?) {
    troballaDelegate.value = troballa
}

private fun readPosicio(posicioDelegate: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? {
    return posicioDelegate.value
}

private fun writePosicio(posicioDelegate: MutableState<Pair<Int, Int>?>, pair: Pair<Int, Int>?) {
    posicioDelegate.value = pair
}

/**
 * Read-only because the holder is a plain State, so no matching writer exists.
 */
private fun readEstat(estatDelegate: State<Estat>): Estat {
    return estatDelegate.value
}

// Releases the opened document when the effect leaves the composition
private fun estatEffect(obert: Estat, effectScope: DisposableEffectScope): DisposableEffectResult =
    effectScope.onDispose {
        (obert as? Estat.Pdf)?.doc?.tanca()
    }

private fun readNavPagines(navPaginesDelegate: MutableState<NavPagines>): NavPagines {
    return navPaginesDelegate.value
}

private fun writeNavPagines(navPaginesDelegate: MutableState<NavPagines>, pagines: NavPagines) {
    navPaginesDelegate.value = pagines
}

/**
 * Uses longValue on the primitive Long holder rather than a boxed value.
 */
private fun readUltimaActivitat(ultimaActivitatDelegate: MutableLongState): Long {
    return ultimaActivitatDelegate.longValue
}

private fun writeUltimaActivitat(ultimaActivitatDelegate: MutableLongState, l: Long) {
    ultimaActivitatDelegate.longValue = l
}

private fun readPaginaAnterior(paginaAnteriorDelegate: MutableState<Int?>): Int? {
    return paginaAnteriorDelegate.value
}

private fun writePaginaAnterior(paginaAnteriorDelegate: MutableState<Int?>, integer: Int?) {
    paginaAnteriorDelegate.value = integer
}

// Stops speech when the effect leaves the composition
private fun veuEffect(veu: LectorVeu?, effectScope: DisposableEffectScope): DisposableEffectResult =
    effectScope.onDispose {
        // With no speech reader there is nothing to stop.
        veu?.atura()
    }

/**
 * Runs the forward move in a new coroutine on scope. With nav null, the coroutine starts but does
 * nothing.
 */
private fun endavant(scope: CoroutineScope, nav: Navegacio?) {
    scope.launch { nav?.seguent() }
}

/**
 * Backward counterpart of endavant, with the same null handling.
 */
private fun enrere(scope: CoroutineScope, nav: Navegacio?) {
    scope.launch { nav?.anterior() }
}

// With controls hidden, a tap near either side turns the page; any other tap toggles the controls
fun toca(
    perPagines: Boolean,
    ultimaActivitatDelegate: MutableLongState,
    ajustosDelegate: MutableState<Ajustos>,
    controlsDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    nav: Navegacio?,
    x: Float,
) {
    // Every tap counts as activity, including one that only toggles the controls.
    writeUltimaActivitat(ultimaActivitatDelegate, araMs())
    // Side zones turn pages in page mode, or in any mode when the passaPagina setting is on.
    val costats = perPagines || readAjustos(ajustosDelegate).passaPagina
    // x is compared as a fraction of the width. With the controls hidden and side zones on, x =
    // 0.2 goes back, x = 0.85 goes forward, and x = 0.5 toggles the controls. Because 0.3 to 0.7
    // is caught here, the next branch in practice splits at those bounds rather than at 0.5.
    if (readControls(controlsDelegate) || !costats || x in 0.3f..0.7f) {
        writeControls(controlsDelegate, !readControls(controlsDelegate))
    } else if (x > 0.5f) endavant(scope, nav) else enrere(scope, nav)
}

// Routes the volume keys to page turns while the effect is active
internal fun volumEffect(
    nav: Navegacio?,
    ajustosDelegate: MutableState<Ajustos>,
    veu: LectorVeu?,
    scope: CoroutineScope,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // A callback is installed only when the volum setting is on and a navigator exists; in every
    // other case the slot is set to null.
    ControlTecles.volum = if (readAjustos(ajustosDelegate).volum && nav != null) {
        { amunt: Boolean -> volumCallback(veu, scope, nav, amunt) }
    } else null
    // On dispose the slot is cleared whatever this effect installed.
    return effectScope.onDispose {
        ControlTecles.volum = null
    }
}

/**
 * While speech is active this returns false and does not move. Otherwise volume up goes back,
 * volume down goes forward, and it returns true.
 */
private fun volumCallback(veu: LectorVeu?, scope: CoroutineScope, nav: Navegacio, amunt: Boolean): Boolean = if (veu?.actiu == true) false else {
    if (amunt) enrere(scope, nav) else endavant(scope, nav)
    true
}

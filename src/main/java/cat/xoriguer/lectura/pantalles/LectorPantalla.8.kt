package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.dades.LectorVeu
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxScope.ContingutText(
    e: Estat.Text,
    citesPerBloc: Map<String, Any>?,
    veu: LectorVeu?,
    perPagines: Boolean,
    scope: CoroutineScope,
    nav: Navegacio,
    ajustos: MutableState<Ajustos>,
    posicio: MutableState<Pair<Int, Int?>>, navPagines: MutableState<NavPagines>, seleccionat: MutableState<Pair<Int, Int?>>,
    ultimaActivitat: MutableLongState,
    mostrarControls: MutableState<Boolean>
) {
    // The callbacks are remembered so the same instances survive recomposition. They write into
    // the state holders, so the holders need not be keys.
    TextPaginat(
        continguts = e.c,
        ajustos = ajustos.value,
        idiomaCarpeta = e.idioma,
        citesPerBloc = citesPerBloc,
        // només destaquem el que s'està llegint mentre la veu està activa
        destacadaIndex = veu?.takeIf { it.actiu }?.index,
        posicioEstalviada = posicio.value,
        onNavPagines = remember { { pagines: NavPagines -> navPagines.value = pagines } },
        onSeleccionar = remember { { primer: Int, segon: Int? -> seleccionat.value = primer to segon } },
        onActivitat = remember(perPagines, scope, nav) {
            // Rebuilt only when perPagines, scope or nav change. The state holders are passed as
            // objects and are not keys.
            marcaActivitat(perPagines, ultimaActivitat, ajustos, mostrarControls, scope, nav)
        }
    )
}

// ---- PDF ----

@Composable
private fun BoxScope.ContingutPdf(
    e: Estat.Pdf,
    perPagines: Boolean,
    scope: CoroutineScope,
    nav: Navegacio,
    ajustos: MutableState<Ajustos>,
    posicio: MutableState<Pair<Int, Int?>>, navPagines: MutableState<NavPagines>,
    ultimaActivitat: MutableLongState,
    mostrarControls: MutableState<Boolean>
) {
    // A PDF position uses only the page, which is the first element. The second element of posicio
    // is ignored here.
    DocumentPaginat(
        doc = e.doc,
        ajustos = ajustos.value,
        pagina = posicio.value.first,
        onNavPagines = remember { { pagines: NavPagines -> navPagines.value = pagines } },
        onActivitat = remember(perPagines, scope, nav) {
            marcaActivitatPdf(perPagines, ultimaActivitat, ajustos, mostrarControls, scope, nav)
        }
    )
}

/** Selecciona un sol bloc, sense segon punt. */

private fun seleccionarSenseSegon(seleccionat: MutableState<Pair<Int, Int?>>, primer: Int) {
    // A null second point means the selection covers only one block.
    seleccionat.value = primer to null
}

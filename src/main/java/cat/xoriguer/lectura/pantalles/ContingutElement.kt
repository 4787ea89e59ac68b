/*
 * Builds the per-row lambda for a lazy catalog list. Each row reads its entry, looks up its
 * download state in the shared map by the entry's download URL, and renders FilaCataleg with two
 * remembered click handlers. The download handler marks the URL as downloading. It then fetches
 * the file in a coroutine, adds it to the library, and records either the result or an error
 * message in the same map. The navigate handler appends the entry's target to the stack list and
 * loads that page through carrega.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.PaginaCataleg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Component que pinta una entrada del catàleg.
 */
internal fun ContingutElement(
    items: List<EntradaCataleg>,
    scope: CoroutineScope,
    biblioteca: Biblioteca,
    obre: (Llibre) -> Unit,
    baixades: SnapshotStateMap<String, EstatBaixada>,
    pilaState: MutableState<List<String>>,
    carregantState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    fontState: MutableState<FontLlibres?>,
    paginaState: MutableState<PaginaCataleg?>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index: Int ->
        val e = items[index]
        val url = e.baixada
        val estat = if (url != null) baixades[url] else null
        val clicDescarrega: () -> Unit = remember(e, scope, biblioteca) {
            descarrega@{
                // Entries without a download URL do nothing, so no state is recorded for them.
                val url = e.baixada ?: return@descarrega
                // This is set before launching so the row can show progress before the coroutine
                // runs.
                baixades[url] = EstatBaixada.Baixant
                // Baixa el fitxer i l'afegeix a la biblioteca; el resultat queda a l'estat de la baixada
                scope.launch {
                    // A null from afegeix throws inside mapCatching and so ends up in the Error
                    // state.
                    runCatching { Cataleg.baixa(e) }
                        .mapCatching { cami -> biblioteca.afegeix(cami) ?: error("No s'ha pogut afegir a la biblioteca") }
                        .onSuccess { baixades[url] = EstatBaixada.Fet(it) }
                        .onFailure { baixades[url] = EstatBaixada.Error(it.message ?: "Error en baixar") }
                }
            }
        }
        val clicNavega: () -> Unit = remember(e, scope) {
            navega@{
                val navega = e.navega ?: return@navega
                pilaState.value = pilaState.value + navega
                carrega(scope, carregantState, errorState, fontState, paginaState, "", url = navega)
            }
        }
        FilaCataleg(
            e,
            estat,
            clicDescarrega,
            obre,
            clicNavega
        )
    }

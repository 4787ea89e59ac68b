package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

import cat.xoriguer.lectura.dades.Contingut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Produeix les pàgines d'un llibre amb la mesura real del text.
 *  El valor és null mentre es maqueta; la maquetació es fa a Dispatchers.Default. */
class ProduiPagines(
    private val c: Contingut,
    private val m: TextMeasurer,
    private val mesura: EstilsPagina,
    private val ampPx: Int,
    private val altPx: Int,
    private val densitat: Density,
) {
    suspend fun ProduceStateScope<List<Pagina>?>.produeix() {
        // Set to null first so that a re-run with new sizes shows the loading state rather than
        // stale pages.
        value = null
        // Text measuring is heavy, so it runs off the main thread; cancelling the producer also
        // cancels this work.
        val o = withContext(Dispatchers.Default) {
            pagina(c, m, mesura, ampPx, altPx, densitat)
        }
        value = o
    }
}

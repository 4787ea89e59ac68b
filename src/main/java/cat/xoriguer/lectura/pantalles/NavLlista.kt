/*
 * Implements Navegacio over a LazyListState where each list item is one block, so the position is
 * the first visible item plus its scroll offset. Progress divides that position by blocs. Jumps
 * reverse this by scrolling to an item, then by a share of its measured height.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

// --- una cara de la navegació per cada tipus de vista ---

class NavLlista(
    private val llista: LazyListState,
    private val blocs: Int,
    private val pdf: Boolean,        // PDF: l'etiqueta mostra el número de pàgina
) : Navegacio {

    override val blocActual: Int get() = llista.firstVisibleItemIndex

    override val fraccio: Float get() {
        if (blocs <= 0) return 0f
        // At the list's end the last block may never become first visible, so progress is forced
        // to 1.
        if (!llista.canScrollForward) return 1f
        val info = llista.layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0f
        // Offset 150 in an item 300 tall gives 0.5, so index 3 of 10 blocks yields 0.35.
        val dins = if (info.size > 0) (llista.firstVisibleItemScrollOffset.toFloat() / info.size).coerceIn(0f, 1f) else 0f
        return ((llista.firstVisibleItemIndex + dins) / blocs.toFloat()).coerceIn(0f, 1f)
    }

    override val etiqueta: String get() = if (pdf) "Pàgina ${blocActual + 1} de $blocs" else "${(fraccio * 100).toInt()} %"
    override val total: Int get() = blocs
    override val actual: Int get() = blocActual

    override suspend fun vesABloc(bloc: Int, caracter: Int) {
        llista.scrollToItem(bloc.coerceIn(0, (blocs - 1).coerceAtLeast(0)))
    }

    override suspend fun vesAFraccio(f: Float) {
        if (blocs <= 0) return
        // Scrolling past the end only consumes what remains, which leaves the last item fully
        // shown.
        if (f >= 0.999f) {
            llista.scrollToItem(blocs - 1)
            llista.scrollBy(1_000_000f)
            return
        }
        val pos = f * blocs
        val index = pos.toInt().coerceIn(0, blocs - 1)
        llista.scrollToItem(index)
        // The size is known only after layout; if the item is missing, stay at its start.
        val mida = llista.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: 0
        if (mida <= 0) return
        llista.scrollBy((pos - index) * mida)
    }

    override suspend fun seguent() {
        llista.animateScrollBy(llista.layoutInfo.viewportSize.height * 0.9f)
    }

    override suspend fun anterior() {
        llista.animateScrollBy(-llista.layoutInfo.viewportSize.height * 0.9f)
    }

    override suspend fun segueix(bloc: Int) {
        val vis = llista.layoutInfo.visibleItemsInfo
        if (vis.any { it.index == bloc }) {
            if (vis.lastOrNull()?.index == bloc) {
                // el final del bloc encara pot ser fora de pantalla
                llista.animateScrollToItem(bloc)
            }
        } else {
            llista.animateScrollToItem(bloc)
        }
    }

    /**
     * The offset is never negative here, unlike in paginated views.
     */
    override fun perDesar() = llista.firstVisibleItemIndex to llista.firstVisibleItemScrollOffset
}

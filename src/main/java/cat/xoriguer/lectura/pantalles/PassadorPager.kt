package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.pager.PagerState

/** Passador sobre un [pager]; no anima si l'efecte és [Efecte.CAP]. */
class PassadorPager(
    private val pager: PagerState,
    private val efecte: Efecte,
) : Passador {
    override val actual: Int get() = pager.currentPage
    override suspend fun ves(p: Int, anima: Boolean) {
        // With Efecte.CAP, even a request to animate becomes an instant jump, so no transition is
        // ever shown.
        if (anima && efecte != Efecte.CAP) pager.animateScrollToPage(p) else pager.scrollToPage(p)
    }
}

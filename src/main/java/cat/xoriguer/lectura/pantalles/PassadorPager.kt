package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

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

/**
 * La pàgina [i] del [pager] segons l'[efecte]. Amb COBRIR, la pàgina que marxa cap a l'esquerra es
 * queda quieta i la següent hi entra per damunt (i, en tornar, la destapa). Amb LLISCAR i sense
 * efecte, les pàgines llisquen juntes, que és el moviment del pager mateix.
 */
fun Modifier.efectePagina(pager: PagerState, i: Int, efecte: Efecte): Modifier =
    if (efecte != Efecte.COBRIR) this
    else zIndex(i.toFloat()).graphicsLayer {
        // desp > 0: la pàgina ja és (en part) a l'esquerra de l'actual.
        val desp = pager.currentPage - i + pager.currentPageOffsetFraction
        if (desp > 0f) translationX = desp * size.width
    }

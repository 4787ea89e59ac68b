package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Estat del passador de fulls:
 *
 * - **Arrossegament de cantonada.** El dit agafa la cantonada de sota o la de dalt,
 *   segons la meitat del full on es toca. A la dreta del llom s'avança i a l'esquerra
 *   es torna enrere; en deixar-lo anar, el full gira o torna al seu lloc.
 * - **Gir automàtic** d'una sola pàgina quan [ves] salta a la pàgina veïna.
 *
 * Tota la posició del full es deriva de [punt] (la cantonada mòbil).
 */
internal class EstatFulles(
    pagines: Int,
    inicial: Int,
) : Passador {

    var total by mutableIntStateOf(pagines)
    /**
     * coerceAtLeast keeps the range valid when there are zero pages. coerceIn throws if the
     * maximum is below the minimum.
     */
    override var actual by mutableIntStateOf(inicial.coerceIn(0, (pagines - 1).coerceAtLeast(0)))
        private set

    /** 1 = avançant, −1 = tornant, 0 = repòs. */
    var direccio by mutableIntStateOf(0)
        private set

    // ---- Geometria en píxels -------------------------------------------------

    /** Cantonada mòbil del full, en píxels. */
    var punt by mutableStateOf(Offset.Zero)
        private set

    /** La cantonada agafada és la del bord inferior (`true`) o la del superior (`false`). */
    var baix by mutableStateOf(true)
        private set

    /** Mida real del full en píxels (`x` = amplada, `y` = alçada). */
    var mida by mutableStateOf(Offset(1f, 1f))

    /** Posició del llom, com a proporció de l'amplada del full. */
    var llom by mutableFloatStateOf(0f)

    private val w get() = mida.x
    private val h get() = mida.y

    /** Posició x del llom, en píxels. */
    private val lx get() = llom * w

    /** Cantonada en repòs: la vora dreta del full, sense plec. */
    private val cantonada get() = Offset(w, if (baix) h else 0f)

    /** Cantonada girada: el full tombat del tot, reflectit respecte del llom. */
    private val girada get() = Offset(2 * lx - w, if (baix) h else 0f)

    /** Recorregut de la cantonada al gir automàtic. */
    private fun cami(x: Float): Offset {
        // The lift is zero at both ends and peaks at 12% of the page height halfway, so the corner
        // arcs off the edge and lands back on it.
        val alca = h * 0.12f * sin(PI.toFloat() * x)
        // At x = 0 the corner is at the right edge (w). At x = 1 it is at 2·lx − w, the same
        // position as girada, so the path joins both rest positions.
        val xx = w - 2 * (w - lx) * x
        val yy = if (baix) h - alca else alca
        return limita(Offset(xx, yy))
    }

    /** Manté la cantonada dins el que permet un full rígid: no més lluny del llom que
     * l'amplada del full, ni més lluny de l'altre extrem del llom que la diagonal. */
    private fun limita(pos: Offset): Offset {
        val llomP = Offset(lx, if (baix) h else 0f)
        val d = pos - llomP
        val ample = w - lx
        // First clamp: the corner stays on a circle of radius w − lx around the spine point on the
        // same edge as the grabbed corner.
        val q = if (d.getDistance() > ample) llomP + d * (ample / d.getDistance()) else pos
        val altre = Offset(lx, if (baix) 0f else h)
        val diag = hypot((w - lx).toDouble(), h.toDouble()).toFloat()
        val e = q - altre
        // Second clamp: the corner stays within the diagonal's distance of the opposite spine
        // point, so the other corner of the page never stretches.
        return if (e.getDistance() > diag) altre + e * (diag / e.getDistance()) else q
    }

    // ---- Animació ------------------------------------------------------------

    private val animacio = Animatable(0f)
    private var arrossega: Offset? = null

    // ---- API -----------------------------------------------------------------

    /** Salt a una pàgina: anima si es demana, si és la veïna i no hi ha un gir en vol. */
    override suspend fun ves(p: Int, anima: Boolean) {
        val q = p.coerceIn(0, (total - 1).coerceAtLeast(0))
        // Jumps of more than one page, or with no animation requested, change the page straight
        // away.
        if (!anima || q == actual || abs(q - actual) > 1) {
            direccio = 0; actual = q; return
        }
        // A neighbouring jump requested while a page is in motion is dropped, not queued.
        if (direccio != 0) return

        baix = true
        if (q > actual) {
            // Cap endavant: la cantonada va de la vora dreta fins a la posició girada.
            direccio = 1
        animacio.snapTo(0f)
        animacio.animateTo(
            1f,
            tween(
                700,
                easing = FastOutSlowInEasing,
            ),
        ) {
                punt = cami(value)
            }
            // The page only changes once the animation has finished, so during the turn actual
            // still holds the old page.
            actual = q
            direccio = 0
        } else {
            // Cap enrere: es parteix del full ja girat i es torna a plegar.
            direccio = -1
            animacio.snapTo(1f)
            punt = cami(1f)
            animacio.animateTo(
                0f,
                tween(
                    700,
                    easing = FastOutSlowInEasing,
                ),
            ) {
                punt = cami(value)
            }
            actual = q
            direccio = 0
        }
    }

    /**
     * Comença un arrossegament: a la dreta del llom (o del centre, si no n'hi ha) s'avança
     * i a l'esquerra es torna enrere. Si no hi ha pàgina en aquella direcció, no s'agafa.
     */
    fun comenca(pos: Offset) {
        if (direccio != 0) return
        baix = pos.y > h / 2
        arrossega = pos
        // With no spine, the page is split at its centre.
        val partio = if (llom > 0f) lx else w / 2
        when {
            pos.x > partio && actual < total - 1 -> {
            direccio = 1
            punt = cantonada
            }
            pos.x <= partio && actual > 0 -> {
            direccio = -1
            punt = girada
            }
            else -> arrossega = null
        }
    }

    /**
     * Segueix el dit: en avançar, la cantonada es desplaça tant com el dit; en tornar
     * enrere, el plec segueix el dit.
     */
    fun mou(pos: Offset) {
        val ini = arrossega ?: return
        val nova = if (direccio == 1) {
            limita(cantonada + (pos - ini))
        } else {
            // El plec queda sota el dit; la cantonada es mou en vertical la meitat que el dit.
            val x = 2 * pos.x - w
            val y = (if (baix) h else 0f) + (pos.y - ini.y) * 0.5f
            limita(Offset(x, y))
        }
        punt = nova
    }

    /** Deixa anar el full: gira si s'ha passat del llindar; si no, torna al seu lloc. */
    suspend fun acaba() {
        // If comenca refused the grab, or nothing was grabbed, releasing does nothing.
        if (arrossega == null) return
        arrossega = null
        // fet = progrés del plec (0 = cantonada en repòs, 1 = girada), independent de baix.
        // fet measures how far the corner has travelled from the right edge towards the turned
        // position. With w = 1000 and llom = 0.5 (lx = 500), the span is 1000, so punt.x = 750
        // gives fet = 0.25.
        val fet = ((w - punt.x) / (2 * (w - lx))).coerceIn(0f, 1f)
        // Going forward, the page turns once the corner has passed a quarter of the span. Going
        // back, it turns once fet has dropped below 0.75, which also means a quarter of the span.
        val gira = if (direccio == 1) fet > 0.25f else fet < 0.75f
        // A forward turn and a cancelled backward drag both end turned over. The other two cases
        // end at the resting corner.
        val desti = if (gira == (direccio == 1)) girada else cantonada
        // Anima la cantonada fins al destí, sempre dins els límits del full.
        val animatable = Animatable(punt, Offset.VectorConverter)
        animatable.animateTo(
            desti,
            tween(
            350,
            easing = FastOutSlowInEasing,
        ),
        ) { punt = limita(value) }
        if (gira) actual = actual + direccio
        direccio = 0
    }
}

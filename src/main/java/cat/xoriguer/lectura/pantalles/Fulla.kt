package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.min
import kotlinx.coroutines.coroutineScope

/**
 * El passar de fulles: cada pàgina (l'actual i les veïnes) es grava en una capa gràfica,
 * i la superfície pinta l'actual plana o bé doblegada segons la direcció del gest.
 */
@Composable
internal fun Fulles(
    estat: EstatFulles,
    paper: Color,
    tinta: Color,
    modifier: Modifier = Modifier,
    llom: Float = 0f,
    pagina: @Composable (Int) -> Unit,
) {
    // This is assigned on every recomposition so that the gesture handler sees the current spine
    // position.
    estat.llom = llom
    // Una capa per a cada pàgina visible i una per a tot el contingut.
    val anterior = rememberGraphicsLayer()
    val actual = rememberGraphicsLayer()
    val seguent = rememberGraphicsLayer()
    val tot = rememberGraphicsLayer()

    val mapa = modifier
        .fillMaxSize()
        .pointerInput(estat) { coroutineScope { fullesPointerInput(estat) } }

    BoxWithConstraints(
        modifier = mapa
            .drawWithContent {
                // La mida es refresca a cada pintada.
                estat.mida = Offset(size.width, size.height)
                // Recording the children into this layer runs their drawWithContent blocks, which
                // refill anterior, actual and seguent. That is why this must come before any
                // drawLayer below, and why the children never reach the screen directly.
                tot.record { this@drawWithContent.drawContent() }
                // El revers de la fulla: el paper una mica tenyit de tinta.
                val revers = lerp(paper, tinta, 0.06f)
                // Direction 0 draws the current page flat. Direction 1 folds it over the next
                // page, and any other value folds the previous page over the current one.
                when (estat.direccio) {
                    0 -> drawLayer(actual)
                    1 -> fullaDoblegada(
                        a = actual,
                        b = seguent,
                        origen = estat.punt,
                        desti = Offset(size.width, if (estat.baix) size.height else 0f),
                        colorFons = revers,
                        llom = llom * size.width,
                    )
                    else -> fullaDoblegada(
                        a = anterior,
                        b = actual,
                        origen = estat.punt,
                        desti = Offset(size.width, if (estat.baix) size.height else 0f),
                        colorFons = revers,
                        llom = llom * size.width,
                    )
                }
            },
    ) {
        // Les veïnes sempre muntades, amagades sota la pàgina actual; cadascuna es grava
        // a la seva capa perquè el plec les pugui pintar.
        val a = estat.actual
        // The first page has no previous page and the last has no next page, so their layers are
        // not re-recorded.
        if (a > 0) {
            // Keying by page index keeps each page's composition state tied to that page when
            // actual changes.
            key(a - 1) {
                Box(modifier = Modifier.fillMaxSize().drawWithContent { anterior.record { this@drawWithContent.drawContent() } }) { pagina(a - 1) }
            }
        }
        if (a < estat.total - 1) {
            key(a + 1) {
                Box(modifier = Modifier.fillMaxSize().drawWithContent { seguent.record { this@drawWithContent.drawContent() } }) { pagina(a + 1) }
            }
        }
        // The current page is emitted last so that it lies on top of its neighbours.
        key(a) {
            Box(modifier = Modifier.fillMaxSize().drawWithContent { actual.record { this@drawWithContent.drawContent() } }) {
                pagina(a)
            }
        }
    }
}

/**
 * Pinta una pàgina amb una cantonada doblegada. La recta de plec és la mediatriu entre
 * [origen] i [desti]: la part de [a] d'un costat queda al seu lloc, i la de l'altre costat
 * es reflecteix per la recta i es pinta com a revers damunt de [b].
 *
 * @param a capa de la pàgina que es doblega.
 * @param b capa de la pàgina que queda a sota.
 * @param origen punt on s'agafa la cantonada.
 * @param desti cantonada de la pàgina cap on es fa el plec.
 * @param colorFons color del revers quan no hi ha llom.
 * @param llom posició de l'eix del mirall; si és 0, el revers és [a] reflectida i tenyida.
 */
fun DrawScope.fullaDoblegada(
    a: GraphicsLayer,
    b: GraphicsLayer,
    origen: Offset,
    desti: Offset,
    colorFons: Color,
    llom: Float = 0f,
) {
    val w = size.width
    val h = size.height
    val cp = desti - origen
    val dist = cp.getDistance()
    // Sense distància no hi ha plec: la pàgina es pinta plana.
    if (dist < 1f) {
        drawLayer(a)
        return
    }
    val n = cp / dist // normal de la recta de plec
    val m = (origen + desti) / 2f // un punt de la recta
    // El rectangle de la pàgina es parteix per la recta de plec: davant, el que queda al
    // seu lloc; plec, el que es gira; darrere, el que es gira un cop reflectit.
    val rect = listOf(Offset(0f, 0f), Offset(w, 0f), Offset(w, h), Offset(0f, h))
    // Since n points from origen toward desti, positive points lie on the desti side, which is the
    // part being folded. Points exactly on the line count as front.
    val davant = rect.retalla { costat(m, n, it) <= 0f }
    val plec = rect.retalla { costat(m, n, it) > 0f }
    // Reflecting the folded part across the line places it where the turned-over back appears.
    val darrere = plec.map { reflex(n, m, it) }

    // The page underneath is drawn first so that both parts of the fold paint over it.
    drawLayer(b)

    // For example, dist = 40 and w = 1000 give min(14, 120) = 14. dist = 10 gives 3.5, which is
    // raised to the 6 px floor.
    val ombra = min(dist * 0.35f, w * 0.12f).coerceAtLeast(6f)
    // A clipped part with fewer than three points has no area, as when the line misses the page,
    // so it is skipped.
    if (plec.size >= 3) {
        val camiDarrere = cami(plec)
        // Ombra damunt la pàgina de sota, al costat del plec.
        drawPath(
            path = camiDarrere,
            brush = Brush.linearGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent),
                start = m,
                end = m + n * ombra,
            ),
        )
    }

    if (davant.size >= 3) {
        val camiDavant = cami(davant)
        clipPath(camiDavant, ClipOp.Intersect) {
            drawLayer(a)
            // Ombra de la part que queda, enfosquint-se cap al plec.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)),
                    start = m - n * (ombra * 1.4f),
                    end = m,
                ),
            )
        }
    }

    if (darrere.size >= 3) {
        val camiDarrere = cami(darrere)
        clipPath(camiDarrere, ClipOp.Intersect) {
            // Matriu de reflexió per la recta de plec.
            val dMn = m.x * n.x + m.y * n.y
            // Reflection across the line through m with unit normal n is x' = x - 2((x - m)·n)n.
            // Indices 0, 1, 4 and 5 hold the linear part and 12 and 13 the translation. For
            // example, with n = (1, 0) and m = (100, 0) this gives values[0] = -1 and values[12] =
            // 200, so x' = 200 - x.
            val reflexio = Matrix().apply {
                values[0] = 1f - 2f * n.x * n.x
                values[4] = -2f * n.x * n.y
                values[12] = 2f * dMn * n.x
                values[1] = -2f * n.x * n.y
                values[5] = 1f - 2f * n.y * n.y
                values[13] = 2f * dMn * n.y
            }
            if (llom > 0f) {
                // Mirall horitzontal respecte de l'eix x = llom, compost amb la reflexió.
                val mirall = Matrix().apply {
                    values[0] = -1f
                    values[12] = 2 * llom
                }
                // The mirror is composed with the reflection, so the back shows page b flipped
                // about x = llom instead of a tinted copy of a.
                val t = Matrix(mirall.values.copyOf()).apply { timesAssign(reflexio) }
                withTransform({ transform(t) }) { drawLayer(b) }
            } else {
                withTransform({ transform(reflexio) }) {
                    drawLayer(a)
                }
                // The nearly opaque paper colour mostly hides the reflected content, so only a
                // faint trace shows through.
                drawRect(color = colorFons.copy(alpha = 0.9f))
            }
            // Llum i ombra sobre el revers, des del plec.
            val ample = dist / 2f
            drawRect(
                brush = Brush.linearGradient(
                    0f to Color.Black.copy(alpha = 0.22f),
                    0.18f to Color.White.copy(alpha = 0.10f),
                    0.55f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.08f),
                    start = m,
                    end = m - n * ample,
                ),
            )
        }
    }
}

/**
 * Retalla un polígon per un semiplà; cada tall d'aresta es troba per bisecció.
 */
private fun List<Offset>.retalla(dins: (Offset) -> Boolean): List<Offset> {
    val r = ArrayList<Offset>()
    for (i in indices) {
        val a = this[i]
        val b = this[(i + 1) % size]
        val ia = dins(a)
        val ib = dins(b)
        if (ia) r.add(a)
        // A crossing point is added only when the edge changes side, so the output keeps the
        // polygon's vertex order.
        if (ia != ib) {
            var lo = 0f
            var hi = 1f
            // Each step halves the interval around the crossing, so 24 steps locate it to within
            // 2^-24 of the edge length. lo always stays on a's side and hi on the other side.
            repeat(24) {
                val mid = (lo + hi) / 2
                if (dins(a + (b - a) * mid) == ia) lo = mid else hi = mid
            }
            r.add(a + (b - a) * ((lo + hi) / 2))
        }
    }
    return r
}

private fun costat(m: Offset, n: Offset, x: Offset): Float = (x - m).x * n.x + (x - m).y * n.y

private fun reflex(n: Offset, m: Offset, x: Offset): Offset {
    val d = (x - m).x * n.x + (x - m).y * n.y
    return x - n * (2f * d)
}

private fun cami(punts: List<Offset>): Path = Path().apply {
    punts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    close()
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * El cos d'un bloc del llibre: el text amb les seves cites, el ressalt del
 * bloc que s'està llegint i els tocs (curt i sostingut) sobre el bloc.
 */
internal class LectorPantallaTextLlibreItem(
    private val items: List<Bloc>,
    private val cites: Map<Int, List<CitaLocal>>,
    private val ajustos: Ajustos,
    private val maxAmple: Dp,
    private val llegint: Int?,
    private val toca: (Float) -> Unit,
    private val ampleTotal: Float,
    private val mantePremut: (Int) -> Unit,
    private val xArrel: MutableState<Float>,
    private val familia: FontFamily,
) :
    @Composable
    LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this throws.
        val b = items[index]
        // A block with no quotations gets an empty list, and drawBehind then paints nothing.
        val meves = cites[index] ?: emptyList()
        val textBase = b.text.ambCites(meves)

        // El layout del text, per situar-hi el fons de les cites.
        var layout by remember { mutableStateOf<TextLayoutResult?>(null) }

        // Fons de les cites del bloc, pintat per sota del text.
        val fons = Modifier.drawBehind {
            // layout stays null until the first onTextLayout, so no quotation backgrounds are
            // drawn on the first frame.
            val l = layout ?: return@drawBehind
            for (c in meves) {
                // Paths use the text layout's own coordinates. This works because fons is chained
                // after the padding, so its drawing area starts where the text starts. Moving fons
                // before the padding would shift every highlight by the margin.
                drawPath(l.getPathForRange(c.offIni, c.offFi), ajustos.tema.text.copy(alpha = 0.12f))
            }
        }

        // Posició horitzontal del bloc respecte de l'arrel.
        var x0 by remember { mutableStateOf(0f) }

        Box(
            modifier = Modifier
                .widthIn(max = maxAmple)
                .fillMaxWidth()
                // El bloc que s'està llegint ressalta amb un fons taronja.
                .then(
                    if (llegint == index) Modifier.background(
                        color = Xoriguer.taronja.copy(alpha = 0.13f),
                        shape = RoundedCornerShape(6.dp),
                    ) else Modifier
                )
                .onGloballyPositioned { x0 = it.positionInRoot().x - xArrel.value }
                .tocs({ pos -> toca((x0 + pos.x) / ampleTotal) }, { mantePremut(index) })
                .padding(horizontal = ajustos.marge.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The when covers every TipusBloc value, so a new block type must add its own branch
            // here before this compiles.
            when (b.tipus) {
                TipusBloc.TITOL -> {
                    // fillMaxWidth lets TextAlign.Center centre the title across the whole block
                    // rather than within its own text width.
                    Text(
                        text = textBase,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 32.dp, bottom = 16.dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = (ajustos.mida * 1.35f).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = familia,
                        lineHeight = 1.25.em,
                        textAlign = TextAlign.Center,
                        onTextLayout = { layout = it },
                    )
                }
                TipusBloc.SUBTITOL -> {
                    // Without fillMaxWidth the subtitle only takes its text width and stays
                    // aligned to the start.
                    Text(
                        text = textBase,
                        modifier = Modifier
                            .padding(top = 18.dp, bottom = 8.dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = (ajustos.mida * 1.12f).sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = familia,
                        lineHeight = 1.3.em,
                        onTextLayout = { layout = it },
                    )
                }
                // The gap below a paragraph grows with the font size. For example, mida = 18 gives
                // 9.9 dp.
                TipusBloc.PARAGRAF -> {
                    Text(
                        text = textBase,
                        modifier = Modifier
                            .padding(bottom = (ajustos.mida * 0.55f).dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = ajustos.mida.sp,
                        fontFamily = familia,
                        lineHeight = ajustos.interlineat.em,
                        textAlign = if (ajustos.justificat) TextAlign.Justify else TextAlign.Start,
                        onTextLayout = { layout = it },
                    )
                }
            }
        }
    }
}

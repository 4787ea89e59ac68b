package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.tema.TemaLectura

/**
 * Pinta el fons de cada cita en el seu color, sota el text mesurat [l]. Les posicions de les
 * cites són les del text de [l]. Sense mesura encara (el primer fotograma), no pinta res.
 */
fun pintaCites(d: DrawScope, l: TextLayoutResult?, cites: List<Anotacio>, tema: TemaLectura) {
    if (l == null) return
    // Sobre un fons fosc el color es rebaixa més, perquè la lletra clara s'hi continuï llegint.
    val alfa = if (tema.fons.luminance() < 0.5f) 0.30f else 0.40f
    // inici and fi must lie within the text of l. Quotes are painted in list order, so overlapping
    // ranges stack their translucent colours.
    for (c in cites) d.drawPath(l.getPathForRange(c.inici, c.fi), c.color.color.copy(alpha = alfa))
}

/** El text amb cada cita subratllada. */
fun String.ambCites(cites: List<Anotacio>): AnnotatedString = buildAnnotatedString {
    append(this@ambCites)
    // The span runs from inici up to but not including fi, and must fit within this string.
    for (c in cites) addStyle(SpanStyle(textDecoration = TextDecoration.Underline), c.inici, c.fi)
}

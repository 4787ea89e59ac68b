/*
 * Draws one search-result row: a small header with the page number when a page lookup is given and
 * the chapter from capitolDe, then a short excerpt of the matching block with the match
 * highlighted. Tapping the row passes the result and the query to ves.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.capitolDe
import cat.xoriguer.lectura.tema.Xoriguer

// CERCA ------------------------------------------------------------------------------------------

/** Fila d'un resultat de cerca: pàgina i capítol, i un fragment amb la coincidència ressaltada. */

@Composable
internal fun TroballaItem(
    t: Troballa,
    c: Contingut,
    ves: (Troballa, String) -> Unit,
    q: String,
    paginaDe: ((Troballa) -> Int)?,
    capitols: List<Capitol>
) {
    // t.bloc must be a valid index into c.blocs, and t.ini..t.fi must be a range inside that
    // block's text, or the substrings below throw.
    val text = c.blocs[t.bloc].text
    // Fragment de context: fins a 50 caràcters abans i 70 després de la coincidència.
    val a = (t.ini - 50).coerceAtLeast(0)
    // For example, with ini=30, fi=35 and a 200-character block, a=0 and b=105, so the excerpt
    // gets no leading ellipsis but a trailing one.
    val b = (t.fi + 70).coerceAtMost(text.length)


    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                ves(t, q) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Context útil: nº de pàgina (si n'hi ha) i capítol.

        val pagina = paginaDe?.let { "Pàgina ${it(t).toInt() + 1}" }
        // listOfNotNull below drops whichever of page or chapter is null, so the header may show
        // one, both or neither.
        val capitol = capitolDe(capitols, t.bloc)
        Text(
            listOfNotNull(pagina, capitol).joinToString(" · "),
            color = Xoriguer.taronja, fontSize = 11.sp
        )

        val string = buildAnnotatedString {
            // An ellipsis marks that the excerpt was cut before the block's start.
            if (a > 0) {
                append("…")
            }

            append(text.substring(a, t.ini))

            // Only the matched range gets the inverted colours, so it stands out within the
            // excerpt.
            withStyle(
                SpanStyle(
                    color = Xoriguer.fons,
                    fontWeight = FontWeight.Bold,
                    background = Xoriguer.taronja
                )
            ) {
                append(text.substring(t.ini, t.fi))
            }
            append(text.substring(t.fi, b))
            if (b < text.length) {
                append("…")
            }
        }

        // Even a trimmed excerpt may wrap past three lines, and this cuts it further.
        Text(
            string,
            color = Xoriguer.txt, fontSize = 14.sp,
            fontFamily = FontFamily.Serif, lineHeight = 20.sp, maxLines = 3
        )
    }
}

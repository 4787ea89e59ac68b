/*
 * Turns the reader's settings, font family and colour into Compose text styles and vertical gaps
 * for each block type on a page. Whether to hyphenate is decided once and drives both the base
 * style and guionat. Callers pick a style with estil, precomputed hyphenation with guionat, and
 * the space around a block with abans and despres.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.formats.Guionat

internal class EstilsPagina(a: Ajustos, familia: FontFamily, private val color: Color, val idioma: String = "ca") {
    // Només es guiona text justificat en català o castellà, i només a Android.
    val guiona = a.guionat && a.justificat && (idioma == "ca" || idioma == "es") && Plataforma.nom == "Android"
    /**
     * Body style without first-line indent, also used for paragraph pieces that continue an
     * earlier one.
     */
    private val continua = TextStyle(
        color = color,
        fontSize = a.mida.sp,
        fontFamily = familia,
        localeList = if (guiona) LocaleList(idioma) else null,
        textAlign = if (a.justificat) TextAlign.Justify else TextAlign.Start,
        lineHeight = a.interlineat.em,
        hyphens = if (guiona) Hyphens.Auto else Hyphens.None
    )
    /**
     * With indent on, the first line moves in by 1.4 times the font size, so mida 20 gives 28sp.
     */
    val paragraf =
        if (a.sagnat) continua.copy(textIndent = TextIndent(firstLine = (a.mida * 1.4f).sp))
        else continua
    val titol = TextStyle(
        color = color, fontSize = (a.mida * 1.35f).sp, fontWeight = FontWeight.Bold,
        fontFamily = familia, textAlign = TextAlign.Center, lineHeight = 1.25.em
    )
    val subtitol = TextStyle(
        color = color, fontSize = (a.mida * 1.12f).sp, fontWeight = FontWeight.SemiBold,
        fontFamily = familia, lineHeight = 1.3.em
    )
    /**
     * Amb sagnat, l'espai entre paràgrafs és petit; sense sagnat, és més gran.
     */
    val espaiParagraf = (a.mida * (if (a.sagnat) 0.12f else 0.55f)).dp

    /**
     * A paragraph piece with inici false continues a previous one, so it gets no indent.
     */
    fun estil(t: TipusBloc, inici: Boolean = true) = when (t) {
        TipusBloc.TITOL -> this.titol
        TipusBloc.SUBTITOL -> subtitol
        TipusBloc.PARAGRAF -> if (inici) paragraf else continua
    }

    /**
     * Returns null when hyphenation is off or the block is not a paragraph.
     */
    fun guionat(t: TipusBloc, text: String) =
        if (guiona && t == TipusBloc.PARAGRAF) Guionat.de(text, idioma)
        else null

    /**
     * A title that comes first gets 24dp above it instead of 32dp, and a leading subtitle gets
     * none.
     */
    fun abans(t: TipusBloc, primer: Boolean) = when (t) {
        TipusBloc.TITOL -> if (primer) 24.dp else 32.dp
        TipusBloc.SUBTITOL -> if (primer) 0.dp else 18.dp
        TipusBloc.PARAGRAF -> 0.dp
    }

    fun despres(t: TipusBloc) = when (t) {
        TipusBloc.TITOL -> 16.dp
        TipusBloc.SUBTITOL -> 8.dp
        TipusBloc.PARAGRAF -> espaiParagraf
    }
}

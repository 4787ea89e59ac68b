/*
 * Builds the body of the reading-settings sheet from one Ajustos value. Every control reports a
 * changed copy through canvia, so the caller holds the state and redraws the panel with the new
 * value. The reading-mode rows come first, and the effect, navigation and typography rows appear
 * only in paged mode. For a PDF the column stops there. Otherwise it goes on to theme, automatic
 * fit, size, line spacing, margin, font and justification. Only the size, line-spacing and margin
 * controls switch automatic fit off when they are touched.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.FitxerTrobat
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer

@Composable
private fun filaMidaLletra(a: Ajustos, canvia: (Ajustos) -> Unit) {
    // The slider is continuous over 8 to 40, and each drag sets auto to false, as the panel's hint
    // text says.
    Slider(
        value = a.mida,
        onValueChange = { canvia(a.copy(mida = it, auto = false)) },
        valueRange = 8f..40f,
        colors = SliderDefaults.colors(thumbColor = Xoriguer.taronja, activeTrackColor = Xoriguer.taronja),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun filaInterlineat(a: Ajustos, canvia: (Ajustos) -> Unit) {
    // With steps = 23 there are 25 positions over 0.6..3.0, so the positions are 0.1 apart.
    Slider(
        value = a.interlineat.toFloat(),
        onValueChange = { canvia(a.copy(interlineat = ((it * 10).toInt() / 10f), auto = false)) },
        valueRange = 0.6f..3.0f, steps = 23,
        colors = SliderDefaults.colors(thumbColor = Xoriguer.taronja, activeTrackColor = Xoriguer.taronja),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun filaMarges(a: Ajustos, canvia: (Ajustos) -> Unit) {
    // The margin can only be one of these fixed values, and the row steps through them like a
    // ring.
    val mides = listOf(8, 20, 40, 70, 110, 160, 220)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (i in 0..2) {
            // Shows the previous, current and next entries, wrapping at the ends. With marge 40
            // (index 2) it shows 20, 40, 70. With marge 8 it shows 220, 8, 20. A marge that is not
            // in the list gives an indexOf of -1, which shows 160, 220, 8.
            val v = mides[(mides.indexOf(a.marge) + i + mides.size - 1) % mides.size]
            // The middle chip is marked with a bullet rather than drawn as selected. Tapping any
            // chip, even the middle one, still clears auto.
            Opcio(if (i == 1) "● $v" else "$v", false) { canvia(a.copy(marge = v, auto = false)) }
        }
    }
}

/** Contingut del full inferior del panell d'ajustos. */
@Composable
internal fun ColumnScope.PanellAjustosContingut(
    a: Ajustos, esPdf: Boolean, canvia: (Ajustos) -> Unit, propies: List<FitxerTrobat>,
) {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScrollSiCal(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Com es llegeix", color = Xoriguer.mut, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing the reading mode leaves auto and the other fields as they are.
            Opcio("Per p\u00e0gines", a.pagines) { canvia(a.copy(pagines = true)) }
            Opcio("Despla\u00e7ament continu", !a.pagines) { canvia(a.copy(pagines = false)) }
        }
        if (a.pagines) {
            Text("Efecte en passar p\u00e0gina", color = Xoriguer.mut, fontSize = 12.sp)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shows one chip per Efecte entry, and a chip is selected when it equals a.efecte.
                Efecte.entries.forEach { e ->
                    Opcio(e.nom, a.efecte == e) { canvia(a.copy(efecte = e)) }
                }
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each toggle flips its current flag, so a tap turns it on or off.
                Opcio("Fletxes \u2039 \u203a", a.fletxes) { canvia(a.copy(fletxes = !a.fletxes)) }
                Opcio("Botons de volum", a.volum) { canvia(a.copy(volum = !a.volum)) }
                // The two-page choice is not offered for PDFs, but the arrows and volume-key
                // toggles are.
                if (!esPdf) {
                    Opcio("Dues p\u00e0gines si cap", a.duesPagines) { canvia(a.copy(duesPagines = !a.duesPagines)) }
                }
            }
            if (!esPdf) {
                Text("Tipografia de llibre", color = Xoriguer.mut, fontSize = 12.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Opcio("Sagnat", a.sagnat) { canvia(a.copy(sagnat = !a.sagnat)) }
                    // Word hyphenation is only offered on Android.
                    if (Plataforma.nom == "Android") {
                        Opcio("Partir paraules (guionet)", a.guionat) { canvia(a.copy(guionat = !a.guionat)) }
                    }
                }
            }
        }
        // PDFs have no theme, font or layout settings.
        if (esPdf) return@Column

        Text("Tema", color = Xoriguer.mut, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each theme is a 44 dp circle painted with its own background and text colours. The
            // current theme gets a 3 dp orange border, and the others get a 1 dp one.
            TemaLectura.entries.forEach { t ->
                Column(
                    Modifier.clickable { canvia(a.copy(tema = t)) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .background(t.fons, CircleShape)
                            .border(
                                if (t == a.tema) 3.dp else 1.dp,
                                if (t == a.tema) Xoriguer.taronja else Xoriguer.ui3,
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Aa", color = t.text, fontFamily = FontFamily.Serif)
                    }
                    Text(t.nom, color = Xoriguer.txt, fontSize = 11.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The size, line-spacing and margin controls stay usable while auto is on. Only their
            // labels change to "auto".
            Opcio("Ajust autom\u00e0tic a la pantalla", a.auto) { canvia(a.copy(auto = !a.auto)) }
        }
        if (a.auto) {
            Text(
                "La lletra, els marges i l'interlineat s'ajusten sols a aquesta pantalla. Si en tocues un, es passa a ajust manual.",
                color = Xoriguer.mut, fontSize = 11.sp,
            )
        }
        // Shows the size truncated to a whole number, so 12.7 shows as 12.
        Fila("Mida de la lletra", if (a.auto) "auto" else a.mida.toInt().toString()) {
            filaMidaLletra(a, canvia)
        }
        // Truncates to two decimals for display, so 1.456 shows as 1.45.
        Fila("Interlineat", if (a.auto) "auto" else ((a.interlineat * 100).toInt() / 100.0).toString()) {
            filaInterlineat(a, canvia)
        }
        Fila("Marges", if (a.auto) "auto" else a.marge.toString()) {
            filaMarges(a, canvia)
        }
        Text("Tipus de lletra", color = Xoriguer.mut, fontSize = 12.sp)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Built-in fonts are stored as fixed keys. A user font is stored as its path (cami),
            // so its selection compares a.font with that path.
            Opcio("Serif", a.font == "serif") { canvia(a.copy(font = "serif")) }
            Opcio("Sans", a.font == "sans") { canvia(a.copy(font = "sans")) }
            Opcio("Mono", a.font == "mono") { canvia(a.copy(font = "mono")) }
            // User-supplied font files, shown without their extension.
            propies.forEach { f ->
                Opcio(f.nom.substringBeforeLast('.'), a.font == f.cami) { canvia(a.copy(font = f.cami)) }
            }
        }
        // The user fonts come from the propies parameter, so new files show up only when the
        // caller passes an updated list.
        Text(
            "Els meus tipus de lletra: posa fitxers .ttf o .otf a \u00ab" + Plataforma.carpetaFonts() +
                "\u00bb i torna a obrir aquest panell.",
            color = Xoriguer.mut, fontSize = 11.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Opcio("Justificat", a.justificat) { canvia(a.copy(justificat = !a.justificat)) }
            // Tapping the screen sides to move on is offered only in continuous scrolling. The
            // justification toggle is always shown.
            if (!a.pagines) {
                Opcio("Passa pantalla tocant els costats", a.passaPagina) {
                    canvia(a.copy(passaPagina = !a.passaPagina))
                }
            }
        }
    }
}

/*
 * Shows the reading settings in a modal bottom sheet. It scans the font folder once per
 * composition and passes the found fonts, the current settings, the PDF flag and the change
 * callback to PanellAjustosContingut. Dismissing the sheet calls tanca. It also provides shared
 * helpers: a scroll modifier, slider colours and a labelled row.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.FitxerTrobat
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.Xoriguer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PanellAjustos(a: Ajustos, esPdf: Boolean, canvia: (Ajustos) -> Unit, tanca: () -> Unit) {
    // Fonts pròpies (.ttf/.otf) de la carpeta de fonts, ordenades per nom; si no es pot llegir, cap.
    val propies: List<FitxerTrobat> = remember {
        // Because remember has no keys, the scan runs once while this panel stays composed. The
        // extension check ignores case, so "Serif.TTF" is kept.
        runCatching { Plataforma.llistaFitxers(Plataforma.carpetaFonts(), 2) }
            .getOrDefault(emptyList())
            .filter { it.nom.substringAfterLast('.').lowercase() in setOf("ttf", "otf") }
            .sortedBy { it.nom.lowercase() }
    }
    ModalBottomSheet(onDismissRequest = tanca, containerColor = Xoriguer.ui) {
        PanellAjustosContingut(a, esPdf, canvia, propies)
    }
}

@Composable
internal fun Modifier.verticalScrollSiCal(): Modifier =
    this.then(Modifier.verticalScroll(rememberScrollState()))

@Composable
internal fun colorsSlider(): SliderColors = SliderDefaults.colors(
    thumbColor = Xoriguer.taronja,
    activeTrackColor = Xoriguer.taronja,
    inactiveTrackColor = Xoriguer.ui3,
)

@Composable
internal fun Fila(nom: String, valor: String, control: @Composable () -> Unit) {
    Column {
        Row {
            // weight(1f) takes the free width, which pushes the value text to the right edge.
            Text(nom, color = Xoriguer.mut, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(valor, color = Xoriguer.crema, fontSize = 12.sp)
        }
        control()
    }
}

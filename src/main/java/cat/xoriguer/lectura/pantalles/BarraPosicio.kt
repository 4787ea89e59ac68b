/*
 * Shows the reading position as a slider with a text label in a bar that sits above the system
 * navigation bar. While the user drags, the slider and label follow the dragged fraction held
 * locally. Only when the drag ends is anarAFraccio launched once with the final value, after which
 * the bar again shows nav.fraccio and nav.etiqueta.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch

@Composable
internal fun BarraPosicio(nav: Navegacio) {
    // anarAFraccio is launched from a callback rather than a composition, so it needs a scope
    // tied to this composable.
    val scope = rememberCoroutineScope()
    // Mentre s'arrossega, guarda la fracció visual en curs; la navegació real es fa
    // només en acabar (onValueChangeFinished).
    val arrossegant = remember { mutableStateOf<Float?>(null) }
    // A non-null value means a drag is in progress.
    val f = arrossegant.value
    val fraccio = f ?: nav.fraccio
    val etiqueta = if (f != null) {
        // Page-style labels are estimated from the dragged fraction; any other navigation shows a
        // whole percentage, e.g. 0.375 gives "37 %".
        if (nav is NavPagines || nav.etiqueta.startsWith("Pàgina")) {
            // With two pages a sheet, nav.total counts sheets; the page count is the "de N" of the label.
            val pagines = nav.etiqueta.substringAfterLast("de ").toIntOrNull() ?: nav.total
            // If the label's page count exceeds the sheet count, each sheet holds two pages. For
            // example, with total 50 and "de 100", f = 0.5 gives (0.5 * 49).toInt() = 24, and 24 *
            // 2 + 1 = 49, so the label reads "Pàgina 49 de 100". Without a parsable "de N", the
            // page count falls back to total and each sheet holds one page.
            val perFull = if (pagines > nav.total) 2 else 1
            "Pàgina ${(f * (nav.total - 1)).toInt() * perFull + 1} de $pagines"
        } else {
            "${(f * 100).toInt()} %"
        }
    } else nav.etiqueta
    // The inset padding keeps the slider above the system navigation bar.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Xoriguer.capcalera.copy(alpha = 0.94f))
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The release handler navigates only if a drag value was recorded, then clears it so
            // the slider returns to nav.fraccio.
            Slider(
                value = fraccio,
                onValueChange = { arrossegant.value = it },
                modifier = Modifier.weight(1f),
                onValueChangeFinished = {
                    arrossegant.value?.let { v -> scope.launch { anarAFraccio(nav, v) } }
                    arrossegant.value = null
                },
                colors = SliderDefaults.colors(
                    thumbColor = Xoriguer.taronja,
                    activeTrackColor = Xoriguer.taronja,
                    inactiveTrackColor = Xoriguer.ui3
                )
            )
            Spacer(Modifier.width(12.dp))
            Text(etiqueta, color = Xoriguer.crema, fontSize = 13.sp)
        }
    }
}

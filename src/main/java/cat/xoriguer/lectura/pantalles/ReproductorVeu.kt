/*
 * Draws a rounded playback bar for reading text aloud through a LectorVeu, and adds a modifier
 * that reports taps and optional long presses. The bar reads veu.actiu on each recomposition to
 * enable the skip buttons, choose the play or pause icon and show the stop button. Speed changes
 * never touch veu directly: a copied Ajustos goes out through canvia.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.tema.Xoriguer

// Control row for reading the text aloud: skip, play/pause, speed and stop.
@Composable
internal fun ReproductorVeu(veu: LectorVeu, a: Ajustos, canvia: (Ajustos) -> Unit) {
    // The speed button matches a.velocitatVeu by exact Float equality against these values, so
    // only these five exact values advance in order.
    val velocitats = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(28.dp))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Headphones, null,
            tint = Xoriguer.taronja,
            modifier = Modifier.padding(start = 8.dp)
        )
        IconButton(
            onClick = { veu.salta(-1) }, enabled = veu.actiu,
            content = { Icon(Icons.Default.SkipPrevious, "Anterior") }
        )
        // When idle, playback starts again from veu.index rather than from the start.
        IconButton(
            onClick = {
                if (veu.actiu) veu.pausa() else veu.comenca(veu.index)
            },
            content = {
                if (veu.actiu)
                    Icon(Icons.Default.Pause, "Pausa")
                else
                    Icon(Icons.Default.PlayArrow, "Reprodueix text")
            }
        )
        IconButton(
            onClick = { veu.salta(1) }, enabled = veu.actiu,
            content = { Icon(Icons.Default.SkipNext, "Següent") }
        )
        // The weighted spacer takes the free width, pushing the speed and stop buttons to the
        // right end.
        Spacer(Modifier.weight(1f))
        // From the last entry the sum wraps: 2.0f is at index 4, and (4 + 1) % 5 = 0 gives 0.75f.
        TextButton(
            onClick = {
                // Cycle to the next speed; an unknown speed restarts at the first one
                val index = (velocitats.indexOf(a.velocitatVeu) + 1) % velocitats.size
                canvia(a.copy(velocitatVeu = velocitats[index]))
            }, content = { Text("×${a.velocitatVeu}") }
        )
        // The stop button exists only while reading is active.
        if (veu.actiu) {
            IconButton(
                onClick = { veu.atura() },
                content = { Icon(Icons.Default.Close, "Atura el text") }
            )
        }
    }
}

/**
 * Only the x coordinate of a tap reaches toca; the y coordinate is dropped.
 */
fun Modifier.tocs(toca: (Float) -> Unit, mantePremut: (() -> Unit)? = null): Modifier =
    pointerInput(toca, mantePremut) {
        detectTapGestures(
            onTap = { posicio -> toca(posicio.x) },
            onLongPress = mantePremut?.let { f -> { f() } }
        )
    }

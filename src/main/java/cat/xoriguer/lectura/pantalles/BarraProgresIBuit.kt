/*
 * Provides small reusable screen pieces: a thin progress bar, a byte-size formatter and a centred
 * empty-state view with the logo, a message and an optional button. Colours come from the Xoriguer
 * theme, and the pieces share no state, so they can be called in any order.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.logo
import cat.xoriguer.lectura.tema.Xoriguer
import org.jetbrains.compose.resources.painterResource

// Thin progress track; the filled part is drawn only for a positive percentage.
@Composable
internal fun BarraProgres(percent: Float?) {
    // The outer Box is the 3 dp track, and the inner fill is sized as a fraction of this box's
    // width.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .height(3.dp)
            .background(Xoriguer.ui2, RoundedCornerShape(2.dp))
    ) {
        // A null, zero, negative or NaN percentage leaves only the track visible; coerceIn clamps
        // values above 1, so the fill never exceeds the track.
        if (percent != null && percent > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(percent.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(Xoriguer.taronja, RoundedCornerShape(2.dp))
            )
        }
    }
}

/**
 * Uses decimal units and truncates rather than rounds: 1_234_567 gives 12 tenths, shown as "1.2
 * MB", and 1_999 gives "1 KB".
 */
fun mida(b: Long): String = when {
    b >= 1_000_000L -> "${(b / 100_000) / 10.0} MB"
    b >= 1_000L -> "${b / 1_000} KB"
    else -> "$b B"
}

/**
 * The button appears only when a label is given, and accio does nothing by default.
 */
@Composable
internal fun Buit(missatge: String, boto: String? = null, accio: () -> Unit = {}) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services treat the logo as decorative.
        Image(
            painter = painterResource(Res.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(220.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            missatge,
            color = Xoriguer.mut,
            textAlign = TextAlign.Center,
            fontFamily = FontFamily.Serif,
        )
        boto?.let {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = accio,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Xoriguer.taronja,
                    contentColor = Xoriguer.fons,
                ),
            ) { Text(it) }
        }
    }
}

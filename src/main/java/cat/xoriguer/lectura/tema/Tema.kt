package cat.xoriguer.lectura.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app theme is always dark: there is no light scheme and no switch.
 */
private val esquema = darkColorScheme(
    // El color clau de l'app és el taronja
    primary = Xoriguer.Taronja,
    onPrimary = Xoriguer.Fons,
    primaryContainer = Xoriguer.TaronjaFosc,
    onPrimaryContainer = Xoriguer.Crema,

    secondary = Xoriguer.Crema,
    onSecondary = Xoriguer.Fons,

    // Superfícies i contingut sobre elles
    background = Xoriguer.Fons,
    onBackground = Xoriguer.Txt,
    surface = Xoriguer.Fons,
    onSurface = Xoriguer.Txt,
    surfaceVariant = Xoriguer.Ui,
    onSurfaceVariant = Xoriguer.Mut,

    // Perfils de superfície (alçades)
    surfaceContainerLow = Color(0xFF191613),
    surfaceContainer = Xoriguer.Ui,
    surfaceContainerHigh = Xoriguer.Ui2,
    surfaceContainerHighest = Xoriguer.Ui3,

    // Contorns
    outline = Xoriguer.Ui3,
    outlineVariant = Xoriguer.Ui2,
)

@Composable
fun TemaXoriguer(content: @Composable () -> Unit) {
    // Only colours are overridden, so typography and shapes stay at the Material defaults.
    MaterialTheme(
        colorScheme = esquema,
        content = content
    )
}

/*
 * Builds one dark Material 3 colour scheme from the Xoriguer palette and provides it to everything
 * composed inside TemaXoriguer.
 */
package cat.xoriguer.lectura.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Created once at file level and shared by every use of the theme. Roles not listed, such as error
 * and tertiary, keep darkColorScheme's defaults. Background and surface share the same base tone.
 */
private val esquema = darkColorScheme(
    // El color clau de l'app és el taronja
    primary = Xoriguer.taronja,
    onPrimary = Xoriguer.fons,
    primaryContainer = Xoriguer.taronjaFosc,
    onPrimaryContainer = Xoriguer.crema,

    secondary = Xoriguer.crema,
    onSecondary = Xoriguer.fons,

    // Superfícies i contingut sobre elles
    background = Xoriguer.fons,
    onBackground = Xoriguer.txt,
    surface = Xoriguer.fons,
    onSurface = Xoriguer.txt,
    surfaceVariant = Xoriguer.ui,
    onSurfaceVariant = Xoriguer.mut,

    // Perfils de superfície (alçades)
    surfaceContainerLow = Color(0xFF191613),
    surfaceContainer = Xoriguer.ui,
    surfaceContainerHigh = Xoriguer.ui2,
    surfaceContainerHighest = Xoriguer.ui3,

    // Contorns
    outline = Xoriguer.ui3,
    outlineVariant = Xoriguer.ui2,
)

/**
 * Only colorScheme is set, so typography and shapes keep MaterialTheme's defaults. Descendants
 * reading MaterialTheme.colorScheme get these colours.
 */
@Composable
fun TemaXoriguer(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = esquema,
        content = content
    )
}

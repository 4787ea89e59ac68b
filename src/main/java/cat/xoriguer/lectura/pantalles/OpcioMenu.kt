package cat.xoriguer.lectura.pantalles

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// El text i la icona d'una opció del menú.
@Composable
private fun opText(t: String) { Text(t) }

/**
 * contentDescription is null, so accessibility services treat the icon as decorative.
 */
@Composable
private fun opIcona(i: androidx.compose.ui.graphics.vector.ImageVector) { Icon(i, contentDescription = null) }


/*
 * Display modes for the library, each with a label and a Material icon.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewHeadline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Renaming a constant breaks valueOf on saved preferences, so PrefsBiblio.carrega falls back to
 * all defaults.
 */
enum class Vista(val nom: String, val icona: ImageVector) {
    QUADRICULA("Quadrícula", Icons.Default.GridView),
    MINIATURES("Miniatures", Icons.Default.Apps),
    COMPLETA("Completa", Icons.AutoMirrored.Filled.ViewList),
    BREU("Breu", Icons.Default.ViewHeadline),
}

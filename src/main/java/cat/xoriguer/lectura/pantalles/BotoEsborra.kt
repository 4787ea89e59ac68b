/*
 * Shows a delete icon button in a row that, when tapped, removes the given annotation through
 * anotacions.esborra.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

/**
 * The remembered handler is rebuilt only when anotacions or a changes.
 */
@Composable
fun RowScope.BotoEsborra(
    anotacions: Anotacions,
    a: Anotacio,
) = IconButton(remember(anotacions, a) { EsborraAnotacio(anotacions, a) }) {
    Icon(Icons.Filled.Delete, "Esborra")
}

/*
 * Shows an edit icon button in a row that, when tapped, puts the given annotation into the shared
 * editing state.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.dades.Anotacio

/**
 * The click handler is remembered with a as its only key, so recompositions reuse one
 * EditaAnotacio until a changes.
 */
@Composable
fun RowScope.BotoEdita(
    a: Anotacio,
    editant: MutableState<Anotacio?>,
) = IconButton(remember(a) { EditaAnotacio(a, editant) }) {
    Icon(Icons.Filled.Edit, "Edita")
}

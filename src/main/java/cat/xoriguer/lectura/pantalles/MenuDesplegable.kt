/*
 * Builds the entries of a dropdown menu inside a Compose column. Each entry either navigates to a
 * section through ves or sets one MutableState flag that opens a submenu or dialog.
 * menuDesplegable decides which entries appear, and every entry goes through menuOpcio, which
 * wires its label, icon and click handler. opcioClick runs the entry's action and then sets menu
 * to false, so every choice also closes the dropdown.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable()
fun ColumnScope.menuDesplegable(estret: Boolean, ves: (Seccio) -> Unit, scope: CoroutineScope, bib: Biblioteca, menu: MutableState<Boolean>, prefs: MutableState<PrefsBiblio>, menuVista: MutableState<Boolean>, menuOrdre: MutableState<Boolean>, menuGrup: MutableState<Boolean>, carpetesObert: MutableState<Boolean>, sincroObert: MutableState<Boolean>, quantA: MutableState<Boolean>) {
    // OPCIONS DEL MENÚ DESPLEGABLE
    // These four entries mirror the buttons hidden when estret is true. Adding
    // or changing one means changing both places.
    if (estret) {
        // remember(ves) keeps the same lambda across recompositions until ves changes, so the
        // remember(f) inside menuOpcio also keeps the same click handler.
        menuOpcio(menu, "Llibres gratuïts", Icons.Default.CloudDownload, remember(ves) { { ves(Seccio.GRATUITS) } })
        // The label reads prefs.value, so a change of vista recomposes and updates the text. The
        // keyless remember keeps the lambda from the first composition, which writes to the
        // menuVista passed at that time.
        menuOpcio(menu, "Vista: ${prefs.value.vista.nom.lowercase()}", prefs.value.vista.icona, remember { { menuVista.value = true } })
        menuOpcio(menu, "Ordena: ${prefs.value.ordre.nom.lowercase()}", Icons.Default.Sort, remember { { menuOrdre.value = true } })
    }
    // This entry is shown whatever estret is, and its label is just the current group's name.
    menuOpcio(menu, prefs.value.grup.nom, Icons.Default.Workspaces, remember { { menuGrup.value = true } })
    menuOpcio(menu, "Estadístiques", Icons.Default.BarChart, remember(ves) { { ves(Seccio.ESTADISTIQUES) } })
    menuOpcio(menu, "Diccionari", Icons.Default.Translate, remember(ves) { { ves(Seccio.DICCIONARI) } })
    menuOpcio(menu, "Llibres duplicats", Icons.Default.ContentCopy, remember(ves) { { ves(Seccio.DUPLICATS) } })
    menuOpcio(menu, "Carpetes", Icons.Default.Folder, remember { { carpetesObert.value = true } })
    menuOpcio(menu, "Còpia i sincronització", Icons.Default.Sync, remember { { sincroObert.value = true } })
    // launch returns at once, so the menu closes without waiting for bib.escaneja() to finish.
    if (estret) menuOpcio(menu, "Torna a cercar llibres", Icons.Default.Refresh, remember(scope, bib) { {
            scope.launch { bib.escaneja() }}})
    menuOpcio(menu, "Quant a Lectura", Icons.Default.Info, remember { { quantA.value = true } })
}

@Composable()
private fun menuOpcio(menu: MutableState<Boolean>, t: String, i: ImageVector, f: () -> Unit) {
    // The click handler is rebuilt only when f is a different lambda instance.
    return DropdownMenuItem(text = { opcioText(t) }, onClick = remember(f) { { opcioClick(f, menu) } }, leadingIcon = { opcioIcona(i) })
}

@Composable()
private fun opcioText(t: String) {
    return Text(t)
}

@Composable()
private fun opcioIcona(i: ImageVector) {
    return Icon(i, contentDescription = null)
}

/**
 * The action runs before the menu is closed, so if f throws, menu.value stays true.
 */
private fun opcioClick(f: () -> Unit, menu: MutableState<Boolean>) {
    f()
    menu.value = false
}

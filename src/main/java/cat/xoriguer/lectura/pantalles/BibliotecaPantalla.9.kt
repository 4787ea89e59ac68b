package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

// El text i la icona d'una opció del menú.
@Composable
private fun opText(t: String) { Text(t) }

/**
 * contentDescription is null, so accessibility services treat the icon as decorative.
 */
@Composable
private fun opIcona(i: androidx.compose.ui.graphics.vector.ImageVector) { Icon(i, contentDescription = null) }

// Cada llista pinta en taronja l'opció activa; en triar-ne una es desa amb canvia() i es tanca el menú.
@Composable
private fun ColumnScope.itemsOrdre(prefs: MutableState<PrefsBiblio>, menuOrdre: MutableState<Boolean>) {
    // onClick is remembered per entry only; it reads prefs.value when tapped, so the copy keeps
    // the other current fields and changes just ordre.
    Ordre.entries.forEach { o ->
        DropdownMenuItem(text = {
            Text(o.nom, color = if (o == prefs.value.ordre) Xoriguer.taronja else Xoriguer.txt)
        }, onClick = remember(o) {
            { canvia(prefs, prefs.value.copy(ordre = o)); menuOrdre.value = false }
        })
    }
}

@Composable
private fun ColumnScope.itemsVista(prefs: MutableState<PrefsBiblio>, menuVista: MutableState<Boolean>) {
    // Same pattern as the order menu, plus each view's icon before its name.
    Vista.entries.forEach { v ->
        DropdownMenuItem(text = {
            Text(v.nom, color = if (v == prefs.value.vista) Xoriguer.taronja else Xoriguer.txt)
        }, onClick = remember(v) {
            { canvia(prefs, prefs.value.copy(vista = v)); menuVista.value = false }
        }, leadingIcon = { Icon(v.icona, contentDescription = null) })
    }
}

@Composable
private fun ColumnScope.itemsGrup(prefs: MutableState<PrefsBiblio>, menuGrup: MutableState<Boolean>) {
    Grup.entries.forEach { g ->
        DropdownMenuItem(text = {
            Text(g.nom, color = if (g == prefs.value.grup) Xoriguer.taronja else Xoriguer.txt)
        }, onClick = remember(g) {
            { canvia(prefs, prefs.value.copy(grup = g)); menuGrup.value = false }
        })
    }
}

private fun onCercaChange(cerca: MutableState<String>, it: String) { writeCerca(cerca, it) }
// Tornar a triar la col·lecció o el format actiu treu el filtre.
private fun toggleColleccio(c: String, colleccio: MutableState<String?>) {
    writeColleccio(colleccio, if (readColleccio(colleccio) == c) null else c) }
private fun toggleFiltre(f: Format, filtre: MutableState<Format?>) {
    writeFiltre(filtre, if (readFiltre(filtre) == f) null else f) }
/**
 * The menu is set closed before f runs, so it stays closed even if f throws.
 */
private fun opTancar(f: () -> Unit, menu: MutableState<Boolean>) { writeMenu(menu, false); f() }
private fun onFitxaClick(fitxa: MutableState<Llibre?>, it: Llibre) { writeFitxa(fitxa, it) }

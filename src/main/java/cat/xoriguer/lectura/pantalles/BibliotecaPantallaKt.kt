package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer

/** Icona de la biblioteca amb una insígnia que compta les anotacions, si n'hi ha. */
@Composable
private fun BiblioBadge(bib: Biblioteca) {
    val n = bib.anotacions.totes.size
    // With zero annotations the badge slot draws nothing, leaving the bare icon. Any positive
    // count is shown in full as text, so 12 annotations show "12".
    BadgedBox(
        badge = {
            if (n > 0) Badge(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons) {
                Text(n.toString())
            }
        },
    ) {
        Icon(Icons.Outlined.LibraryBooks, contentDescription = "Anotacions", tint = Xoriguer.crema)
    }
}

/** Icona de la vista actual de la Biblioteca. */
@Composable
private fun VistaIcon(prefs: MutableState<PrefsBiblio>) {
    // The icon follows whichever view the preferences state currently holds.
    Icon(prefsBiblioOf(prefs).vista.icona, contentDescription = "Vista", tint = Xoriguer.crema)
}

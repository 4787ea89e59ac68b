package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Selectable chip. actiu switches both the fill and the text colour, so an active chip reads as
 * orange with background-coloured text.
 */
@Composable
internal fun Opcio(text: String, actiu: Boolean, onClick: () -> Unit) {
    // Clickable sits before padding, so the padded area also responds to taps.
    Box(
        Modifier
            .background(
                if (actiu) Xoriguer.taronja else Xoriguer.ui2,
                RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        // One line keeps every chip the same height.
        Text(
            text, color = if (actiu) Xoriguer.fons else Xoriguer.txt,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
        )
    }
}

// Panell d'índex: capítols, marcadors i cites.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PanellIndex(
    caps: List<Capitol>, meves: List<Anotacio>, actual: Int,
    vesA: (Int) -> Unit, anotacions: Anotacions, tanca: () -> Unit
) {
    // Bookmarks are ordered by block alone, without the start offset that quotes use as their
    // second key.
    val marcadors = meves.filter { it.tipus == TipusAnotacio.MARCADOR }.sortedBy { it.bloc }
    // Claus d'ordenació de les cites.
    val cites = meves.filter { it.tipus == TipusAnotacio.CITA }.sortedWith(
        compareBy(ordenarPerBloc, ordenarPerInici)
    )
    // Pestanya seleccionada (0 = Índex · 1 = Marcadors · 2 = Cites). Per defecte es
    // mostra l'índex; només si no hi ha capítols, es mostra la pestanya amb les anotacions.
    val pestanya = remember { mutableStateOf(if (caps.isEmpty()) 1 else PESTANYA_INDEX) }
    // L'anotació que s'està editant en un diàleg propi.
    val editant = remember { mutableStateOf<Anotacio?>(null) }
    // Dismissing the sheet calls the caller's close action.
    ModalBottomSheet(onDismissRequest = tanca, containerColor = Xoriguer.ui) {
        // The tab and edit states are remembered here, outside the sheet content, and passed down.
        // When there are no chapters, the panel opens on tab 1.
        panellIndexContingut(caps, actual, vesA, tanca, marcadors, anotacions, cites, pestanya, editant)
    }
    // Diàleg d'edició de l'anotació seleccionada.
    anotacioEditant(editant)?.let { a ->
        val onDesar: (Anotacio) -> Unit = remember(anotacions) { { b -> desaAnotacio(anotacions, editant, b) } }
        // Deleting also clears the edited annotation, so the dialog closes right after. Keyed on
        // the annotation, so the lambda never deletes a previously edited one.
        val onEsborrar: () -> Unit = remember(anotacions, a) { { anotacions.esborra(a); setAnotacioEditant(editant, null) } }
        // Closing only clears the edited annotation; nothing is saved.
        val onTancar: () -> Unit = remember { { setAnotacioEditant(editant, null) } }
        // The dialog sits outside the sheet and appears only while an annotation is being edited.
        DialegEditaCita(a, onDesar, onEsborrar, onTancar)
    }
}

/**
 * Reads the annotation being edited. Null means no dialog is shown.
 */
private fun anotacioEditant(editant: MutableState<Anotacio?>): Anotacio? = editant.value

/**
 * Setting null closes the edit dialog, because the dialog is composed only while this holds an
 * annotation.
 */
private fun setAnotacioEditant(editant: MutableState<Anotacio?>, a: Anotacio?) {
    editant.value = a
}

// Desa l'anotació editada i tanca el diàleg.
private fun desaAnotacio(anotacions: Anotacions, editant: MutableState<Anotacio?>, a: Anotacio) {
    // The update runs before the dialog state is cleared. If actualitza throws, the dialog stays
    // open with the edits still in it.
    anotacions.actualitza(a)
    editant.value = null
}

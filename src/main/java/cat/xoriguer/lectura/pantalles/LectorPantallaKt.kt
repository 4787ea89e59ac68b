package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Capitol

@Composable
private fun PanellIndex(caps: List<Capitol>, meves: List<Anotacio>, actual: Int, vesA: (Int) -> Unit, anotacions: Anotacions, tanca: () -> Unit) {
    // The panel opens on the chapter tab.
    var pestanya by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TabRow(selectedTabIndex = pestanya) {
        Text("Índex", Modifier.padding(12.dp).clickable { pestanya = 0 })
        Text("Marcadors", Modifier.padding(12.dp).clickable { pestanya = 1 })
        Text("Cites", Modifier.padding(12.dp).clickable { pestanya = 2 }) }
        // Both filters are recomputed only when meves differs from the previous list by equals;
        // otherwise the cached result is reused.
        val marcadors = remember(meves) { meves.filter { anot -> anot.tipus == Anotacio.Tipus.MARCADOR } }
        val cites = remember(meves) { meves.filter { anot -> anot.tipus == Anotacio.Tipus.CITA } }
        var editant by remember { mutableStateOf<Anotacio?>(null) }
        // Tab 0 lists the chapters, tab 1 the bookmarks and any other tab the quotes
        LazyColumn { when (pestanya) {
            0 -> {
                // An empty list shows one placeholder row, since itemsIndexed adds nothing.
                if (caps.isEmpty()) item { Text("No hi ha capítols disponibles.") }
                itemsIndexed(caps) { index, cap ->
                    val capActual = index == actual
                    // The index is zero-based but shown from 1, e.g. index 0 appears as "1. nom";
                    // the entry at actual is bold.
                    Text("${index + 1}. ${cap.nom}", Modifier.fillMaxWidth().clickable {
                        vesA(index)
                        tanca() }.padding(12.dp),
                        fontWeight = if (capActual) FontWeight.Bold else FontWeight.Normal)
                }
            }
            1 -> {
                if (marcadors.isEmpty()) item { Text("No hi ha marcadors disponibles.") }
                itemsIndexed(marcadors) { _, marcador ->
                    Row {
                        val descripcio = marcador.descripcio
                        // A bookmark with a null description shows only its delete button and
                        // cannot be used to navigate.
                        if (descripcio != null) { Text(descripcio, Modifier.clickable {
                            marcador.vesA(vesA)
                            tanca() }) }
                        IconButton({ anotacions.esborra(marcador) }) {
                            Icon(Icons.Default.Delete, "Esborra el marcador") }
                    }
                }
            } else -> {
                if (cites.isEmpty()) item { Text("No hi ha cites disponibles.") }
                itemsIndexed(cites) { _, cita ->
                    val descripcio = cita.descripcio ?: ""
                    // The Button inside this clickable Column takes its own taps, so pressing it
                    // opens the comment editor instead of jumping to the quote and closing the
                    // panel.
                    Card { Column(Modifier.padding(8.dp).clickable {
                            cita.vesA(vesA)
                            tanca() }) { Row { Text(cita.tipus.toString()) }
                        Text(descripcio)
                        cita.contingut?.let { Text(it) }
                        cita.comentaris?.let { Text(it) }
                        Button({ editant = cita }) { Text("Afegeix-hi un comentari") }
                    }}
                }
            }
        }}
        // The editor stays open while editant is non-null; saving stores the update and clears
        // editant, which closes it.
        editant?.let { anot ->
            EditorComentari(anot, onDesa = {
                anotacions.actualitza(it)
                editant = null })
        }
    }
}

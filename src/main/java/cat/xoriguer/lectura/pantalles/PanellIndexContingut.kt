/*
 * Builds a reading panel with three tabs: a chapter index, bookmarks and quotes, plus private
 * sliders that edit a copy of the reader settings. A single MutableState tab index links the
 * parts: the tab row writes it and the lazy list reads it to choose which rows to emit. Row taps
 * go through vesA and then tanca, so jumping to a block also closes the panel. Delete and edit
 * actions are delegated to BotoEsborra and BotoEdita, which get the Anotacions store or the shared
 * editant state.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Font-size slider over 12 to 34. Each move passes canvia a copy of the settings with only mida
 * changed, so dragging to 20.5 sends a.copy(mida = 20.5f). The lambda is remembered per canvia and
 * a, so it is rebuilt whenever the settings object changes.
 */
@Composable
private fun panellAjustosMida(a: Ajustos, canvia: (Ajustos) -> Unit) =
    Slider(
        a.mida,
        remember(canvia, a) { { v -> canvia(a.copy(mida = v)) } },
        valueRange = 12f..34f,
        colors = colorsSlider(),
    )

/**
 * Line-spacing slider over 1.1 to 2.2, built the same way as the size slider but replacing only
 * interlineat.
 */
@Composable
private fun panellAjustosInterlineat(a: Ajustos, canvia: (Ajustos) -> Unit) =
    Slider(
        a.interlineat,
        remember(canvia, a) { { v -> canvia(a.copy(interlineat = v)) } },
        valueRange = 1.1f..2.2f,
        colors = colorsSlider(),
    )

// El marge és enter: el valor del slider es trunca.
@Composable
private fun panellAjustosMarge(a: Ajustos, canvia: (Ajustos) -> Unit) =
    Slider(
        a.marge.toFloat(),
        remember(canvia, a) { { v -> canvia(a.copy(marge = v.toInt())) } },
        valueRange = 4f..64f,
        colors = colorsSlider(),
    )

/** Pestanya de l'índex de capítols. */
internal const val PESTANYA_INDEX = 0

/** Criteri d'ordenació de les anotacions pel bloc. */
internal val ordenarPerBloc = { a: Anotacio -> a.bloc }

/** Criteri d'ordenació de les anotacions per la posició d'inici. */
internal val ordenarPerInici = { a: Anotacio -> a.inici }

/** Va al bloc indicat i tanca el panell. */
internal fun panellIndexVes(vesA: (Int) -> Unit, tanca: () -> Unit, bloc: Int) {
    // The jump is requested first and the panel is closed second, both synchronously in the
    // caller.
    vesA(bloc)
    tanca()
}

/**
 * Draws the tab row above a list capped at 560 dp high; pestanya is shared so a tab click
 * immediately changes which rows the list emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.panellIndexContingut(
    caps: kotlin.collections.List<Capitol>,
    actual: Int,
    vesA: (Int) -> Unit,
    tanca: () -> Unit,
    marcadors: kotlin.collections.List<Anotacio>,
    anotacions: Anotacions,
    cites: kotlin.collections.List<Anotacio>,
    pestanya: MutableState<Int>,
    editant: MutableState<Anotacio?>,
) {
    // Labels carry live counts, so three bookmarks give "Marcadors (3)".
    val n1 = "Marcadors (${marcadors.size})"
    val n2 = "Cites (${cites.size})"

    PrimaryTabRow(
        selectedTabIndex = pestanya.value,
        containerColor = Xoriguer.ui,
        contentColor = Xoriguer.taronja,
    ) {
        // A tab's position in this list is the value written to pestanya, and it must match the
        // branches in panellIndexLlista: 0 is the index, 1 the bookmarks.
        listOf("Índex", n1, n2).forEachIndexed { i, t ->
            val seleccionada = pestanya.value == i
            // Remembered per index, so the click lambda is created once for each tab.
            val canvia = remember(i) { { pestanya.value = i } }

            Tab(
                selected = seleccionada,
                onClick = canvia,
                text = {
                    Text(t, color = if (pestanya.value == i) Xoriguer.taronja else Xoriguer.txt)
                },
            )
        }
    }

    // Index rows sit with no gap between them, while bookmark and quote cards get 8 dp of spacing.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (pestanya.value == PESTANYA_INDEX) 0.dp else 8.dp),
    ) {
        panellIndexLlista(
            caps = caps,
            marcadors = marcadors,
            cites = cites,
            pestanya = pestanya,
            actual = actual,
            vesA = vesA,
            tanca = tanca,
            anotacions = anotacions,
            editant = editant,
        )
    }
}

/**
 * Files de la pestanya triada: els capítols (el que es llegeix, ressaltat), els marcadors
 * (per esborrar) o les cites (per editar o esborrar). Un toc hi va i tanca el panell.
 */
internal fun LazyListScope.panellIndexLlista(
    caps: List<Capitol>,
    marcadors: List<Anotacio>,
    cites: List<Anotacio>,
    pestanya: MutableState<Int>,
    actual: Int,
    vesA: (Int) -> Unit,
    tanca: () -> Unit,
    anotacions: Anotacions,
    editant: MutableState<Anotacio?>,
) {
    // Any value other than 0 or 1 falls through to the quotes branch.
    when (pestanya.value) {
        PESTANYA_INDEX -> {
            // An empty list gets only the message, because items(0) adds no rows.
            if (caps.isEmpty()) item { Buidet("Aquest llibre no té índex.") }
            // Chapter rows are addressed by position and have no stable key.
            items(caps.size) { PanellIndexItem(actual, caps, vesA, tanca, it) }
        }
        1 -> {
            if (marcadors.isEmpty()) item { Buidet("Encara no hi ha cap marcador.") }
            // Bookmarks are keyed by id, so ids must be distinct within the list, as LazyColumn
            // requires unique keys.
            items(marcadors, key = { it.id }) { a ->
                // The click handler is kept while vesA, tanca and the annotation stay the same
                TargetaCita(a, false, remember(vesA, tanca, a) { ClicAnotacio(a, vesA, tanca) }) {
                    Row { BotoEsborra(anotacions, a) }
                }
            }
        }
        else -> {
            // The empty-state text also tells the user how to create a quote.
            if (cites.isEmpty()) item { Buidet("Encara no hi ha cap cita. Mantén premut un paràgraf per fer-ne una.") }
            // Quote cards use ClicAnotacioEditar rather than ClicAnotacio and are keyed by id like
            // bookmarks.
            items(cites, key = { it.id }) { a ->
                TargetaCita(a, false, remember(vesA, tanca, a) { ClicAnotacioEditar(a, vesA, tanca) }) {
                    Row {
                        // Within the row, the edit button comes before the delete button.
                        BotoEdita(a, editant)
                        BotoEsborra(anotacions, a)
                    }
                }
            }
        }
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Barra superior de la biblioteca: els botons i els menús desplegables.
@Composable
internal fun BoxWithConstraintsScope.barraSuperior(
    ves: (Seccio) -> Unit,
    scope: CoroutineScope,
    bib: Biblioteca,
    cercantEstat: MutableState<Boolean>,
    cercaEstat: MutableState<String>,
    menuVistaEstat: MutableState<Boolean>,
    prefsEstat: MutableState<PrefsBiblio>,
    menuOrdreEstat: MutableState<Boolean>,
    menuGrupEstat: MutableState<Boolean>,
    carpetesObertEstat: MutableState<Boolean>,
    sincroObertEstat: MutableState<Boolean>,
    quantAEstat: MutableState<Boolean>,
) {
    // Windows narrower than 600 dp count as narrow.
    val estret = finestraEstreta()
    var cercant by cercantEstat
    var cerca by cercaEstat
    var menuVista by menuVistaEstat
    var menuOrdre by menuOrdreEstat
    var menuGrup by menuGrupEstat
    // The overflow menu's open flag is local to this bar. The other menu flags are hoisted and
    // passed in, and menuDesplegable receives all of them.
    val menuEstat = remember { mutableStateOf(false) }
    var menu by menuEstat

    // Les icones de la barra, en crema com la resta de la capçalera.
    CompositionLocalProvider(LocalContentColor provides Xoriguer.crema) {
        Capcalera {
            // Obrir o tancar la cerca; en tancar-la es buida el text cercat.
            IconButton(onClick = {
                cercant = !cercant
                if (!cercant) cerca = ""
            }) {
                Icon(Icons.Default.Search, contentDescription = "Cerca")
            }

            // This opens the annotations section. The badge counts every annotation in every book,
            // not only the current book's.
            IconButton(onClick = { ves(Seccio.CITES) }) {
                BiblioBadge(bib)
            }

            // En finestres estretes aquests botons van dins del menú principal.
            if (!estret) {
                IconButton(onClick = { ves(Seccio.GRATUITS) }) {
                    Icon(Icons.Default.Star, contentDescription = null)
                }
                IconButton(onClick = { menuVista = true }) {
                    VistaIcon(prefsEstat)
                }
                IconButton(onClick = { menuOrdre = true }) {
                    Icon(Icons.Default.List, contentDescription = null)
                }
                // The scan runs in the composition's scope, so it is cancelled if this screen
                // leaves composition mid-scan. Disabling while bib.escanejant is true keeps a
                // second scan from being started on top of a running one.
                IconButton(
                    onClick = { scope.launch { bib.escaneja() } },
                    enabled = !bib.escanejant,
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }

            // The Box anchors every dropdown below to the overflow button. The order, view and
            // group menus therefore open there even when triggered from their own top-bar
            // buttons.
            Box {
                // The overflow button is shown at every width. In narrow windows it is the only
                // route to the actions hidden from the bar.
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Més opcions")
                }

                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                    containerColor = Xoriguer.ui,
                ) {
                    // It receives estret along with every state holder, so the overflow menu can
                    // open the other menus and panels.
                    menuDesplegable(estret, ves, scope, bib, menuEstat, prefsEstat, menuVistaEstat, menuOrdreEstat, menuGrupEstat, carpetesObertEstat, sincroObertEstat, quantAEstat)
                }

                // The order, view and group menus are each opened by their own flag. In wide
                // windows the bar buttons set that flag.
                DropdownMenu(
                    expanded = menuOrdre,
                    onDismissRequest = { menuOrdre = false },
                    containerColor = Xoriguer.ui,
                ) {
                    itemsOrdre(prefsEstat, menuOrdreEstat)
                }

                DropdownMenu(
                    expanded = menuVista,
                    onDismissRequest = { menuVista = false },
                    containerColor = Xoriguer.ui,
                ) {
                    itemsVista(prefsEstat, menuVistaEstat)
                }

                DropdownMenu(
                    expanded = menuGrup,
                    onDismissRequest = { menuGrup = false },
                    containerColor = Xoriguer.ui,
                ) {
                    itemsGrup(prefsEstat, menuGrupEstat)
                }
            }
        }
    }
}

// En finestres estretes alguns botons de la barra passen al menú principal.
private fun BoxWithConstraintsScope.finestraEstreta(): Boolean = maxWidth < 600.dp

/** Icona de la biblioteca amb una insígnia que compta les anotacions, si n'hi ha. */
@Composable
private fun BiblioBadge(bib: Biblioteca) {
    // Reading totes, which is Compose state, makes the badge update whenever an annotation is
    // added or removed.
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
    Icon(prefs.value.vista.icona, contentDescription = "Vista", tint = Xoriguer.crema)
}

// Canvia les preferències i les desa, perquè es conservin en tornar a obrir l'app.
private fun canvia(prefs: MutableState<PrefsBiblio>, nou: PrefsBiblio) {
    // The state changes first, so the menu reflects the choice at once. The saved copy is always
    // the same object as the one now shown.
    prefs.value = nou
    nou.desa()
}

// Cada llista pinta en taronja l'opció activa; en triar-ne una es desa amb canvia() i es tanca el menú.
@Composable
private fun ColumnScope.itemsOrdre(prefs: MutableState<PrefsBiblio>, menuOrdre: MutableState<Boolean>) {
    // onClick is remembered per entry only; it reads prefs.value when tapped, so the copy keeps
    // the other current fields and changes just ordre.
    // The menu lists options in enum declaration order; reordering the enum
    // reorders the menu.
    Ordre.entries.forEach { o ->
        DropdownMenuItem(text = {
            Text(o.nom, color = if (o == prefs.value.ordre) Xoriguer.taronja else Xoriguer.txt)
        }, onClick = remember(o) {
            { canvia(prefs, prefs.value.copy(ordre = o)); menuOrdre.value = false }
        })
    }
}

/**
 * The view picker. Its options follow Vista's declaration order.
 */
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

/**
 * The group picker, with the same pattern as the order menu but without icons.
 */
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

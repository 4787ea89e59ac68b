package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Agrupacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Ordre
import cat.xoriguer.lectura.dades.Vista
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch

@Composable
fun BibliotecaPantalla(
    bib: Biblioteca,
    ves: (Seccio) -> Unit,
) {
    val estret = finestraEstreta()
    val scope = rememberCoroutineScope()

    var cerca by remember { mutableStateOf("") }
    var cercant by remember { mutableStateOf(false) }
    // remember has no key, so bib.prefsAparenca is read only on first composition. Later changes
    // to it, or a different bib, keep the earlier value until this composable leaves the
    // composition.
    var prefs by remember { mutableStateOf(bib.prefsAparenca) }
    var menuOrdre by remember { mutableStateOf(false) }
    var menuVista by remember { mutableStateOf(false) }
    var menuGrup by remember { mutableStateOf(false) }
    var carpetesObert by remember { mutableStateOf(false) }
    var sincroObert by remember { mutableStateOf(false) }
    var quantA by remember { mutableStateOf(false) }

    // Each dialog is composed only while its flag is true. Its tancar callback resets that flag,
    // which is the only way shown here to close it.
    if (carpetesObert) {
        GestioCarpetes(biblioteca = bib, tancar = { carpetesObert = false })
    }
    if (sincroObert) {
        Sincronitzacions(ves = ves, tancar = { sincroObert = false })
    }
    if (quantA) {
        QuantA(tancar = { quantA = false })
    }

    Scaffold(
        topBar = {
            var menu by remember { mutableStateOf(false) }

            Capcalera {
                // Obrir o tancar la cerca; en tancar-la es buida el text cercat.
                IconButton(onClick = {
                    cercant = !cercant
                    if (!cercant) cerca = ""
                }) {
                    Icon(Icons.Default.Search, contentDescription = null)
                }

                IconButton(onClick = { ves(Seccio.CITES) }) {
                    Icon(Icons.Default.Favorite, contentDescription = null)
                }

                // En finestres estretes aquests botons van dins del menú principal.
                if (!estret) {
                    IconButton(onClick = { ves(Seccio.GRATUITS) }) {
                        Icon(Icons.Default.Star, contentDescription = null)
                    }
                    IconButton(onClick = { menuVista = true }) {
                        Icon(prefs.vista.icona, contentDescription = null)
                    }
                    IconButton(onClick = { menuOrdre = true }) {
                        Icon(Icons.Default.List, contentDescription = null)
                    }
                    // The scan runs in the composition's scope, so it is cancelled if this screen
                    // leaves composition mid-scan. Disabling while bib.escanejant is true keeps a
                    // second scan from being started on top of a running one.
                    IconButton(
                        onClick = { scope.launch { bib.escanejar() } },
                        enabled = !bib.escanejant,
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                }

                // The Box anchors every dropdown below to the overflow button. The order, view and
                // group menus therefore open there even when triggered from their own top-bar
                // buttons.
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }

                    DropdownMenu(
                        expanded = menu,
                        onDismissRequest = { menu = false },
                        containerColor = Xoriguer.ui,
                    ) {
                        // These four entries mirror the buttons hidden when estret is true. Adding
                        // or changing one means changing both places.
                        if (estret) {
                            DropdownMenuItem(text = { Text("Gratuïts") }, onClick = {
                                menu = false
                                ves(Seccio.GRATUITS)
                            })
                            // The overflow menu is closed before the submenu flag is set, so only
                            // one menu at that anchor is expanded at a time.
                            DropdownMenuItem(text = { Text("Vista") }, onClick = {
                                menu = false
                                menuVista = true
                            })
                            DropdownMenuItem(text = { Text("Ordre") }, onClick = {
                                menu = false
                                menuOrdre = true
                            })
                            DropdownMenuItem(
                                text = { Text("Reescaneja") },
                                enabled = !bib.escanejant,
                                onClick = {
                                    menu = false
                                    scope.launch { bib.escanejar() }
                                },
                            )
                        }
                        DropdownMenuItem(text = { Text("Agrupa") }, onClick = {
                            menu = false
                            menuGrup = true
                        })
                        DropdownMenuItem(text = { Text("Carpetes") }, onClick = {
                            menu = false
                            carpetesObert = true
                        })
                        DropdownMenuItem(text = { Text("Sincronització") }, onClick = {
                            menu = false
                            sincroObert = true
                        })
                        DropdownMenuItem(text = { Text("Quant a") }, onClick = {
                            menu = false
                            quantA = true
                        })
                    }

                    DropdownMenu(
                        expanded = menuOrdre,
                        onDismissRequest = { menuOrdre = false },
                        containerColor = Xoriguer.ui,
                    ) {
                        // The menu lists options in enum declaration order; reordering the enum
                        // reorders the menu.
                        Ordre.entries.forEach { ordre ->
                            DropdownMenuItem(text = { Text(ordre.etiqueta) }, onClick = {
                                prefs = prefs.copy(ordre = ordre)
                                menuOrdre = false
                            })
                        }
                    }

                    DropdownMenu(
                        expanded = menuVista,
                        onDismissRequest = { menuVista = false },
                        containerColor = Xoriguer.ui,
                    ) {
                        Vista.entries.forEach { vista ->
                            DropdownMenuItem(text = { Text(vista.etiqueta) }, onClick = {
                                prefs = prefs.copy(vista = vista)
                                menuVista = false
                            })
                        }
                    }

                    DropdownMenu(
                        expanded = menuGrup,
                        onDismissRequest = { menuGrup = false },
                        containerColor = Xoriguer.ui,
                    ) {
                        Agrupacio.entries.forEach { grup ->
                            DropdownMenuItem(text = { Text(grup.etiqueta) }, onClick = {
                                prefs = prefs.copy(grup = grup)
                                menuGrup = false
                            })
                        }
                    }
                }
            }
        },
    ) { paddingInterior ->
        Box(Modifier.padding(paddingInterior).fillMaxSize())
    }
}

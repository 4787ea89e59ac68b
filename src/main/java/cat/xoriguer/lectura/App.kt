/*
 * Root composable that holds one remembered library object and the navigation state, and shows
 * either a reader for the open book or one screen picked by the section enum. Screens get
 * callbacks that set the open book (with an optional block to jump to) or change the section.
 * Closing the reader bumps a counter that triggers a sync. A hook kept in EnTornar.accio reruns
 * scanning and sync each time it fires.
 */
package cat.xoriguer.lectura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.pantalles.BibliotecaPantalla
import cat.xoriguer.lectura.pantalles.CitesPantalla
import cat.xoriguer.lectura.pantalles.DiccionariPantalla
import cat.xoriguer.lectura.pantalles.DuplicatsPantalla
import cat.xoriguer.lectura.pantalles.EstadistiquesPantalla
import cat.xoriguer.lectura.pantalles.GratuitsPantalla
import cat.xoriguer.lectura.pantalles.LectorPantalla
import cat.xoriguer.lectura.tema.TemaXoriguer

@Composable
fun App(
    fitxerInicial: String? = null,
    seccioInicial: Seccio = Seccio.BIBLIOTECA,
) {
    TemaXoriguer {
        val bib = remember { Biblioteca() }
        val obert = remember { mutableStateOf<Llibre?>(null) }
        val anarA = remember { mutableStateOf<Int?>(null) }
        // Setting anarA to null when no target is given stops a block from an earlier quote
        // carrying over to the next book opened.
        fun obreLlibre(l: Llibre, a: Int? = null) { anarA.value = a; obert.value = l }
        val seccio = remember { mutableStateOf(seccioInicial) }
        // Counter whose changes restart the effect keyed on it below.
        val torna = remember { mutableStateOf(0) }

        // Cada vegada que es crida EnTornar.accio s'incrementa torna i es torna a executar l'efecte.
        DisposableEffect(Unit) {
            // The hook only increments torna, and the keyed effect does the work.
            EnTornar.accio = { torna.value = torna.value + 1 }
            enDisposeTornar
        }

        // Runs once with 0 at first composition, then again on every new torna value, cancelling
        // any run still in progress.
        LaunchedEffect(torna.value) { escaneigISincronitzacio(bib) }

        // Obre el fitxer inicial, si n'hi ha.
        LaunchedEffect(fitxerInicial) {
            obreFitxerInicial(fitxerInicial, bib, obert)
        }

        // Actualitza els marcadors de la biblioteca quan es tanca el lector.
        val tancats = remember { mutableStateOf(0) }
        // tancats starts at 0, so this also runs once at startup. The state itself is passed to
        // sincronitzaSiCal.
        LaunchedEffect(tancats.value) {
            sincronitzaSiCal(tancats, bib)
        }

        val llibre = obert.value
        if (llibre != null) {
            // The back action and the reader's close callback do the same thing, so either way out
            // increments tancats.
            GestorEnrere(true) { obert.value = null; tancats.value++ }
            // Keying on path and block rebuilds the reader when the same book is reopened at
            // another block, for example bloc 12 then bloc 40.
            key(llibre.cami, anarA.value) {
                LectorPantalla(llibre, bib, anarA.value) { obert.value = null; tancats.value++ }
            }
        } else {
            if (seccio.value != Seccio.BIBLIOTECA) {
                // Only registered outside the library section.
                GestorEnrere(true) { seccio.value = Seccio.BIBLIOTECA }
            }
            val enrere = { seccio.value = Seccio.BIBLIOTECA }
            when (seccio.value) {
                Seccio.BIBLIOTECA -> BibliotecaPantalla(bib, { seccio.value = it }, { l -> obreLlibre(l) })
                Seccio.ESTADISTIQUES -> EstadistiquesPantalla(bib, { l -> obreLlibre(l) }, enrere)
                Seccio.DUPLICATS -> DuplicatsPantalla(bib, { l -> obreLlibre(l) }, enrere)
                Seccio.GRATUITS -> GratuitsPantalla(bib, { l -> obreLlibre(l) }, enrere)
                Seccio.CITES -> CitesPantalla(
                    bib,
                    { ci ->
                        val f = Format.perNom(nomDeCami(ci.cami))
                        // If the file name yields no format, clicking the quote does nothing.
                        if (f != null) {
                            // Uses the existing library entry when one matches the path. Otherwise
                            // it builds a minimal Llibre from the quote's path, title and author.
                            val base = bib.llibres.firstOrNull { it.cami == ci.cami }
                                ?: Llibre(ci.cami, nomDeCami(ci.cami), f, 0, 0, ci.titolLlibre, ci.autor)
                            // Obre el llibre i baixa directament al bloc de la cita.
                            obreLlibre(base, ci.bloc)
                        }
                    },
                    enrere,
                )
                Seccio.DICCIONARI -> DiccionariPantalla(bib.diccionari, enrere)
            }
        }
    }
}

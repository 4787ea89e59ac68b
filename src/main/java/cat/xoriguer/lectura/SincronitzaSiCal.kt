package cat.xoriguer.lectura

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Sincronitzacio

// Si s'ha tancat algun llibre i hi ha carpeta de sincronització, sincronitza en segon pla.
internal suspend fun sincronitzaSiCal(tancats: MutableState<Int>, bib: Biblioteca) {
    // Zero closed books means nothing to sync; a count above zero with no folder also skips it.
    if (tancats.value > 0 && Sincronitzacio.carpeta != null) sincronitzaEnSegon(bib)
}

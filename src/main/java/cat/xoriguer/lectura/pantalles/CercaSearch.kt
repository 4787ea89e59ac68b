package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Contingut

/** Cerca el text actual de [q] dins tot el contingut [c]. */
internal suspend fun cercaSearch(c: Contingut, q: MutableState<String>): List<Troballa> =
    CercaText.cerca(c, q.value)

package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.Veu

/** Lector continu de la veu: encadena blocs, permet pausa, canvi de velocitat i salts de bloc.
 *  El registre global `ControlVeu` guarda com aturar el lector actiu. */
class LectorVeu(private val blocs: List<Bloc>, private val idioma: String, private val titol: String) {
    var actiu by mutableStateOf(false) ; private set
    var index by mutableStateOf(0) ; private set
    var velocitat by mutableStateOf(1f)
    /**
     * Each callback captures the turn it was started in; bumping torn makes every older callback a
     * no-op, so a stop or jump is not followed by a stale index++.
     */
    private var torn = 0

    fun comenca(desDe: Int) {
        if (!Plataforma.veu.disponible || blocs.isEmpty()) return
        // A start beyond the end is clamped to the last block, so starting never fails on an
        // out-of-range index.
        index = desDe.coerceIn(0, blocs.lastIndex)
        if (!actiu) { actiu = true
            // The session opens and the global stop handler is set only when passing from inactive
            // to active.
            Plataforma.veu.sessio(true, titol); ControlVeu.atura = ::atura }
        // Already speaking: the sentence under way stops first, as in salta, or its end would move past the new block.
        else { torn++; Plataforma.veu.atura() }
        parla()
    }
    private fun parla() {
        if (!actiu) return
        if (index > blocs.lastIndex) { atura(); return }
        val meu = ++torn
        Plataforma.veu.parla(blocs[index].text, idioma, velocitat) { ok -> if (meu == torn && actiu) { if (ok) { index++; parla() } else atura() } }
    }
    /**
     * Leaves actiu true and restarts from the clamped block; with n = -1 on block 0 it repeats
     * block 0.
     */
    fun salta(n: Int) { if (!actiu) return; torn++; Plataforma.veu.atura(); index = (index + n).coerceIn(0, blocs.lastIndex); actiu = true; parla() }
    fun pausa() { if (!actiu) return; actiu = false; torn++; Plataforma.veu.atura(); Plataforma.veu.sessio(false) }
    /**
     * Clears the global handler only if it still points at this reader, so a newer reader's
     * handler survives.
     */
    fun atura() { val estava = actiu; actiu = false; torn++; Plataforma.veu.atura(); if (estava) Plataforma.veu.sessio(false); if (ControlVeu.atura == ::atura) ControlVeu.atura = null }
}

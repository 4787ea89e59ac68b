package cat.xoriguer.lectura

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre

/**
 * Splits on both '/' and '\\', so both kinds of separator give the bare file name, e.g.
 * "a/b\\c.txt" gives "c.txt".
 */
internal fun nomDeCami(cami: String): String =
    cami.substringAfterLast('/').substringAfterLast('\\')

// Obre, si s'escau, el fitxer amb què s'ha llançat l'app.
// El cerca entre els llibres de la biblioteca; si no hi és, en prepara una entrada nova.
internal fun obreFitxerInicial(
    fitxerInicial: String?,
    bib: Biblioteca,
    obert: MutableState<Llibre?>,
) {
    // A null path, a name with no known format or a missing file each leave the opened book
    // unchanged.
    val f = fitxerInicial ?: return
    val nom = nomDeCami(f)
    val fmt = Format.perNom(nom) ?: return
    if (!Plataforma.existeix(f)) return
    // Matching is by exact path, so a known book keeps its stored data; a new entry starts with
    // both numbers at zero.
    val llibre = bib.llibres.firstOrNull { it.cami == f }
        ?: Llibre(f, nom, fmt, 0L, 0L, Biblioteca.titolDeNom(nom), null)
    obert.value = llibre
}

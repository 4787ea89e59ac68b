/*
 * Saves progress for each emitted pair by passing both ints and the navigation's fraction to the
 * Biblioteca.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import kotlinx.coroutines.flow.FlowCollector

internal class DesaProgresCollector(
    private val bib: Biblioteca,
    private val llibre: Llibre,
    private val n: Navegacio,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * The fraction is read at each emit, not when the collector is built.
     */
    override suspend fun emit(p: Pair<Int, Int>) = bib.desaProgres(llibre, p.first, p.second, n.fraccio)
}

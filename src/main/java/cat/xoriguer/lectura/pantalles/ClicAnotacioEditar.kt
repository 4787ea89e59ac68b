/*
 * Internal click handler that, like ClicAnotacio, hands the annotation's bloc, vesA and tanca to
 * panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

internal class ClicAnotacioEditar(
    private val a: Anotacio,
    private val vesA: (Int) -> Unit,
    private val tanca: () -> Unit,
) : Function0<Unit> {
    override fun invoke() = panellIndexVes(vesA, tanca, a.bloc)
}

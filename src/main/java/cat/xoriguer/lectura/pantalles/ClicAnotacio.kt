/*
 * Click handler that passes the annotation's bloc, together with vesA and tanca, to
 * panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

class ClicAnotacio(
    private val a: Anotacio,
    private val vesA: (Int) -> Unit,
    private val tanca: () -> Unit,
) : Function0<Unit> {
    override fun invoke() = panellIndexVes(vesA, tanca, a.bloc)
}

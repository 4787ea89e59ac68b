/*
 * Click handler for a chapter entry that passes the chapter's bloc, vesA and tanca to
 * panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Capitol

class ClicCapitol(
    private val c: Capitol,
    private val vesA: (Int) -> Unit,
    private val tanca: () -> Unit,
) : Function0<Unit> {
    override fun invoke() = panellIndexVes(vesA, tanca, c.bloc)
}

package cat.xoriguer.lectura.dades

/**
 * Contingut llegible d'un llibre: una llista de blocs i un índex de
 * capítols que indica on comença cada capítol.
 */
data class Contingut(val blocs: List<Bloc>, val capitols: List<Capitol>)

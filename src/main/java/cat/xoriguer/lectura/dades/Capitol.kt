package cat.xoriguer.lectura.dades

/** Entrada de l'índex del llibre: títol del capítol i bloc on comença. */
data class Capitol(val titol: String, val bloc: Int)

package cat.xoriguer.lectura.dades

/** Entrada de l'índex del llibre: títol del capítol i bloc on comença. */
data class Capitol(val titol: String, val bloc: Int)

/** Títol del capítol on cau [bloc]: el darrer que comença al bloc o abans; null si cap. */
fun capitolDe(capitols: List<Capitol>, bloc: Int): String? = capitols.lastOrNull { it.bloc <= bloc }?.titol

package cat.xoriguer.lectura.dades

/** Temps de lectura i pàgines registrats en un dia. */
data class DiaLectura(val segons: Long = 0, val pagines: Int = 0)

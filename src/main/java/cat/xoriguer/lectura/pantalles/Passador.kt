package cat.xoriguer.lectura.pantalles

/** Passa a la pàgina [p], animant-ho si [anima]; [actual] és la pàgina mostrada. */
interface Passador {
    val actual: Int
    /**
     * Here p is a page index like actual; anima is only a request, an implementation may jump
     * instead.
     */
    suspend fun ves(p: Int, anima: Boolean)
}

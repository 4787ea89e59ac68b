package cat.xoriguer.lectura.pantalles

interface Navegacio {
    val blocActual: Int
    val fraccio: Float
    val etiqueta: String
    val total: Int
    val actual: Int
    suspend fun vesABloc(bloc: Int, caracter: Int = 0)
    suspend fun vesAFraccio(f: Float)
    suspend fun seguent()
    suspend fun anterior()

    /** Segueix el bloc indicat; si ja és a la vista, no fa res. */
    suspend fun segueix(bloc: Int)
    /**
     * Returns a pair that is stored as the saved position, with a meaning that differs between the
     * list and paged views.
     */
    fun perDesar(): Pair<Int, Int>
}

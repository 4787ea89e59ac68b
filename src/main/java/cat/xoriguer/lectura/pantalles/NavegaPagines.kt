package cat.xoriguer.lectura.pantalles

/** Informa la vista de la navegació [nv]. */
class NavegaPagines(
    private val nav: (NavPagines) -> Unit,
    private val nv: NavPagines,
) {
    suspend fun navega() {
        // Only hands the navigation over; there is no check that it differs from the one before.
        nav(nv)
    }
}

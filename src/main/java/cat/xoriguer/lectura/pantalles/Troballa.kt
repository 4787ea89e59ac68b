package cat.xoriguer.lectura.pantalles

/** Una ocurrència: bloc i posicions inicial i final dins el text del bloc. */
data class Troballa(val bloc: Int, val ini: Int, val fi: Int)

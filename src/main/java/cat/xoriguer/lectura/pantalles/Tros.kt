package cat.xoriguer.lectura.pantalles

/** Tros del text d'un bloc, entre les posicions ini i fi. */
data class Tros(val bloc: Int, val ini: Int, val fi: Int)

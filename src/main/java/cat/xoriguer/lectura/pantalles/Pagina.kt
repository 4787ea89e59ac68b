package cat.xoriguer.lectura.pantalles

// Una pàgina és una llista de trossos en ordre.

data class Pagina(val trossos: List<Tros>)

package cat.xoriguer.lectura.pantalles

// Criteris d'ordenació de la llista; [nom] és l'etiqueta que es mostra.

enum class Ordre(val nom: String) {
    RECENTS("Llegits fa poc"),
    TITOL("Títol"),
    AUTOR("Autor"),
    /**
     * Sorts by the file's date, despite the constant's name.
     */
    AFEGITS("Data del fitxer"),
    MIDA("Mida")
}

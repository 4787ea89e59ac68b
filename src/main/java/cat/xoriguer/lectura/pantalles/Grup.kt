package cat.xoriguer.lectura.pantalles

/** Com es poden agrupar els llibres. */
enum class Grup(val nom: String) {
    /**
     * The nom text is the label shown for each grouping.
     */
    CAP("Sense agrupar"),
    AUTOR("Per autor"),
    SERIE("Per sèrie"),
    FORMAT("Per format"),
    CARPETA("Per carpeta"),
    COLLECCIO("Per col·lecció");
}

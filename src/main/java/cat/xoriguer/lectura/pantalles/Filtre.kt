package cat.xoriguer.lectura.pantalles

/**
 * The names are user-visible labels, not keys; renaming one changes only the displayed text.
 */
internal enum class Filtre(val nom: String) {
    TOTES("Totes"),
    CITES("Cites"),
    NOTES("Notes"),
    MARCADORS("Marcadors")
}

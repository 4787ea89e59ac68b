/*
 * Enumerates the selectable transition effects, each with a readable label.
 */
package cat.xoriguer.lectura.pantalles

/**
 * The label in nom is independent of the constant's name.
 */
enum class Efecte(val nom: String) {
    GIRAR("Full de paper"),
    COBRIR("Cobrir"),
    LLISCAR("Lliscar"),
    CAP("Sense efecte"),
}

/*
 * Pairs each quote colour's display name with a Compose Color; every value starts with 0xFF, so
 * all colours are fully opaque.
 */
package cat.xoriguer.lectura.dades

import androidx.compose.ui.graphics.Color

/** Colors de les cites. */
enum class ColorCita(val nom: String, val color: Color) {
    GROC("Groc", Color(0xFFFFD54F)),
    VERD("Verd", Color(0xFF81C784)),
    BLAU("Blau", Color(0xFF64B5F6)),
    ROSA("Rosa", Color(0xFFF48FB1)),
    TARONJA("Taronja", Color(0xFFF7931E)),
    LILA("Lila", Color(0xFFB39DDB))
}

package cat.xoriguer.lectura.tema

import androidx.compose.ui.graphics.Color

/**
 * Esquema de color "foscor corporativa".
 * Tons:
 * - Fons: #0B0A09
 * - Superfície: #2B2622
 * - Text principal: #F3ECE2
 * - Text secundari / mutat: #B9AC9C
 * Accent:
 * - Taronja (accent principal): #F7931E
 * - Taronja fosc (contenidor): #C86F0E
 */
object Xoriguer {
    val taronja = Color(0xFFF7931E)
    val taronjaFosc = Color(0xFFC86F0E)

    val crema = Color(0xFFFAF4E8)

    val fons = Color(0xFF0B0A09)
    /**
     * Pure black, darker than Fons, and not part of the colour scheme in Tema.
     */
    val capcalera = Color(0xFF000000)
    val ui = Color(0xFF2B2622)
    /**
     * Ui, Ui2 and Ui3 step up in brightness and map to the higher surface containers.
     */
    val ui2 = Color(0xFF3A322B)
    val ui3 = Color(0xFF4A4037)

    val txt = Color(0xFFF3ECE2)
    val mut = Color(0xFFB9AC9C)
}

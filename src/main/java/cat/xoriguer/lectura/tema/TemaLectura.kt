package cat.xoriguer.lectura.tema

import androidx.compose.ui.graphics.Color

/**
 * Els temes del Lector, independents del tema de l'app. Cada tema és un
 * conjunt de fons, color del text i un to suau.
 */
enum class TemaLectura(
    val nom: String,
    val fons: Color,
    val text: Color,
    val suau: Color,
) {
    /**
     * NIT reuses the app's Fons as background, so the reader and the app match at night.
     */
    NIT("Nit", fons = Color(0xFF0B0A09), text = Color(0xFFE6DCCD), suau = Color(0xFF8A7F72)),
    SEPIA("Sèpia", fons = Color(0xFFF4ECD8), text = Color(0xFF3B2E1F), suau = Color(0xFF8C7A62)),
    DIA("Dia", fons = Color(0xFFFFFDF8), text = Color(0xFF1C1A17), suau = Color(0xFF7A746B)),
    /**
     * Order is declaration order, so reordering changes entries and ordinal.
     */
    GRIS("Gris", fons = Color(0xFF2B2622), text = Color(0xFFDAD2C6), suau = Color(0xFF9A8E80));
}

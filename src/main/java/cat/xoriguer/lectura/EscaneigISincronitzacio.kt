package cat.xoriguer.lectura

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Sincronitzacio

// Escaneja la biblioteca si hi ha permís de fitxers i, si hi ha una carpeta de
// sincronització configurada, la sincronitza en segon pla.
internal suspend fun escaneigISincronitzacio(biblioteca: Biblioteca) {
    // Without file permission nothing is scanned or synced, so the sync never runs against an
    // unscanned library.
    if (!Plataforma.tePermisFitxers()) return
    biblioteca.escaneja()
    if (Sincronitzacio.carpeta != null) sincronitzaEnSegon(biblioteca)
}

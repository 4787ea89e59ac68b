package cat.xoriguer.lectura

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Sincronitzacio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sincronitza la biblioteca amb la carpeta de sincronització sense bloquejar la
// interfície: ho fa a Dispatchers.Default. Qualsevol error s'ignora.
internal suspend fun sincronitzaEnSegon(biblioteca: Biblioteca) {
    // runCatching swallows every failure, so a failed sync never reaches the caller and leaves no
    // trace.
    withContext(Dispatchers.Default) { runCatching { Sincronitzacio.sincronitza(biblioteca) } }
}

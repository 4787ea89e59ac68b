/*
 * Starts the desktop app, turning on the new text context menu before composition, then opens an
 * 1100×800 window whose App gets the first argument without "--" and the starting section.
 */
package cat.xoriguer.lectura

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.icona
import org.jetbrains.compose.resources.painterResource

/**
 * Escriptori JVM de Lectura.
 */
fun main(args: Array<String>) {
    activaMenuText()
    application {
        val state = rememberWindowState(width = 1100.dp, height = 800.dp)

        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "Lectura · Falco",
            icon = painterResource(Res.drawable.icona)
        ) {
            // Primer argument sense «--»; «--<secció>» tria la secció inicial.
            val primerArg = args.firstOrNull { !it.startsWith("--") }
            // Flags must equal "--" plus a lowercased entry name, so "--Biblioteca" matches
            // nothing; the first matching argument wins, and BIBLIOTECA is used when none match.
            val seccioInicial = args
                .mapNotNull { a -> Seccio.entries.firstOrNull { "--" + it.name.lowercase() == a } }
                .firstOrNull() ?: Seccio.BIBLIOTECA
            App(primerArg, seccioInicial)
        }
    }
}

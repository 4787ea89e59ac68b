@file:OptIn(ExperimentalFoundationApi::class)

package cat.xoriguer.lectura

import androidx.compose.foundation.ComposeFoundationFlags
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.ui.Modifier

/** Afegeix una opció al menú contextual del camp, precedida d'un
 *  separador. */
fun Modifier.opcioMenuText(etiqueta: String, accio: () -> Unit): Modifier =
    appendTextContextMenuComponents {
        separator()
        // The key is built from the label, so two options that share a label also share a key.
        item(key = "opcio-$etiqueta", label = etiqueta) {
            // The menu closes before the action runs, so the action never sees it still open.
            close()
            accio()
        }
    }

/** Activa el nou menú contextual de text de Compose. */
fun activaMenuText() {
    ComposeFoundationFlags.isNewContextMenuEnabled = true
}

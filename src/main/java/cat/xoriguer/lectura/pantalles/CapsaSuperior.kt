/*
 * Builds the reader's top bar in Compose: a back button, the book title with an optional author
 * line, then action buttons that each appear only when their condition holds. Search, thumbnails,
 * index and settings just call the caller's callbacks. The bookmark button instead writes straight
 * to the library's annotations, deleting or creating a bookmark for the current block. The voice
 * and bookmark buttons both set the shared controls state to false before they act. Small private
 * composables choose each icon and its tint from the voice reader's active flag and whether a
 * bookmark exists here.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer

// Capçalera del lector: botó de tancar, títol i autor, botons de cerca, veu, marcador,
// miniatures, índex i ajustos, i un filet taronja a sota.
@Composable
internal fun CapsaSuperior(
    tanca: () -> Unit,
    estat: Estat.Text?,
    veu: LectorVeu?,
    blocActual: Int,
    total: Int,
    marcadorAqui: Anotacio?,
    bib: Biblioteca,
    llibre: Llibre,
    nav: Navegacio?,
    esPdf: Boolean,
    controls: MutableState<Boolean>,
    onCerca: () -> Unit,
    onMiniatures: () -> Unit,
    onIndex: () -> Unit,
    onAjustos: () -> Unit,
) {
    // La capçalera va fixa sota la barra d'estat.
    Column(Modifier.fillMaxWidth().background(Xoriguer.capcalera.copy(alpha = .94f))) {
        // Insets padding is applied to the row, not the column, so the column's background also
        // fills the status-bar area while the buttons sit below it.
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(tanca) {
                Text(
                    "‹",
                    color = Xoriguer.crema,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The weight gives the title column all width left over by the buttons, so a long
            // title is cut with an ellipsis instead of pushing buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    llibre.titol,
                    fontWeight = FontWeight.Bold,
                    color = Xoriguer.crema,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The author line is skipped entirely when autor is null.
                llibre.autor?.let {
                    Text(
                        it,
                        fontSize = 12.sp,
                        color = Xoriguer.mut,
                        maxLines = 1,
                    )
                }
            }
            // Cerca dins del text: només quan hi ha text.
            if (estat != null) IconButton(onCerca) {
                Icon(
                    Icons.Outlined.Search,
                    "Cerca",
                    tint = Xoriguer.crema,
                )
            }
            // Lector de veu.
            if (veu != null && Plataforma.veu.disponible) {
                // Hidden both when no LectorVeu was passed and when the platform reports voice as
                // unavailable.
                VeuBoto(veu, blocActual, controls)
            }
            // Marcador: esborra el del bloc actual o en crea un de nou.
            if (total > 0) MarcadorBoto(marcadorAqui, controls) {
                // marcadorAqui is the bookmark already on the current block, so one button
                // toggles: it deletes that bookmark, or creates one when there is none.
                if (marcadorAqui != null) {
                    bib.anotacions.esborra(marcadorAqui)
                } else {
                    // The label is the current block's text, cut to 90 characters with trailing
                    // spaces trimmed and "…" added. For example, a 200-character block keeps its
                    // first 90. With no text state or an out-of-range block it falls back to a
                    // 1-based page label, so block 4 gives "Pàgina 5".
                    val t = estat?.c?.blocs?.getOrNull(blocActual)?.text?.let {
                        if (it.length > 90) it.take(90).trimEnd() + "…" else it
                    } ?: "Pàgina ${blocActual + 1}"
                    // The new bookmark is of type MARCADOR at blocActual. pagina stores the
                    // navigation fraction, or 0f when nav is null.
                    bib.anotacions.nova(llibre, TipusAnotacio.MARCADOR, blocActual, 0, 0, t, pagina = nav?.fraccio ?: 0f)
                }
            }
            // Miniatures de pàgina: només té sentit en un PDF.
            if (esPdf) IconButton(onMiniatures) {
                Icon(
                    Icons.Outlined.GridView,
                    "Miniatures",
                    tint = Xoriguer.crema,
                )
            }
            // Índex del llibre i ajustos de lectura.
            if (total > 0) IconButton(onIndex) {
                Icon(
                    Icons.Outlined.FormatListBulleted,
                    "Índex",
                    tint = Xoriguer.crema,
                )
            }
            // Index and settings share the total > 0 test with the bookmark, so an empty book
            // shows at most back, search, voice and thumbnails.
            if (total > 0) IconButton(onAjustos) {
                Icon(
                    Icons.Outlined.Settings,
                    "Ajustos",
                    tint = Xoriguer.crema,
                )
            }
        }
        // Filet taronja a la base de la capçalera.
        Box(
            Modifier.fillMaxWidth().height(2.dp).background(Xoriguer.taronja),
        )
    }
}

@Composable
private fun IconaVeu(veu: LectorVeu) {
    // The icon is orange while veu.actiu is true and cream otherwise.
    Icon(
        Icons.Default.Headphones, contentDescription = "Llegeix en veu alta",
        tint = if (veu.actiu) Xoriguer.taronja else Xoriguer.crema
    )
}

@Composable
private fun IconaMarcador(aqui: Anotacio?) {
    // A filled orange icon means a bookmark exists on the current block; an outlined cream icon
    // means none does.
    Icon(
        if (aqui != null) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
        contentDescription = "Marcador",
        tint = if (aqui != null) Xoriguer.taronja else Xoriguer.crema
    )
}

@Composable
internal fun VeuBoto(
    veu: LectorVeu,
    blocActual: Int,
    controls: MutableState<Boolean>
) {
    // Clears controls first, then pauses if the voice is active, or else starts reading from
    // blocActual.
    IconButton(onClick = {
        controls.value = false
        if (veu.actiu) veu.pausa() else veu.comenca(blocActual)
    }) { IconaVeu(veu) }
}

@Composable
internal fun MarcadorBoto(aqui: Anotacio?, controls: MutableState<Boolean>, facMarcador: () -> Unit) {
    // Follows the same order as the voice button: controls is cleared before the caller's bookmark
    // action runs.
    IconButton(onClick = {
        controls.value = false
        facMarcador()
    }) { IconaMarcador(aqui) }
}

/*
 * Shared Compose pieces for the app's screens: a top bar with the app icon and wordmark, a section
 * header built on that bar, and a book cover tile. CapcaleraSeccio calls Capcalera first, so every
 * section screen gets the same bar, padded below the status bar and underlined in orange. Portada
 * decodes the book's cover bytes and keeps the result for as long as the path and cover stay the
 * same. When there are no bytes or decoding fails, it draws a gradient card whose colours come
 * from paletes, chosen by the title's hash. In both cases the format label is drawn last, so it
 * sits on top in the top-end corner.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.icona
import cat.xoriguer.lectura.res.montserrat_extrabold
import cat.xoriguer.lectura.tema.Xoriguer

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource

/**
 * Each pair is the top and bottom colour of the fallback gradient. Portada picks a pair by title
 * hash modulo the list size, so adding or reordering entries changes the colour of every existing
 * title's card.
 */
private val paletes = listOf(
    Color(0xFF5B2A12) to Color(0xFF2A130A),
    Color(0xFF1F3A3A) to Color(0xFF0E1C1C),
    Color(0xFF3A2A4A) to Color(0xFF1A1324),
    Color(0xFF4A3A1A) to Color(0xFF231B0C),
    Color(0xFF233049) to Color(0xFF101724),
    Color(0xFF4A1E26) to Color(0xFF220D11),
)

/** Capçalera d'una secció: la general, i a sota tornar, el títol i quants elements té. */
@Composable
fun CapcaleraSeccio(titol: String, n: Int, enrere: () -> Unit) {
    // The bar is called with no actions, and it and the Row below are both emitted into the
    // caller's layout, so the caller needs a Column-like parent for them to stack.
    Capcalera()
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only enrere runs on click; this header does no navigation of its own.
        IconButton(onClick = enrere) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tornar", tint = Xoriguer.crema)
        }
        // weight(1f) gives the title all the width the button and count leave free, which pushes
        // the count to the trailing edge.
        Text(titol, Modifier.weight(1f), color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // n is shown exactly as given, including zero.
        Text("$n", color = Xoriguer.mut, fontSize = 13.sp)
    }
}

/** Capçalera amb icona i logo Montserrat ExtraBold. */
@Composable
fun Capcalera(accions: @Composable RowScope.() -> Unit = {}) {
    Column(Modifier.background(Xoriguer.capcalera)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(Res.drawable.icona),
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(10.dp))
            // This weighted column takes up the free width, so whatever accions adds ends up at
            // the trailing edge.
            Column(Modifier.weight(1f)) {
                // With softWrap off, one line and Clip, a narrow bar cuts the wordmark off instead
                // of wrapping it.
                Text(
                    "LECTURA", color = Xoriguer.crema, fontSize = 20.sp,
                    fontStyle = FontStyle.Italic, fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily(Font(Res.font.montserrat_extrabold, FontWeight.ExtraBold)),
                    lineHeight = 20.sp, overflow = TextOverflow.Clip,
                    softWrap = false, maxLines = 1,
                )
                Text(
                    "X O R I G U E R", color = Xoriguer.taronja, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 11.sp, overflow = TextOverflow.Clip,
                    softWrap = false, maxLines = 1,
                )
            }
            // accions runs in this RowScope, so callers can use weight or align. The default empty
            // lambda adds nothing.
            accions()
        }
        Box(Modifier.fillMaxWidth().height(2.dp).background(Xoriguer.taronja))
    }
}

/**
 * Portada d'un llibre: la real si n'hi ha; si no, una fitxa tipogràfica
 * dissenyada amb títol, autor i un toc de taronja (com una portada de llibre).
 */
@Composable
fun Portada(llibre: Llibre, modifier: Modifier = Modifier) {
    // cami and portada are the remember keys, so decoding runs again only when one of them
    // changes. runCatching turns any decode exception into null, which sends a broken cover to the
    // generated card instead of crashing.
    val bitmap = remember(llibre.cami, llibre.portada) {
        llibre.portada?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
    }
    // The height follows from the width, so a tile 100dp wide is about 147dp tall. Clipping before
    // the background rounds the corners of both the image and the card.
    Box(
        modifier
            .aspectRatio(0.68f)
            .clip(RoundedCornerShape(6.dp))
            .background(Xoriguer.ui),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bitmap != null) {
            Image(
                bitmap, llibre.titol,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        } else {
            // Color estable per títol → les fitxes no semblen clons.
            val (ini, fi) = paletes[(llibre.titol.hashCode() and 0x7FFFFFFF) % paletes.size]
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(ini, fi)))
                    .padding(10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(Modifier.fillMaxWidth().height(2.dp).background(Xoriguer.taronja.copy(alpha = 0.7f)))
                Text(
                    llibre.titol,
                    Modifier.fillMaxWidth(),
                    color = Xoriguer.crema,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 5,
                )
                // A null author becomes empty text, so the three slots stay and the title stays
                // centred.
                Text(
                    llibre.autor ?: "",
                    Modifier.fillMaxWidth(),
                    color = Xoriguer.mut,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
        // Etiqueta del format.
        Text(
            llibre.format.etiqueta,
            Modifier
                .align(Alignment.TopEnd)
                .padding(5.dp)
                .background(Xoriguer.taronja, RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            color = Xoriguer.fons,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Draws one chapter row in the index, with the chapter being read in orange and bold.
 */
@Composable
internal fun LazyItemScope.PanellIndexItem(
    actual: Int,
    caps: List<Capitol>,
    vesA: (Int) -> Unit,
    tanca: () -> Unit,
    index: Int,
) {
    // The highlight test assumes caps holds the chapters
    // in ascending bloc order.
    val c = caps[index]
    // The chapter being read: it starts at or before the current block and the next one starts after it
    val aqui = c.bloc <= actual && (index == caps.lastIndex || caps[index + 1].bloc > actual)
    Text(
        text = c.titol,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(vesA, tanca, c) { ClicCapitol(c, vesA, tanca) })
            .padding(vertical = 10.dp, horizontal = 4.dp),
        color = if (aqui) Xoriguer.taronja else Xoriguer.txt,
        fontWeight = if (aqui) FontWeight.Bold else FontWeight.Normal
    )
}

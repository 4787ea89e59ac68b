/*
 * Composes `TextPaginat` with 30 short paragraphs in a 400 by 300 dp box and captures the
 * `NavPagines` it hands out through its callback. It then turns the page and waits for the sheet
 * index to change. Because the box is wider than it is tall, each sheet shows two pages, so the
 * second sheet's label starts at page 3.
 */
package cat.xoriguer.lectura.pagines

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.pantalles.Ajustos
import cat.xoriguer.lectura.pantalles.NavPagines
import cat.xoriguer.lectura.pantalles.TextPaginat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** El text per pàgines passa amunt la seva navegació, i seguent() gira el full. */
@OptIn(ExperimentalTestApi::class)
class TextPaginatTest {
    @get:Rule val regla = createComposeRule()

    @Test fun laNavegacioPassaPagina() {
        val c = Contingut(List(30) { Bloc("Paràgraf $it, amb prou paraules per omplir unes quantes línies de text.") }, emptyList())
        // Stays null until the composable has laid out its pages and passed its navigation up
        // through the callback.
        var nav: NavPagines? = null
        // seguent suspends, so it is launched in a scope remembered inside the composition and not
        // called directly from the test thread.
        lateinit var scope: CoroutineScope
        regla.setContent {
            scope = rememberCoroutineScope()
            Box(Modifier.size(400.dp, 300.dp)) {
                TextPaginat(c, Ajustos(), emptyMap(), null, 0 to 0, { nav = it }, {}, {}, "ca")
            }
        }
        // Waits up to 10 seconds for the first pagination to finish.
        regla.waitUntil(10_000) { nav != null }
        assertEquals(0, nav!!.actual)
        // Launching inside runOnIdle starts the page turn only once the composition has settled.
        regla.runOnIdle { scope.launch { nav!!.seguent() } }
        // The turn may animate, so the test waits for the index to change instead of checking it
        // straight away.
        regla.waitUntil(10_000) { nav!!.actual == 1 }
        // La capsa és més ampla que alta: dues pàgines per full.
        assertEquals("Pàgines 3–4", nav!!.etiqueta.substringBefore(" de"))
    }
}

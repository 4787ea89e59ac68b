package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.dades.Diccionari
import org.junit.Assert.assertEquals
import org.junit.Test

/** Paraules desades (la més nova primer), reemplaçades i esborrades. */
class DiccionariTest {
    @Test fun desaEsborraIRecarrega() {
        Proves.neteja()
        val d = Diccionari()
        d.desa("casa", "lloc", "ca", "U")
        d.desa("gat", "animal\tdomèstic\nque miola", "ca", "D\tx")
        d.desa("Casa", "habitatge", "ca", "D")   // la mateixa paraula i llengua: la reemplaça
        d.desa("casa", "house", "es", "U")       // una altra llengua: una altra entrada
        val desat = Diccionari()
        // Newest first: the replaced entry moves to where it was saved again and takes the new
        // capitalisation. Tabs become spaces and newlines are kept.
        assertEquals(
            listOf("casa|es|house", "Casa|ca|habitatge", "gat|ca|animal domèstic\nque miola"),
            desat.paraules.map { "${it.paraula}|${it.idioma}|${it.definicio}" },
        )
        assertEquals("D x", desat.paraules[2].llibre)
        d.esborra(d.paraules.first { it.paraula == "gat" })
        // recarrega rereads the file, so it picks up the deletion made through d.
        desat.recarrega()
        assertEquals(listOf("casa", "Casa"), desat.paraules.map { it.paraula })
    }
}

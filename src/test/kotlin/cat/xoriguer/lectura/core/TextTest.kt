/*
 * Calls the formats/Text helpers directly on literal inputs. They cover byte decoding, plain-text
 * paragraphs, HTML entities, tag and attribute lookup, and HTML-to-block conversion with chapter
 * detection.
 */
package cat.xoriguer.lectura.core

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.formats.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** formats/Text.kt: Windows-1252, paràgrafs, entitats, etiquetes, atributs i títols. */
class TextTest {
    @Test fun literals() {
        // Bytes 0x80–0x9F map to Windows-1252 printable characters rather than control codes, and
        // 0xE9 maps as in Latin-1.
        assertEquals("€‚Ÿé", listOf(0x80, 0x82, 0x9F, 0xE9).map(Text::cp1252).joinToString(""))
        // A single newline inside a paragraph becomes a space, and a line holding only whitespace
        // counts as blank.
        assertEquals(listOf("u dos", "tres"), Text.deTextPla("u\ndos\n\t\n\ntres").blocs.map { it.text })
        assertEquals(
            "& < > \" ' é — — « &desconeguda; \uD83D\uDE00",
            Text.entitats("&amp; &lt; &gt; &quot; &apos; &#233; &#x2014; &mdash; &laquo; &desconeguda; &#x1F600;"),
        )
        // The namespaced tag dc:title matches "title". Inner tags are stripped and the result is
        // trimmed.
        assertEquals("El títol", Text.etiqueta("<x><dc:title xml:lang=\"ca\">El <i>títol</i>\n</dc:title></x>", "title"))
        // Blank content gives null, and "subtitle" is not taken for "title".
        assertNull(Text.etiqueta("<title>  </title><subtitle>x</subtitle>", "title"))
        assertEquals("b c", Text.atribut("<item data-id=\"a\" id='b c'>", "id"))
        val blocs = mutableListOf<Bloc>(); val caps = mutableListOf<Capitol>()
        val llarg = "x".repeat(130)
        // The head title is skipped and br splits a paragraph. The h2 and h4 become heading
        // blocks, but a 130-character h1 stays an ordinary paragraph and adds no chapter.
        Text.deHtml("<head><title>No</title></head><body><h2 class=\"c\">Títol</h2><p>Text<br/>més</p><h4>Sub</h4><h1>$llarg</h1><div>Fi</div></body>", blocs, caps)
        assertEquals(listOf("T:Títol", "P:Text", "P:més", "S:Sub", "P:$llarg", "P:Fi"), Proves.blocs(Contingut(blocs, caps)))
        // A chapter's number is its block index, so Sub is block 3, after Títol, Text and més.
        assertEquals(listOf(Capitol("Títol", 0), Capitol("Sub", 3)), caps)
    }
}

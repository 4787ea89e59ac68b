/*
 * Builds a sample file for each format, with Proves, by packing bytes by hand (MOBI, RAR 4, RAR 5)
 * or with PDFBox. It reads each back through Llegidors. Flowing formats go through metadades and
 * contingut; Proves.blocs flattens the blocks to T:/S:/P: strings, and capitols hold block
 * indices. Paged formats go through paginat, whose document returns page images at a requested
 * width and is closed with tanca. Unsupported formats must throw IllegalStateException carrying
 * missatgeNoSuportat.
 */
package cat.xoriguer.lectura.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.formats.Llegidors
import cat.xoriguer.lectura.formats.Metadades
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Cada format a través de Llegidors, com l'obre el lector. */
class LlegidorsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun f(nom: String) = File(tmp.root, nom)
    /**
     * Format.perNom picks the format from the file name, and the !! fails the test on an unknown
     * extension.
     */
    private fun contingut(f: File) = Llegidors.contingut(f.path, Format.perNom(f.name)!!)
    private fun meta(f: File) = Llegidors.metadades(f.path, Format.perNom(f.name)!!)

    @Test fun epub() {
        val coberta = Proves.png(6)
        val f = Proves.epub(f("llibre.epub"), "La plaça &amp; el diamant", "Mercè Rodoreda", "Novel·les", coberta)
        val m = meta(f)!!
        // The &amp; written into the OPF title comes back as a plain &.
        assertEquals(listOf("La plaça & el diamant", "Mercè Rodoreda", "Novel·les"), listOf(m.titol, m.autor, m.serie))
        assertArrayEquals(coberta, m.portada)
        val c = contingut(f)
        // The head's title and style give no blocks, h1 gives T and h3 gives S. Chapter two is
        // still found through its percent-escaped href.
        assertEquals(listOf("T:Capítol u", "P:Primer & únic", "S:Secció", "P:Dos", "T:Capítol dos", "P:Final."), Proves.blocs(c))
        // Chapter starts are block indices, so Secció, the third block, is at index 2.
        assertEquals(listOf(Capitol("Capítol u", 0), Capitol("Secció", 2), Capitol("Capítol dos", 4)), c.capitols)
    }

    @Test fun fb2() {
        val coberta = Proves.png(5)
        val f = Proves.fb2(f("llibre.fb2"), "Mirall trencat", coberta = coberta)
        assertEquals(Metadades("Mirall trencat", "Mercè Rodoreda", "Novel·les"), meta(f)!!.copy(portada = null))
        assertArrayEquals(coberta, meta(f)!!.portada)
        val c = contingut(f)
        // The poem line becomes an ordinary paragraph and <empty-line/> yields no block, so Sub
        // lands at index 3.
        assertEquals(listOf("T:Capítol u", "P:Text «u».", "P:Vers", "S:Sub"), Proves.blocs(c))
        assertEquals(listOf(Capitol("Capítol u", 0), Capitol("Sub", 3)), c.capitols)
    }

    /** MOBI tal com el llegeix formats/Mobi.kt: PalmDOC, text UTF-8, EXTH 503/100/201 i un octet final (extraFlags 1). */
    private fun mobi(f: File, coberta: ByteArray): File {
        // Writes an integer big-endian in n bytes; for example, be(2, 0x8018) gives 0x80, 0x18.
        fun be(n: Int, v: Int) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
        // Literals PalmDOC: 0x09..0x7f tal qual; la resta precedida pel recompte 1.
        fun lit(s: String) = s.encodeToByteArray().flatMap { b ->
            if ((b.toInt() and 0xff) in 0x09..0x7f) listOf(b) else listOf(1.toByte(), b)
        }.toByteArray()
        // Each UTF-8 byte of í is at or above 0x80, so lit prefixes each one with 1. The
        // back-reference then repeats Bla, which is why the expected paragraph reads BlaBla món.
        val text = lit("<html><body><h1>Capítol u</h1><mbp:pagebreak/><p>Bla") +
            be(2, 0x8000 or (3 shl 3)) +                     // torna a copiar "Bla" (distància 3, llargada 3)
            byteArrayOf(('m'.code xor 0x80).toByte()) +      // espai + "m"
            lit("ón</p></body></html>") + "X".encodeToByteArray()  // octet final que s'ha de treure
        // Each EXTH record is its type, its total length counting its own 8 header bytes, and then
        // the data; exth(201, be(4, 0)) is 12 bytes.
        fun exth(tipus: Int, d: ByteArray) = be(4, tipus) + be(4, d.size + 8) + d
        val recs = exth(503, "Títol EXTH".encodeToByteArray()) + exth(100, "Autora".encodeToByteArray()) + exth(201, be(4, 0))
        val nom = "Nom complet".encodeToByteArray()
        val r0 = ByteArray(248)
        fun posa(p: Int, x: ByteArray) = x.copyInto(r0, p)
        posa(0, be(2, 2)); posa(8, be(2, 1))
        posa(16, "MOBI".encodeToByteArray()); posa(20, be(4, 232)); posa(28, be(4, 65001))
        // 248 + 12 + recs.size is where nom starts inside record 0: the 248-byte header, then 12
        // bytes of EXTH tag, length and count, then the records. The next field holds nom's
        // length.
        posa(84, be(4, 248 + 12 + recs.size)); posa(88, be(4, nom.size))
        posa(108, be(4, 2)); posa(128, be(4, 0x40)); posa(242, be(2, 1))
        // There are three records: the header with EXTH and the name, the compressed text, and the
        // raw cover bytes that must come back as the portada.
        val registres = listOf(r0 + "EXTH".encodeToByteArray() + be(4, 12 + recs.size) + be(4, 3) + recs + nom, text, coberta)
        val cap = ByteArray(78).also { "BOOKMOBI".encodeToByteArray().copyInto(it, 60); be(2, 3).copyInto(it, 76) }
        // The first record starts after the 78-byte file header, 8 bytes per table entry and 2
        // padding bytes: 78 + 24 + 2 = 104 for three records.
        var off = 78 + 8 * registres.size + 2
        // Each table entry is a 4-byte offset plus 4 zero bytes, and off grows by each record's
        // size.
        val taula = registres.map { r -> be(4, off).also { off += r.size } + ByteArray(4) }
        f.writeBytes(cap + taula.reduce(ByteArray::plus) + ByteArray(2) + registres.reduce(ByteArray::plus))
        return f
    }

    @Test fun mobi() {
        val coberta = Proves.png(4)
        val f = mobi(f("llibre.azw3"), coberta)
        // The title comes from EXTH 503, not from the full name Nom complet stored in record 0.
        assertEquals(Metadades("Títol EXTH", "Autora"), meta(f)!!.copy(portada = null))
        assertArrayEquals(coberta, meta(f)!!.portada)
        val c = contingut(f)
        assertEquals(listOf("T:Capítol u", "P:BlaBla món"), Proves.blocs(c))
        assertEquals(listOf(Capitol("Capítol u", 0)), c.capitols)
    }

    @Test fun docxIOdt() {
        val docx = Proves.zip(f("d.docx"),
            "docProps/core.xml" to "<cp:coreProperties><dc:title>Informe</dc:title><dc:creator>Joan Fuster</dc:creator></cp:coreProperties>",
            "word/document.xml" to """<w:document><w:body><w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>Inici</w:t></w:r></w:p>""" +
                """<w:p><w:r><w:t xml:space="preserve">Un </w:t></w:r><w:r><w:t>&amp; dos</w:t><w:tab/><w:t>tres</w:t></w:r></w:p><w:p></w:p>""" +
                """<w:p><w:pPr><w:pStyle w:val="Ttol2"/></w:pPr><w:r><w:t>Part</w:t></w:r></w:p></w:body></w:document>""")
        assertEquals(Metadades("Informe", "Joan Fuster"), meta(docx))
        val c = contingut(docx)
        // Heading1 becomes T and Ttol2 becomes S. xml:space keeps the trailing space after Un,
        // w:tab reads as a space, and the empty w:p adds no block.
        assertEquals(listOf("T:Inici", "P:Un & dos tres", "S:Part"), Proves.blocs(c))
        assertEquals(listOf(Capitol("Inici", 0), Capitol("Part", 2)), c.capitols)
        val odt = Proves.zip(f("o.odt"),
            "meta.xml" to "<office:meta><dc:title>Diari</dc:title><meta:initial-creator>Maria Aurèlia</meta:initial-creator><dc:creator>Altre</dc:creator></office:meta>",
            "content.xml" to """<office:document-content><office:body><office:text><text:h text:outline-level="1">Primer</text:h>""" +
                """<text:p text:style-name="P1">A<text:s text:c="2"/>b<text:tab/>c &lt;d&gt;</text:p>""" +
                """<text:p text:style-name="P2"/><text:h text:outline-level="2">Segon</text:h><text:p>Més</text:p></office:text></office:body></office:document-content>""")
        // meta:initial-creator wins over dc:creator. In the body, text:s c="2" and text:tab each
        // come out as a single space in A b c <d>.
        assertEquals(Metadades("Diari", "Maria Aurèlia"), meta(odt))
        // El paràgraf buit que es tanca sol no s'empassa el títol que el segueix.
        assertEquals(listOf("T:Primer", "P:A b c <d>", "S:Segon", "P:Més"), Proves.blocs(contingut(odt)))
    }

    @Test fun rtfITxt() {
        val rtf = f("r.rtf").apply {
            writeText("""{\rtf1\ansi{\fonttbl{\f0 Times;}}{\*\generator Word;}\f0 Primer par\'e0graf\par Segon \u8364?euro\line\tab \'93fi\'94\par}""")
        }
        assertNull(meta(rtf))
        assertEquals(listOf("P:Primer paràgraf", "P:Segon €euro", "P:“fi”"), Proves.blocs(contingut(rtf)))
        val txt = f("t.txt").apply { writeText("Capítol 1\r\n\r\nUna línia\r\ni una altra.\n \nCapítol 2\n\nFi") }
        val c = contingut(txt)
        // Blank lines, including one holding only a space, separate paragraphs. Lines inside a
        // paragraph are joined with a space, CRLF included, and Capítol lines become titles.
        assertEquals(listOf("T:Capítol 1", "P:Una línia i una altra.", "T:Capítol 2", "P:Fi"), Proves.blocs(c))
        assertEquals(listOf(Capitol("Capítol 1", 0), Capitol("Capítol 2", 2)), c.capitols)
        // Windows-1252 i sense línies buides: cada línia és un paràgraf.
        val ansi = f("w.txt").apply { writeBytes(byteArrayOf(0x43, 0x61, 0x66, 0xE9.toByte(), 0x20, 0x93.toByte(), 0x80.toByte(), 0x94.toByte(), 0x0A, 0x4C)) }
        // With no blank line, the single newline alone splits the bytes into two paragraphs.
        assertEquals(listOf("P:Café “€”", "P:L"), Proves.blocs(contingut(ansi)))
    }

    /** RAR 4 d'una entrada: signatura, capçalera de fitxer (0x74) amb el mètode donat, dades i fi d'arxiu. */
    private fun rar4(nom: String, dades: ByteArray, metode: Int): ByteArray {
        val n = nom.encodeToByteArray()
        // The header is 32 fixed bytes followed by the name, so "pàg 1.png", 10 bytes in UTF-8,
        // makes a 42-byte header.
        val h = ByteArray(32 + n.size)
        fun le(p: Int, v: Int) { for (i in 0..3) h[p + i] = (v shr (8 * i)).toByte() }
        // Puts the flags in the low 16 bits and the header size in the high 16, written
        // little-endian from byte 3.
        h[2] = 0x74; le(3, 0x8000 or (h.size shl 16))   // indicadors i mida de la capçalera
        // h[25] holds the method: the test reads an entry marked 0x30 and expects one marked 0x33
        // to be rejected.
        le(7, dades.size); le(26, n.size); h[25] = metode.toByte()
        n.copyInto(h, 32)
        return byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00) + h + dades + byteArrayOf(0, 0, 0x7B, 0, 0, 7, 0)
    }

    /** RAR 5 d'una entrada STORE; amb [xifrat], l'àrea extra porta un registre de xifratge (tipus 1). */
    private fun rar5(nom: String, dades: ByteArray, xifrat: Boolean): ByteArray {
        // Each header is 4 zero bytes, one size byte counting the fields plus resta, then each
        // field as a single byte; cap(1, 0, 0) is 8 bytes.
        fun cap(vararg camps: Int, resta: ByteArray = ByteArray(0)) =
            ByteArray(4) + byteArrayOf((camps.size + resta.size).toByte()) + camps.map { it.toByte() }.toByteArray() + resta
        val n = nom.encodeToByteArray()
        // The first extra byte, 36, counts the 4 bytes and 32 zeros that follow it.
        val extra = if (xifrat) byteArrayOf(36, 1, 0, 0, 15) + ByteArray(32) else ByteArray(0)
        // tipus 2, indicadors extra+dades, mida extra, mida de dades, indicadors del fitxer, mida, atributs, compressió 0, SO, nom
        val fitxer = cap(2, 3, extra.size, dades.size, 0, dades.size, 0, 0, 0, n.size, resta = n + extra)
        // The archive is the signature, a type-1 header, the type-2 file header, the data and a
        // type-5 header.
        return byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) + cap(1, 0, 0) + fitxer + dades + cap(5, 0, 0)
    }

    @Test fun comics() = runBlocking<Unit> {
        val p2 = Proves.png(3); val p10 = Proves.png(5)
        // The __MACOSX entry and info.txt are not pages, which leaves p2 and p10. Natural order
        // puts p2 first, so p2 is the cover and page 1 is p10, 5 pixels wide.
        val cbz = Proves.zip(f("c.cbz"), "p10.png" to p10, "__MACOSX/._p1.png" to "x", "p2.png" to p2, "info.txt" to "-")
        assertArrayEquals(p2, meta(cbz)!!.portada)
        val doc = Llegidors.paginat(cbz.path, Format.CBZ)!!
        assertEquals(2, doc.pagines)
        assertEquals(5, doc.pagina(1, 100)!!.width)   // ordre natural, a la resolució d'origen
        doc.tanca()
        // Un CBR que en realitat és un ZIP.
        val zip = Proves.zip(f("z.cbr"), "a.png" to p2)
        // The .cbr name does not decide alone: ZIP content is still read as a comic.
        assertArrayEquals(p2, meta(zip)!!.portada)
        assertEquals(1, Llegidors.paginat(zip.path, Format.CBR)!!.pagines)
        // Un RAR de debò: les entrades STORE es llegeixen; si no n'hi ha cap, es demana convertir-lo.
        val rar = f("r.cbr").apply { writeBytes(rar4("pàg 1.png", p10, 0x30)) }
        assertArrayEquals(p10, meta(rar)!!.portada)
        // Page 0 comes back at its source width of 5, not the 100 requested.
        assertEquals(5, Llegidors.paginat(rar.path, Format.CBR)!!.pagina(0, 100)!!.width)
        val comprimit = f("k.cbr").apply { writeBytes(rar4("a.png", p10, 0x33)) }
        // With only a non-STORE entry there is no readable page, so paginat throws rather than
        // returning null.
        val e = assertThrows(IllegalStateException::class.java) { Llegidors.paginat(comprimit.path, Format.CBR) }
        assertEquals(Llegidors.missatgeNoSuportat(Format.CBR), e.message)
        // RAR 5: una entrada STORE es llegeix; la mateixa xifrada no compta com a pàgina.
        val rar5 = f("r5.cbr").apply { writeBytes(rar5("a.png", p2, xifrat = false)) }
        assertEquals(3, Llegidors.paginat(rar5.path, Format.CBR)!!.pagina(0, 100)!!.width)
        val xifrat = f("x.cbr").apply { writeBytes(rar5("a.png", p2, xifrat = true)) }
        // The encrypted entry is skipped, which leaves no pages and gives the same message.
        val ex = assertThrows(IllegalStateException::class.java) { Llegidors.paginat(xifrat.path, Format.CBR) }
        assertEquals(Llegidors.missatgeNoSuportat(Format.CBR), ex.message)
    }

    @Test fun pdf() = runBlocking<Unit> {
        val f = f("p.pdf")
        PDDocument().use { d ->
            val pag = PDPage(PDRectangle(200f, 100f))
            d.addPage(pag); d.addPage(PDPage())
            PDPageContentStream(d, pag).use { it.addRect(0f, 0f, 100f, 100f); it.fill() }   // meitat esquerra negra
            d.save(f)
        }
        assertNull(meta(f))
        val doc = Llegidors.paginat(f.path, Format.PDF)!!
        assertEquals(2, doc.pagines)
        val img = doc.pagina(0, 400)!!
        // Width 400 is requested, and the height follows the first page's 2:1 ratio.
        assertEquals(400 to 200, img.width to img.height)
        val px = img.toPixelMap()
        // The filled 100×100 square covers the left half, so at mid-height x = 10 is black and x =
        // 390 white.
        assertEquals(listOf(Color.Black, Color.White), listOf(px[10, 100], px[390, 100]))
        assertEquals(80, doc.pagina(1, 80)!!.width)   // miniatura del tauler
        doc.tanca()
    }

    @Test fun formatsSenseLector() {
        // DJVU és paginat: no en surt cap document i el lector mostra el missatge; DOC i CHM el llancen.
        val djvu = f("a.djvu").apply { writeText("AT&TFORM") }
        assertFalse(Format.DJVU.suportat)
        // A DJVU file yields null from paginat rather than an exception.
        assertNull(Llegidors.paginat(djvu.path, Format.perNom(djvu.name)!!))
        for (nom in listOf("b.doc", "c.CHM")) {
            val fmt = Format.perNom(nom)!!
            assertFalse(fmt.suportat)
            // contingut throws for DOC and CHM, and the upper-case .CHM extension is still
            // recognised by perNom.
            val e = assertThrows(IllegalStateException::class.java) { Llegidors.contingut(f(nom).apply { writeText("x") }.path, fmt) }
            assertEquals(Llegidors.missatgeNoSuportat(fmt), e.message)
        }
    }
}

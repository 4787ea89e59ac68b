package cat.xoriguer.lectura.veu

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.VeuWindows
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.LectorVeu
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** Read aloud through LectorVeu and VeuWindows, with stubs/veu/powershell first on the PATH. */
class LectorVeuTest {
    companion object {
        @BeforeClass @JvmStatic
        fun windows() {
            // os.name can't be given on the command line: on Linux the JVM's process launcher refuses to load
            // under a Windows name. Loaded first, it keeps working once the name is changed.
            ProcessBuilder("true").start().waitFor()
            System.setProperty("os.name", "Windows 10")
        }
    }

    /**
     * The folder where the powershell stub writes veu.log and one .wav per block.
     */
    private val carpeta = File(System.getenv("LECTURA_VEU"))
    private val blocs = listOf(
        "Quan arribava el novembre, el far quedava tan sol com una barca sense rems.",
        "El vell Andreu hi pujava cada vespre amb la llanterna a la mà i comptava els esglaons en veu baixa.",
        "La seva filla li portava el sopar i s'asseia a la finestra per mirar la mar.",
    ).map { Bloc(it) }

    /** The texts the stand-in has begun to speak, in order. */
    private fun dits() = File(carpeta, "veu.log").takeIf { it.exists() }?.readLines()?.map { it.split('\t')[2] } ?: emptyList()

    /**
     * Polls every 20 ms and fails after a minute, naming what it waited for.
     */
    private fun espera(que: String, fins: () -> Boolean) {
        val limit = System.currentTimeMillis() + 60_000
        while (!fins()) { check(System.currentTimeMillis() < limit) { "No s'ha arribat a: $que" }; Thread.sleep(20) }
    }

    /**
     * Each test starts with no log, so dits() counts from zero.
     */
    @Before
    fun neteja() { carpeta.deleteRecursively() }

    @Test
    fun llegeixElsTresBlocsEnOrdre() {
        // The os.name set in windows() is what makes the platform pick VeuWindows.
        assertTrue(Plataforma.veu === VeuWindows && VeuWindows.disponible)
        val lector = LectorVeu(blocs, "ca", "Prova")
        lector.comenca(0)
        assertTrue(lector.actiu)
        espera("el final") { !lector.actiu }
        assertEquals(blocs.map { it.text }, dits())
        // The index ends one past the last block.
        assertEquals(3, lector.index)
        // espeak-ng is installed by .ci/run: each block has its sound.
        assertEquals(3, carpeta.listFiles { f -> f.name.endsWith(".wav") && f.length() > 10_000 }!!.size)
    }

    @Test
    fun saltaPausaComencaIAtura() {
        val lector = LectorVeu(blocs, "ca", "Prova")
        lector.comenca(0)
        // The first block must have begun before skipping, or the log order would not be fixed.
        espera("el primer bloc") { dits().size == 1 }
        lector.salta(1)
        assertEquals(1, lector.index)
        espera("el segon bloc") { dits().size == 2 }
        assertEquals(blocs[1].text, dits()[1])
        assertTrue(lector.actiu)
        lector.pausa()
        assertFalse(lector.actiu)
        // The stand-in is stopped mid-block, and the reader stays on that block.
        espera("la fi del procés") { ProcessHandle.current().children().count() == 0L }
        // Two blocks begun, and the pause keeps index 1.
        assertEquals(2 to 1, dits().size to lector.index)
        // Resuming starts the current block again from the start: a third log entry, block 1
        // again.
        lector.comenca(lector.index)
        espera("el segon bloc, de nou") { dits().size == 3 }
        // "Read aloud from here" on another block while speaking moves there at once.
        lector.comenca(0)
        espera("el primer bloc, de nou") { dits().size == 4 }
        assertEquals(0, lector.index)
        assertEquals(listOf(0, 1, 1, 0).map { blocs[it].text }, dits())
        lector.atura()
        assertFalse(lector.actiu)
        espera("la fi del procés") { ProcessHandle.current().children().count() == 0L }
        assertEquals(4 to 0, dits().size to lector.index)
    }

    @Test
    fun siElProcesAcabaElLectorSAtura() {
        val lector = LectorVeu(blocs, "ca", "Prova")
        lector.comenca(1)
        espera("el segon bloc") { dits().size == 1 }
        // The child process is killed from outside the reader.
        ProcessHandle.current().children().forEach { it.destroyForcibly() }
        espera("l'aturada") { !lector.actiu }
        assertEquals(1, lector.index)
        // Time to show the reader does not go on to the next block by itself.
        Thread.sleep(3000)
        assertEquals(listOf(blocs[1].text), dits())
    }
}

package cat.xoriguer.lectura

import java.io.BufferedWriter
import java.util.Base64
import kotlin.concurrent.thread

/**
 * Síntesi de veu a Windows: el SAPI del propi sistema (System.Speech), via un procés
 * PowerShell que viu mentre la lectura continua i que controlem pel seu canal d'entrada.
 * El text hi viatja en UTF-8, codificat en base64, i el joc de veus es tria per cultura.
 */
object VeuWindows : Veu {
    @Volatile private var proces: Process? = null
    private var entrada: BufferedWriter? = null
    @Volatile private var pendent: ((Boolean) -> Unit)? = null

    override val disponible: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

    @Synchronized
    private fun engega(): Boolean {
        if (proces?.isAlive == true) return true
        return try {
            // PowerShell's -EncodedCommand takes base64 of UTF-16LE text, so the script needs no
            // quoting on the command line.
            val codificat = Base64.getEncoder().encodeToString(SCRIPT.toByteArray(Charsets.UTF_16LE))
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                "-EncodedCommand", codificat).redirectErrorStream(true).start()
            proces = p
            entrada = p.outputStream.bufferedWriter()
            thread(isDaemon = true, name = "veu") {
                val lector = p.inputStream.bufferedReader()
                while (true) {
                    val l = try { lector.readLine() } catch (e: Throwable) { null } ?: break
                    // Only the callback waiting at that moment gets success; it is cleared first
                    // so it runs at most once.
                    if (l.trim() == "FET" && proces === p) pendent?.also { pendent = null }?.invoke(true)
                }
                // When the process ends or its output breaks, a callback still waiting is told the
                // speech failed.
                // Only while this process is still the current one: one stopped or replaced tells no one.
                if (proces === p) pendent?.also { pendent = null }?.invoke(false)
            }
            true
        } catch (e: Throwable) { false }
    }

    override fun parla(text: String, idioma: String?, velocitat: Float, fet: (Boolean) -> Unit) {
        if (!engega()) { fet(false); return }
        pendent = fet
        // -10..10 al SAPI; la velocitat de l'app (1.0 = normal) n'és un mapa
        val rate = ((velocitat - 1f) * 10).toInt().coerceIn(-10, 10)
        // Base64 keeps spaces and line breaks in the text from splitting the one-line PARLA
        // command.
        val b64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        try {
            entrada!!.apply {
                // The script splits into at most four fields, so the base64 text must come last.
                write("PARLA ${idioma ?: "ca"} $rate $b64\n")
                flush()
            }
        } catch (e: Throwable) {
            pendent = null
            fet(false)
        }
    }

    @Synchronized
    override fun atura() {
        val f = pendent
        pendent = null
        // Killing the process stops speech at once; the next parla call starts a new one.
        proces?.destroyForcibly()
        proces = null
        entrada = null
        f?.invoke(false)
    }

    private const val SCRIPT = """${'$'}ErrorActionPreference = 'SilentlyContinue'
Add-Type -AssemblyName System.Speech
${'$'}s = New-Object System.Speech.Synthesis.SpeechSynthesizer
${'$'}s.SetOutputToDefaultAudioDevice()
while (${'$'}true) {
  ${'$'}l = [Console]::In.ReadLine()
  if (${'$'}l -eq ${'$'}null) { break }
  ${'$'}p = ${'$'}l.Split(' ', 4)
  if (${'$'}p[0] -ne 'PARLA') { continue }
  ${'$'}v = ${'$'}s.GetInstalledVoices() | Where-Object { ${'$'}_.Enabled -and ${'$'}_.VoiceInfo.Culture.Name -like (${'$'}p[1] + '*') } | Select-Object -First 1
  if (${'$'}v) { ${'$'}s.SelectVoice(${'$'}v.VoiceInfo.Name) }
  ${'$'}s.Rate = [int]${'$'}p[2]
  ${'$'}s.Speak([Text.Encoding]::UTF8.GetString([Convert]::FromBase64String(${'$'}p[3])))
  [Console]::Out.WriteLine('FET'); [Console]::Out.Flush()
}"""
}

package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.VERSIO_APP
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.llista
import cat.xoriguer.lectura.formats.text
import kotlin.time.Clock

/**
 * Comprovació de versions noves contra el `versio.json` publicat al site.
 *
 * Com a molt un cop al dia (llevat que es demani ara) es descarrega el
 * `versio.json` i, si el seu número de versió és més nou que el de
 * l'app, es retorna la versió nova. El resultat de l'últim intent es
 * desa a l'emmagatzematge de la plataforma, i també la versió que
 * l'usuari ha ignorat.
 */
object Actualitzacions {
    const val REPO = "exemple-autor/app-lectura"
    const val URL_VERSIO = "https://downloads.example/versions/lectura/versio.json"
    const val PAGINA = "https://downloads.example/#utils"
    private const val FITXER = "actualitzacio.txt"
    private const val UN_DIA = 24 * 60 * 60 * 1000L

    /** El tag de la versió que l'usuari ha ignorat (null si cap). */
    var ignorada: String?
        get() = Plataforma.llegeixDada("actualitzacio-ignorada.txt")?.trim()?.takeIf { it.isNotEmpty() }
        set(v) {
            // Null is stored as an empty string, which the getter reads back as null.
            Plataforma.desaDada("actualitzacio-ignorada.txt", v ?: "")
        }

    /** `nova` és estrictament més nova que `actual` (comparació de parts). */
    fun esMesNova(nova: String, actual: String): Boolean {
        // Everything after '-' is dropped and non-numeric parts count as 0, so "v1.2.3-beta"
        // compares as 1.2.3.
        fun parts(v: String) =
            v.trim().removePrefix("v").substringBefore('-')
                .split('.').map { it.toIntOrNull() ?: 0 }
        val a = parts(nova)
        val b = parts(actual)
        // Les parts que falten compten com a 0.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first part that differs decides, e.g. "1.10" against "1.9" gives 10 > 9, so
            // true; equal versions give false.
            if (x != y) return x > y
        }
        return false
    }

    /** Interpreta una release de GitHub. Funció pura → es pot testejar. */
    fun deRelease(json: String, plataforma: String): VersioNova? {
        val j = Json.llegeix(json)
        val tag = j.text("tag_name") ?: return null
        val pagina = j.text("html_url") ?: "https://github.com/$REPO/releases/latest"
        // Buscam l'asset adequat per a la plataforma: `.apk` a Android i
        // `.msi` (instal·lador) o `.zip` (portable) a Windows.
        val baixada = j.llista("assets")
            .mapNotNull { it.text("browser_download_url") }
        // A platform with no matching asset, or an unknown platform, falls back to the release
        // page.
        val enllacBaixada = when (plataforma) {
            "Android" -> baixada.firstOrNull { it.endsWith(".apk") }
            "Windows" -> baixada.firstOrNull { it.endsWith(".msi") }
                ?: baixada.firstOrNull { it.endsWith(".zip") }
            else -> null
        } ?: pagina
        val notes = (j.text("body") ?: "")
            .replace("**", "")
            .replace("`", "")
            .trim()
        return VersioNova(
            versio = tag.removePrefix("v"),
            notes = notes,
            baixada = enllacBaixada,
            pagina = pagina,
        )
    }

    /** El JSON 'versio.json' publicat al site. Funció pura → testejable. */
    fun deVersioJson(json: String, plataforma: String): VersioNova? {
        val j = Json.llegeix(json)
        val versio = j.text("versio") ?: return null
        // Android → 'apk'; Windows → 'url'; la resta, la pàgina.
        val baixada = when (plataforma) {
            "Android" -> j.text("apk")
            "Windows" -> j.text("url")
            else -> null
        } ?: PAGINA
        return VersioNova(
            versio = versio.removePrefix("v"),
            notes = (j.text("notes") ?: "").trim(),
            baixada = baixada,
            pagina = PAGINA,
        )
    }

    /**
     * Demana la versió més nova. Usa la memòria cau de l'últim intent si
     * en fa menys d'un dia (i `ara` val false). Retorna `null` si no hi
     * ha cap versió més nova.
     */
    suspend fun comprova(ara: Boolean = false): VersioNova? {
        val ahora = Clock.System.now().toEpochMilliseconds()
        // The cache file has one field per line: fetch time in ms, version, download link, page,
        // then the notes, which may span several lines.
        val cache = Plataforma.llegeixDada(FITXER)?.lines()
        val quan = cache?.firstOrNull()?.toLongOrNull() ?: 0L
        // A missing or unreadable time counts as 0, so the file is treated as stale and the
        // version is downloaded again.
        val nova = if (!ara && ahora - quan < UN_DIA && cache != null) {
            // A blank version line means the last attempt found nothing, so the cache gives null
            // without downloading again until the day is up.
            cache.getOrNull(1)?.takeIf { it.isNotBlank() }?.let {
                VersioNova(
                    versio = it,
                    notes = cache.drop(4).joinToString("\n"),
                    baixada = cache.getOrElse(2) { "" },
                    pagina = cache.getOrElse(3) { "" },
                )
            }
        } else {
            // Sense memòria cau recent: es descarrega el versio.json i es desa el resultat.
            val r = deVersioJson(
                Plataforma.descarrega(URL_VERSIO).decodeToString(),
                Plataforma.nom,
            )
            // The result is written even when parsing fails, with empty fields, so a bad
            // versio.json is not fetched again within the day.
            Plataforma.desaDada(
                FITXER,
                listOf(
                    "$ahora",
                    r?.versio ?: "",
                    r?.baixada ?: "",
                    r?.pagina ?: "",
                    r?.notes ?: "",
                ).joinToString("\n"),
            )
            r
        }
        // Only a version strictly newer than VERSIO_APP is returned; a cached or downloaded version
        // equal to or older than it gives null.
        return nova?.takeIf { esMesNova(it.versio, VERSIO_APP) }
    }
}

package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Llegidors
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Estat de la biblioteca. Els llibres es tenen en memòria; el
 *  progrés, les identitats, les carpetes i les col·leccions es desen
 *  en fitxers de dades. */
class Biblioteca {
    var llibres by mutableStateOf<List<Llibre>>(emptyList())
        private set

    var escanejant by mutableStateOf(false)
        private set

    /** Carpetes que s'escaneguen (l'usuari en pot afegir). */
    var carpetes by mutableStateOf(llegeixCarpetes())
        private set

    /** Anotacions dels llibres (subratllats i apunts), persistents. */
    val anotacions = Anotacions()

    /** Diccionari propi persistent (paraules amb traducció). */
    val diccionari = Diccionari()

    /** Estadístiques de lectura i llibres acabats (persistents). */
    val estadistiques = Estadistiques()

    /** Progrés per camí. Un SnapshotStateMap perquè la UI reaccioni. */
    val progres: SnapshotStateMap<String, Progres> = mutableStateMapOf<String, Progres>().apply {
        putAll(llegeixProgres())
    }

    /** Identitat durable de cada contingut: camí → (empremta, mida,
     *  data). Sobreviu a moure, reanomenar i esborrar vells; no cal
     *  recalcular la petjada mentre el fitxer no canvia. */
    private val identitats = llegeixIdentitats()

    /** Col·leccions definides per l'usuari: nom → camins de llibres. */
    var colleccions by mutableStateOf(llegeixColleccions())
        private set

    /** Recorre les carpetes i (re)construeix la llista. Els fitxers
     *  nous o canviats obtenen metadades i portada. */
    suspend fun escaneja() {
        // A second call while a scan is running returns at once and does nothing, so two scans
        // never rebuild the list at the same time. The finally block clears the flag even when a
        // step throws.
        if (escanejant) return
        escanejant = true
        try {
            val trobats = withContext(Dispatchers.Default) {
                (carpetes + Plataforma.carpetaBaixades())
                    .distinct()
                    .flatMap { Plataforma.llistaFitxers(it) }
                    .distinctBy { it.cami }
                    .mapNotNull { f -> Format.perNom(f.nom)?.let { f to it } }
            }
            // Reutilitza l'objecte si el fitxer no ha canviat (conserva
            // portada i metadades ja obtingudes).
            val anteriors = llibres.associateBy { it.cami }
            llibres = trobats.map { (f, fmt) ->
                anteriors[f.cami]?.takeIf { it.modificat == f.modificat }
                    ?: Llibre(f.cami, f.nom, fmt, f.mida, f.modificat, titolDeNom(f.nom), null)
            }
            // Portada i metadades dels fitxers nous o canviats.
            llibres = withContext(Dispatchers.Default) {
                // Metadata is read only for objects created in this scan. A reused object is the
                // same instance as in `anteriors`, so it is skipped even if its metadata came back
                // empty. A new object with no author and no cover is read once.
                llibres.map { l ->
                    if (l.autor == null && l.portada == null &&
                        anteriors[l.cami] !== l
                    ) {
                        Llegidors.metadades(l.cami, l.format)?.let { m ->
                            l.copy(titol = m.titol ?: l.titol, autor = m.autor,
                                serie = m.serie, portada = m.portada)
                        } ?: l
                    } else l
                }
            }
            // Assigna la identitat de contingut (petjada de la còpia):
            // la resol de la caché persistent si el fitxer no ha canviat
            // — sense llegir-lo del tot —; només calcula la petjada dels
            // que són nous o han canviat.
            val ids = withContext(Dispatchers.Default) {
                llibres.associate { l ->
                    val cache = identitats[l.cami]
                    // The cached fingerprint is trusted only when both size and modification time
                    // match the current file. Otherwise, or when the cached id is null, the
                    // fingerprint is computed again.
                    val id = if (cache != null &&
                        cache.mida == l.mida && cache.modificat == l.modificat
                    ) cache.id ?: Empremta.de(l.cami, l.mida)
                    else Empremta.de(l.cami, l.mida)
                    l.cami to id
                }
            }
            llibres = llibres.map { l -> ids[l.cami]?.let { l.copy(id = it) } ?: l }
            for (l in llibres) {
                // Every present book with an id refreshes its entry, so size and time stay current
                // for the next scan's cache check.
                l.id?.let { identitats[l.cami] = Identitat(it, l.mida, l.modificat) }
            }
            // This must run before `desaIdentitats`. After a migration the old path no longer has
            // data, so saving first would prune its identity before it could be matched.
            recuperaMoguts()
            desaIdentitats()
        } finally {
            escanejant = false
        }
    }

    /** Camins que tenen progrés, anotacions o pertanyen a alguna
     *  col·lecció (candidats a "recuperar" si els desplacen). */
    private fun caminsAmbDades(): Set<String> =
        progres.keys + anotacions.totes.map { it.cami } + colleccions.values.flatten()

    /** Si un llibre amb dades s'ha mogut, reanomenat o canviat de
     *  carpeta, migra progrés, anotacions, col·leccions i
     *  estadístiques automàticament a la nova ubicació. Només actua
     *  sobre vells confirmadament absents (no mou dades accidentalment
     *  si una carpeta desmuntable encara no s'ha tornat a escanejar).
     *  @return el nombre de recuperacions fetes. */
    fun recuperaMoguts(): Int {
        val presents = llibres.associateBy { it.cami }
        val perId = llibres.filter { it.id != null }.groupBy { it.id!! }
        val ambDades = caminsAmbDades()
        var n = 0
        for (vell in ambDades) {
            // A path still on disk is never treated as moved, even when it is outside the scanned
            // folders. This protects data on removable folders that have not been scanned again.
            if (vell in presents || Plataforma.existeix(vell)) continue
            val id = identitats[vell]?.id ?: continue
            // És el mateix contingut (empremta) en una ubicació nova i
            // encara sense dades pròpies?
            val nou = perId[id]?.firstOrNull { it.cami !in ambDades }?.cami ?: continue
            migra(vell, nou)
            n++
        }
        return n
    }

    /** Empremta de contingut guardada d'un llibre (o null). */
    fun empremtaDe(cami: String): String? = identitats[cami]?.id

    /** A quin camí és ara el llibre amb aquesta empremta (o null si
     *  encara no s'ha recuperat). */
    fun camiDeEmpremta(id: String): String? = llibres.firstOrNull { it.id == id }?.cami

    private fun llegeixIdentitats(): MutableMap<String, Identitat> {
        val mapa = mutableMapOf<String, Identitat>()
        Plataforma.llegeixDada("identitats.tsv")?.lines()?.forEach { l ->
            val p = l.split('\t')
            // Lines with fewer than four tab fields are ignored. Size or time that fail to parse
            // become 0, which then fails the cache check and forces a new fingerprint.
            if (p.size >= 4) mapa[p[0]] = Identitat(p[1], p[2].toLongOrNull() ?: 0, p[3].toLongOrNull() ?: 0)
        }
        return mapa
    }

    private fun desaIdentitats() {
        // Només es conserven les identitats de llibres presents o amb
        // dades: en canviar el contingut d'una carpeta desmuntable no
        // s'esborren identitats que tal vegada es recuperaran.
        val presents = llibres.map { it.cami }.toSet()
        val ambDades = caminsAmbDades()
        // Identities of paths that are neither present nor holding data are dropped before saving,
        // so the file does not grow with every deleted book.
        identitats.keys.retainAll { it in presents || it in ambDades }
        Plataforma.desaDada(
            "identitats.tsv",
            identitats.entries.joinToString("\n") { (c, i) -> "$c\t${i.id}\t${i.mida}\t${i.modificat}" },
        )
    }

    /** Afegeix un sol llibre concret i en retorna l'objecte (o null si
     *  el format no és suportat). */
    suspend fun afegeix(cami: String): Llibre? {
        // Both separators are handled, so "C:\\a\\b.epub" and "/a/b.epub" both give "b.epub".
        val nom = cami.substringAfterLast('/').substringAfterLast('\\')
        val fmt = Format.perNom(nom) ?: return null
        // Size and time are left at 0. Such a book is excluded from the same-file-and-size
        // duplicate check, and it does not match the file's real time on the next scan, so it gets
        // rebuilt then.
        val base = Llibre(cami, nom, fmt, 0, 0, titolDeNom(nom), null)
        val l = withContext(Dispatchers.Default) {
            Llegidors.metadades(cami, fmt)?.let { m ->
                base.copy(titol = m.titol ?: base.titol, autor = m.autor,
                    serie = m.serie, portada = m.portada)
            } ?: base
        }
        // The added book goes first and replaces any entry with the same path.
        llibres = listOf(l) + llibres.filter { it.cami != cami }
        return l
    }

    // ---- Col·leccions --------------------------------------------------

    fun afegeixAColleccio(nom: String, l: Llibre) =
        canviaColleccions { m -> m + (nom to (m[nom].orEmpty() + l.cami)) }

    fun treuDeColleccio(nom: String, l: Llibre) =
        canviaColleccions { m -> m + (nom to (m[nom].orEmpty() - l.cami)) }

    fun creaColleccio(nom: String) =
        canviaColleccions { m ->
            val net = nom.trim()
            // The name is trimmed, and a blank or existing name leaves the map unchanged.
            if (net.isEmpty() || net in m) m else m + (net to emptySet())
        }

    fun esborraColleccio(nom: String) = canviaColleccions { m -> m - nom }

    private fun canviaColleccions(f: (Map<String, Set<String>>) -> Map<String, Set<String>>) {
        colleccions = f(colleccions)
        // One line per name and path. An empty collection is written as its bare name, which
        // `llegeixColleccions` reads back as an empty set, so empty collections survive a restart.
        Plataforma.desaDada("colleccions.tsv", colleccions.entries.joinToString("\n") { (n, c) ->
            if (c.isEmpty()) n else c.joinToString("\n") { cam -> "$n\t$cam" }
        })
    }

    private fun llegeixColleccions(): Map<String, Set<String>> {
        val mapa = LinkedHashMap<String, MutableSet<String>>()
        Plataforma.llegeixDada("colleccions.tsv")?.lines()
            ?.filter { it.isNotBlank() }?.forEach { l ->
                val p = l.split('\t', limit = 2)
                val conjunt = mapa.getOrPut(p[0]) { LinkedHashSet() }
                if (p.size == 2) conjunt += p[1]
            }
        return mapa
    }

    // ---- Duplicats -----------------------------------------------------

    /** Grups de llibres que es repeteixen: mateix títol normalitzat o
     *  mateix nom de fitxer i mateixa mida (indicaria còpies). */
    fun duplicats(): List<List<Llibre>> {
        // Títol i autor en minúscules, només lletres i xifres.
        fun clau(l: Llibre): String =
            l.titol.lowercase().filter { it.isLetterOrDigit() } + "|" +
                (l.autor?.lowercase()?.filter { it.isLetterOrDigit() } ?: "")

        // For example "El_Llibre" with no author gives the key "elllibre|" after lowercasing and
        // dropping non-alphanumerics.
        val perTitol = llibres.groupBy(::clau).values.filter { it.size > 1 }
        val perFitxer = llibres.filter { it.mida > 0 }
            .groupBy { it.nomFitxer.lowercase() to it.mida }
            .values.filter { it.size > 1 }
        return (perTitol + perFitxer)
            .map { g -> g.sortedBy { it.cami } }
            .distinctBy { g -> g.map { it.cami }.toSet() }
    }

    // ---- Reanomenar, moure, esborrar -----------------------------------

    /** Reanomena el fitxer del llibre (conservant l'extensió).
     *  @return el camí nou, o null si no ha anat. */
    fun reanomena(l: Llibre, nouNom: String): String? {
        // A blank name is refused before the extension would make it ".epub".
        if (nouNom.isBlank()) return null
        val ext = l.nomFitxer.substringAfterLast('.', "")
        // The extension is appended only when missing, with case ignored: "nou" becomes
        // "nou.epub", while "Nou.EPUB" stays as given.
        val amb = if (ext.isNotEmpty() && !nouNom.endsWith(".$ext", ignoreCase = true)) "$nouNom.$ext" else nouNom
        val nou = Plataforma.reanomena(l.cami, amb) ?: return null
        canviaCami(l, nou)
        return nou
    }

    /** Mou el fitxer cap a una altra carpeta. @return el camí nou. */
    fun mou(l: Llibre, carpeta: String): String? {
        val nou = Plataforma.mou(l.cami, carpeta) ?: return null
        canviaCami(l, nou)
        return nou
    }

    /** Esborra el fitxer i el retira de la llista. */
    fun esborra(l: Llibre): Boolean {
        if (!Plataforma.esborra(l.cami)) return false
        llibres = llibres.filter { it.cami != l.cami }
        return true
    }

    /** Actualitza el camí i el nom del fitxer i hi trasllada progrés,
     *  anotacions, col·leccions i estadístiques. */
    private fun canviaCami(l: Llibre, nou: String) {
        val nom = nou.substringAfterLast('/').substringAfterLast('\\')
        llibres = llibres.map {
            if (it.cami == l.cami) it.copy(cami = nou, nomFitxer = nom) else it
        }
        // L'identitat de contingut segueix el fitxer al nou camí.
        identitats.remove(l.cami)?.let { identitats[nou] = it; desaIdentitats() }
        migra(l.cami, nou)
    }

    /** Desplaça totes les dades lligades al camí `vell` cap a `nou`
     *  (progrés, anotacions, col·leccions i estadístiques). */
    private fun migra(vell: String, nou: String) {
        progres.remove(vell)?.let {
            progres[nou] = it
            desaProgresTot()
        }
        anotacions.canviaCami(vell, nou)
        if (colleccions.values.any { vell in it }) {
            // The old path is replaced by the new one in every collection that holds it, so
            // membership stays the same.
            canviaColleccions { m -> m.mapValues { (_, c) -> if (vell in c) (c - vell) + nou else c } }
        }
        estadistiques.canviaCami(vell, nou)
    }

    /** Torna a llegir el progrés, les anotacions, el diccionari i les col·leccions des
     *  de les dades desades. No toca la llista de llibres (es refà amb
     *  `escaneja`). */
    fun recarrega() {
        // Clearing first makes entries removed from the file disappear as well.
        progres.clear()
        progres.putAll(llegeixProgres())
        anotacions.recarrega()
        diccionari.recarrega()
        colleccions = llegeixColleccions()
    }

    fun afegeixCarpeta(c: String) {
        // A folder already in the list is not added twice.
        if (c in carpetes) return
        carpetes = carpetes + c
        Plataforma.desaDada("carpetes.txt", carpetes.joinToString("\n"))
    }

    fun treuCarpeta(c: String) {
        carpetes = carpetes - c
        Plataforma.desaDada("carpetes.txt", carpetes.joinToString("\n"))
    }

    /** Desa el progrés d'un llibre; a partir del 99 % el marca com a acabat. */
    fun desaProgres(l: Llibre, posicio: Int, desplacament: Int, percent: Float) {
        // The stored percent is clamped to 0..1, but the finished check below uses the raw value.
        // So 1.2 is stored as 1.0 and still marks the book finished.
        progres[l.cami] = Progres(posicio, desplacament, percent.coerceIn(0f, 1f),
            Clock.System.now().toEpochMilliseconds())
        desaProgresTot()
        if (percent >= 0.99f) estadistiques.marcaAcabat(l)
    }

    private fun desaProgresTot() {
        Plataforma.desaDada("progres.tsv", progres.entries.joinToString("\n") { (k, p) ->
            "$k\t${p.posicio}\t${p.desplacament}\t${p.percent}\t${p.darreraLectura}"
        })
    }

    // ---- Persistència interna -----------------------------------------

    private fun llegeixCarpetes(): List<String> =
        Plataforma.llegeixDada("carpetes.txt")
            ?.lines()?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
            ?: Plataforma.carpetesPerDefecte()

    private fun llegeixProgres(): Map<String, Progres> =
        Plataforma.llegeixDada("progres.tsv")?.lines()?.mapNotNull { l ->
            val p = l.split('\t')
            // Lines with fewer than five fields are skipped. Unparseable numbers become 0.
            if (p.size < 5) return@mapNotNull null
            p[0] to Progres(p[1].toIntOrNull() ?: 0, p[2].toIntOrNull() ?: 0,
                p[3].toFloatOrNull() ?: 0f, p[4].toLongOrNull() ?: 0)
        }?.toMap() ?: emptyMap()

    companion object {
        /** Títol a partir del nom del fitxer: sense extensió i amb
         *  guions baixos com a espais. */
        fun titolDeNom(nom: String): String =
            nom.substringBeforeLast('.').replace('_', ' ').trim()
    }
}

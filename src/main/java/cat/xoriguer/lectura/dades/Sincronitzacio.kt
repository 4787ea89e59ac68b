package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma
import java.util.Locale

/**
 * Sincronització entre dispositius mitjançant una carpeta triada per l'usuari.
 * L'app hi desa una còpia de les dades compartides (posicions de lectura,
 * anotacions, col·leccions, identitats, diccionari i catàleg) en fitxers de
 * text senzill, i en sincronitzar combina les dades locals amb les remotes.
 */
object Sincronitzacio {
    private const val SUBCARPETA = "Lectura Xoriguer - dades"

    var carpeta: String?
        get() = Plataforma.llegeixDada("sincro.txt")?.trim()?.ifEmpty { null }
        set(v) = Plataforma.desaDada("sincro.txt", v ?: "")

    private fun remot(nom: String) = "$carpeta/$SUBCARPETA/$nom"

    private fun llegeixRemot(nom: String): String? = runCatching {
        if (Plataforma.existeix(remot(nom))) Plataforma.llegeix(remot(nom)).decodeToString() else null
    }.getOrNull()

    /** Combina dades locals i remotes i reparteix la còpia combinada. */
    fun sincronitza(bib: Biblioteca): String {
        val c = carpeta ?: return "No hi ha cap carpeta triada."
        Plataforma.creaCarpeta("$c/$SUBCARPETA")
        // When two books share a file name differing only in case, the last one wins.
        val perNom = bib.llibres.associateBy { it.nomFitxer.lowercase() }
        val remotes = llegeixRemot("identitats.tsv")
            ?.lines()?.mapNotNull { l -> l.split('\t').let { if (it.size >= 2) it[0] to it[1] else null } }
            ?.toMap().orEmpty()
        var nous = 0

        // Posicions de lectura: gana qui tingui el timestamp (col. 4) més gran.
        val progres = LinkedHashMap<String, List<String>>()
        fun afegeixProgres(contingut: String?, remap: Boolean) {
            contingut.orEmpty().lines().forEach { l ->
                val p = l.split('\t')
                if (p.size >= 5) {
                    // Remote paths are translated to local ones before keying, so the same book
                    // read on two devices merges into one entry.
                    val k = if (remap) sincronitzaLocal(bib, remotes, perNom, p[0]) else p[0]
                    val ara = progres[k]
                    // A remote row replaces a local one only if its column 4 is strictly greater;
                    // an unparsable or missing value counts as 0, so equal timestamps keep the
                    // local row.
                    if (ara == null || (p[4].toLongOrNull() ?: 0) > (ara[4].toLongOrNull() ?: 0)) {
                        // Only rows for keys not yet present count as new; a remote row that
                        // merely updates an existing position is not counted.
                        if (ara == null && remap) nous++
                        progres[k] = listOf(k) + p.drop(1)
                    }
                }
            }
        }
        afegeixProgres(Plataforma.llegeixDada("progres.tsv"), remap = false)
        afegeixProgres(llegeixRemot("progres.tsv"), remap = true)
        desaTot("progres.tsv", progres.values.joinToString("\n") { it.joinToString("\t") })

        // Anotacions: la unió de tots els dispositius.
        val anot = LinkedHashMap<String, Anotacio>()
        Plataforma.llegeixDada("anotacions.tsv")?.lines()?.mapNotNull(Anotacions::deLinia)?.forEach { anot[it.id] = it }
        llegeixRemot("anotacions.tsv")?.lines()?.mapNotNull(Anotacions::deLinia)?.forEach { a ->
            if (a.id !in anot) {
                anot[a.id] = a.copy(cami = sincronitzaLocal(bib, remotes, perNom, a.cami))
                nous++
            }
        }
        desaTot("anotacions.tsv", anot.values.joinToString("\n", transform = Anotacions::aLinia))

        // Col·leccions: unió de membres per nom de col·lecció.
        val coll = LinkedHashMap<String, MutableSet<String>>()
        fun afegeixColl(contingut: String?, remap: Boolean) =
            contingut.orEmpty().lines().filter { it.isNotBlank() }.forEach { l ->
                val p = l.split('\t', limit = 2)
                coll.getOrPut(p[0]) { linkedSetOf() }.also {
                    if (p.size == 2) it.add(if (remap) sincronitzaLocal(bib, remotes, perNom, p[1]) else p[1])
                }
            }
        afegeixColl(Plataforma.llegeixDada("colleccions.tsv"), remap = false)
        afegeixColl(llegeixRemot("colleccions.tsv"), remap = true)
        desaTot("colleccions.tsv", coll.entries.joinToString("\n") { (n, s) ->
            if (s.isEmpty()) n else s.joinToString("\n") { "$n\t$it" }
        })

        // Identitats: una còpia (camí->empremta) perquè els altres dispositius puguin traduir camins.
        val totes = remotes + bib.llibres.mapNotNull { it.id?.let { id -> it.cami to id } }
        Plataforma.escriu(remot("identitats.tsv"), totes.entries.joinToString("\n") { (c2, id) -> "$c2\t$id" }.encodeToByteArray())

        // Diccionari i catàleg: la unió de línies.
        for (f in listOf("diccionari.tsv", "cataleg.tsv")) {
            val linies = LinkedHashMap<String, String>()   // clau (segons col. afectada) -> línia sencera
            (Plataforma.llegeixDada(f).orEmpty().lines() + (llegeixRemot(f).orEmpty().lines()))
                .filter { it.isNotBlank() }.forEach { l ->
                val camps = l.split('\t').take(if (f == "diccionari.tsv") 3 else 2)
                // El diccionari conserva traduccions distintes de la mateixa paraula: la clau
                // és paraula original + lemma. Al catàleg, la clau són les dues primeres columnes.
                val clau = if (f == "diccionari.tsv") "${camps[0].lowercase()}|${camps.getOrElse(2) { "" }}"
                       else camps.joinToString()
                // The first line seen for a key is kept, and local lines are read before remote
                // ones, so on a clash the local version always wins.
                linies.putIfAbsent(clau, l)              // primera gana (criteri simple)
            }
            desaTot(f, linies.values.joinToString("\n"))
        }
        // Reloaded only after every file has been written, so the library sees the merged data.
        bib.recarrega()
        return if (nous == 0) "Tot està al dia." else "S'han afegit $nous elements d'altres dispositius."
    }

    private fun desaTot(nom: String, text: String) {
        Plataforma.desaDada(nom, text)
        Plataforma.escriu(remot(nom), text.encodeToByteArray())
    }

    /** Tradueix un camí de l'altre dispositiu a un de local, per empremta o per nom. */
    private fun sincronitzaLocal(bib: Biblioteca, remotes: Map<String, String>, perNom: Map<String, Llibre>, cami: String): String {
        // Lookup order is exact local path, then the fingerprint mapped to the remote path, then
        // the file name compared case-insensitively across both '/' and '\' separators; if none
        // match, the path is returned unchanged.
        if (bib.llibres.any { it.cami == cami }) return cami
        remotes[cami]?.let { bib.camiDeEmpremta(it) }?.let { return it }
        return perNom[cami.substringAfterLast('/').substringAfterLast('\\').lowercase()]?.cami ?: cami
    }
}

package cat.xoriguer.lectura.dades

/** Un bloc de text llegible i el seu tipus (per defecte, paràgraf). */
data class Bloc(
    val text: String,
    val tipus: TipusBloc = TipusBloc.PARAGRAF
)

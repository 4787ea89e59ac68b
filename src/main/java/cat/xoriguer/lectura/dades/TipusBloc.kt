package cat.xoriguer.lectura.dades

/** Tipus de bloc dins d'un capítol, la jerarquia de l'epígraf. */
enum class TipusBloc { PARAGRAF, TITOL, SUBTITOL }

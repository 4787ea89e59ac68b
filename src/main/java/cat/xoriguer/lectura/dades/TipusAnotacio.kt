package cat.xoriguer.lectura.dades

/** Tipus d'anotació del lector: una cita o un marcador. */
enum class TipusAnotacio { CITA, MARCADOR }

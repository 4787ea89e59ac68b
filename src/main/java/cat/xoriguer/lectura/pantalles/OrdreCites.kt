package cat.xoriguer.lectura.pantalles

// The order in which quotes are listed.
enum class OrdreCites(val nom: String) { RECENTS("Més recents"), LLIBRE("Per llibre"), COLOR("Per color") }

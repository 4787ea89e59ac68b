package cat.xoriguer.lectura

/** Versió visible de l'app. */
const val VERSIO_APP = "0.7.2"

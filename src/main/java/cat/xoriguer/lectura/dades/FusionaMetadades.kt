package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.formats.Llegidors

/**
 * Completa "base" amb les metadades que llegeix del fitxer: el títol només
 * si el fitxer en porta; autor, sèrie i portada es prenen sempre del fitxer.
 * Si no se'n pot llegir cap, es retorna "base" tal com és.
 */
internal fun fusionaMetadades(cami: String, format: Format, base: Llibre): Llibre =
    Llegidors.metadades(cami, format)?.let { extra ->
        base.copy(
            titol = extra.titol ?: base.titol,
            autor = extra.autor,
            serie = extra.serie,
            portada = extra.portada
        )
    } ?: base

/*
 * Builds the reading-statistics screen from the `estadistiques` object of a `Biblioteca` and the
 * list of its books. It shows these sections from top to bottom: today's minutes against a daily
 * goal, streak and total figures, a seven-day bar chart, finished books, and the ten books with
 * the most reading time. `Targeta` and `Xifra` are the shared card and tile containers, `durada`
 * turns seconds into text, and `titolDe` names books by path. The screen writes back only through
 * `canviaObjectiu` and `desmarcaAcabat`. A book opens through the `obre` callback, and only when
 * its path still matches a book in the library.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Calendari
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

/** Durada llegible a partir de segons: minuts, o hores i minuts. */
fun durada(segons: Long): String {
    // Integer division drops leftover seconds, so 59 s gives "0 min" and 3725 s gives m = 62.
    val m = segons / 60
    // From 60 minutes on, it splits into hours and the remaining minutes, so 62 becomes "1 h 2
    // min"; 45 stays "45 min".
    return if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min"
}

/**
 * El compte del temps lector: avui, la ratxa, el rellotge setmanal, el que s'ha acabat
 * i el temps invertit per llibre.
 */
@Composable
fun EstadistiquesPantalla(bib: Biblioteca, obre: (Llibre) -> Unit, enrere: () -> Unit) {
    val est = bib.estadistiques
    // This maps each path to its book, and a later book with the same `cami` replaces an earlier
    // one. The map decides which rows below are clickable and supplies titles for the top-ten
    // list.
    val perCami = bib.llibres.associateBy { it.cami }
    Column(
        Modifier.fillMaxSize().background(Xoriguer.fons),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Capcalera()
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = enrere) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tornar", tint = Xoriguer.crema)
            }
            Text(
                "Estadístiques",
                modifier = Modifier.weight(1f),
                color = Xoriguer.crema,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The order matters here: the scroll goes outside the padding, so the padding scrolls with
        // the content. The 720 dp cap keeps the cards from stretching on wide screens.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Targeta {
                val avui = est.minutsAvui()
                val objectiu = est.objectiuMinuts
                Text("Avui", color = Xoriguer.mut, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        "$avui",
                        color = Xoriguer.crema,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                    )
                    Text(" de $objectiu min", color = Xoriguer.mut, fontSize = 16.sp,
                        modifier = Modifier.padding(bottom = 8.dp))
                    Spacer(Modifier.weight(1f))
                    // The goal counts as met at exactly the goal as well, so 30 of 30 already
                    // shows the mark.
                    if (avui >= objectiu) {
                        Text("Objectiu complert ✓", color = Xoriguer.taronja,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 8.dp))
                    }
                }
                // The ratio is clamped so that going over the goal simply fills the bar, for
                // example 45 of 30 gives 1.5, which becomes 1.
                LinearProgressIndicator(
                    progress = { (avui.toFloat() / objectiu).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = Xoriguer.taronja,
                    trackColor = Xoriguer.ui3,
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(10.dp))
                Text("Objectiu diari: $objectiu min", color = Xoriguer.txt, fontSize = 14.sp)
                // Lliscant en passos de 5 min, de 5 a 240; el valor es desa en deixar-lo anar.
                val lliscant = remember { mutableFloatStateOf(objectiu.toFloat()) }
                // `remember` has no key, so without this effect the slider would keep its first
                // value after the goal is changed outside this screen. The effect resets it
                // whenever `objectiu` changes.
                LaunchedEffect(objectiu) { lliscant.floatValue = objectiu.toFloat() }
                // Each drag value is floored to a multiple of 5, so 17.8 becomes 15 and 240 stays
                // 240. Only the final value is passed to `canviaObjectiu`, when the thumb is
                // released, so dragging does not store every step.
                Slider(
                    value = lliscant.floatValue,
                    onValueChange = { lliscant.floatValue = ((it / 5).toInt() * 5).toFloat() },
                    valueRange = 5f..240f,
                    onValueChangeFinished = { est.canviaObjectiu(lliscant.floatValue.toInt()) },
                    colors = SliderDefaults.colors(
                        thumbColor = Xoriguer.taronja,
                        activeTrackColor = Xoriguer.taronja,
                        inactiveTrackColor = Xoriguer.ui3,
                    ),
                )
            }

            // Tres xifres d'un cop d'ull: ratxa, temps total, pàgines.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The singular label is used only for exactly one day; 0 and larger numbers take
                // the plural.
                val ratxa = est.ratxa()
                Xifra(Modifier.weight(1f), "$ratxa",
                    if (ratxa == 1) "dia seguit" else "dies seguits")
                Xifra(Modifier.weight(1f), durada(est.segonsTotals()), "en total")
                Xifra(Modifier.weight(1f), "${est.paginesTotals()}", "pàgines")
            }

            // Rellotge setmanal: set barres, en taronja les que arriben a l'objectiu;
            // el nom del dia d'avui també va en taronja.
            Targeta {
                Text("Últims 7 dies", color = Xoriguer.mut, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                val dies = est.ultims(7)
                // This is the scale for the bars: the longest day in minutes, but never less than
                // the goal. With a 30-minute goal and a best day of 20, the scale is 30, so no bar
                // looks full unless the goal was reached. `maxOf` expects at least one day in the
                // list.
                val maxMin = dies.maxOf { it.second.segons }.let { (it / 60f).coerceAtLeast(est.objectiuMinuts.toFloat()) }
                Row(
                    modifier = Modifier.fillMaxWidth().height(150.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    for ((dia, v) in dies) {
                        // Whole minutes only: 90 seconds shows as 1, and anything under 60 seconds
                        // shows no number.
                        val min = v.segons / 60
                        Column(Modifier.weight(1f).fillMaxHeight(),
                            verticalArrangement = Arrangement.Bottom,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // La xifra al damunt només quan hi ha algun minut.
                            Text(if (min > 0) "$min" else "", color = Xoriguer.txt, fontSize = 11.sp)
                            // The bar height is min/maxMin clamped to 0.02..1, then scaled by 0.8
                            // to leave room for the number and the day label. For example, 15 of
                            // 30 gives 0.5 × 0.8 = 0.4 of the column, and an empty day still draws
                            // a 1.6% stub. A day at or above the goal is drawn in full orange.
                            Box(
                                Modifier.fillMaxWidth()
                                    .fillMaxHeight((min / maxMin).coerceIn(0.02f, 1f) * 0.8f)
                                    .background(
                                        if (min >= est.objectiuMinuts) Xoriguer.taronja
                                        else Xoriguer.taronjaFosc.copy(alpha = 0.6f),
                                        RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                                    ),
                            )
                            // Today is found by comparing each day with `est.avui()`, so its name
                            // is highlighted even when it has no reading time.
                            Text(Calendari.diaSetmana(dia),
                                color = if (dia == est.avui()) Xoriguer.taronja else Xoriguer.mut,
                                fontSize = 12.sp)
                        }
                    }
                }
                // The weekly pages and the duration below are summed over the same seven entries
                // as the bars, so the caption always matches the chart.
                val pagSetmana = dies.sumOf { it.second.pagines }
                Spacer(Modifier.height(6.dp))
                Text("${durada(dies.sumOf { it.second.segons })} i $pagSetmana pàgines aquesta " +
                    "setmana · minuts per dia", color = Xoriguer.mut, fontSize = 12.sp)
            }

            // El que s'ha acabat: amb la data i, si el llibre encara és a la biblioteca, obre'l.
            Targeta {
                Text("Llibres acabats", color = Xoriguer.mut, fontSize = 13.sp)
                // The first number comes from `acabatsAquestAny()`, while the total is simply the
                // size of the `acabats` list.
                Text(
                    "${est.acabatsAquestAny()} aquest any · ${est.acabats.size} en total",
                    color = Xoriguer.crema, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // The hint appears only when the list is empty, and in that case the loop below
                // draws nothing.
                if (est.acabats.isEmpty())
                    Text("Quan arribis al final d'un llibre, sortirà aquí. També pots " +
                        "marcar-lo com a llegit des de la fitxa del llibre (mantén-lo premut " +
                        "a la biblioteca).", color = Xoriguer.mut, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp))
                // A row is clickable only while its path is still in `perCami`; rows for removed
                // books remain as plain text.
                for (a in est.acabats) {
                    Row(Modifier.fillMaxWidth()
                        .clickable(enabled = perCami.containsKey(a.cami)) { perCami[a.cami]?.let { obre(it) } }
                        .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(a.titol, color = Xoriguer.txt, fontFamily = FontFamily.Serif,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // `listOfNotNull` drops a null author, leaving only the long date
                            // without a leading separator.
                            Text(listOfNotNull(a.autor, Calendari.llarga(a.dia)).joinToString(" · "),
                                color = Xoriguer.mut, fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        // Treu el llibre de la llista d'acabats.
                        IconButton(onClick = { est.desmarcaAcabat(a.cami) }) {
                            // Pressing this removes the entry through `est.desmarcaAcabat` with
                            // the book's path, so it affects every book stored under that path.
                            Icon(Icons.Default.Close, "Treure", tint = Xoriguer.mut)
                        }
                    }
                }
            }

            // On s'ha passat més temps: els deu primers, de més a menys.
            if (est.perLlibre.isNotEmpty()) {
                // The card is left out entirely when no book has any recorded time.
                Targeta {
                    Text("On has passat més estona", color = Xoriguer.mut, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // Books are sorted by seconds from most to least and cut to ten.
                    // `sortedByDescending` is stable, so books with equal time keep their map
                    // order.
                    for ((cami, segons) in est.perLlibre.entries.sortedByDescending { it.value }.take(10)) {
                        Row(Modifier.fillMaxWidth()
                            .clickable(enabled = perCami.containsKey(cami)) { perCami[cami]?.let { obre(it) } }
                            .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // For a path with no book in the library, `titolDe` uses the file name
                            // without folders or extension, so "/llibres/Mar.epub" shows as "Mar".
                            Text(titolDe(perCami, cami), modifier = Modifier.weight(1f),
                                color = Xoriguer.txt, fontFamily = FontFamily.Serif,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Text(durada(segons), color = Xoriguer.taronja, fontSize = 13.sp)
                        }
                    }
                }
            }

            Text("El temps només compta mentre llegeixes: si deixes el llibre obert sense " +
                "tocar-lo durant 3 minuts, s'atura (llevat que l'estigui llegint la veu).",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = Xoriguer.mut, fontSize = 12.sp)
        }
    }
}

/**
 * This is the shared card: full width, a 10 dp rounded `ui` background and 14 dp of padding. The
 * content runs in a `ColumnScope`, so callers can stack items directly.
 */
@Composable
private fun Targeta(contingut: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(10.dp))
            .padding(14.dp),
        content = contingut,
    )
}

/**
 * The caller supplies the modifier, and each caller passes `weight(1f)` so the three tiles split
 * the row equally.
 */
@Composable
private fun Xifra(m: Modifier, valor: String, etiqueta: String) {
    Column(
        m.background(Xoriguer.ui, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One line at most, so a long duration such as "12 h 5 min" is cut rather than making this
        // tile taller than the others.
        Text(valor, color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(etiqueta, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1)
    }
}

/** Nom per als llibres que ja no són a la biblioteca: el nom del fitxer serveix. */
private fun titolDe(perCami: Map<String, Llibre>, cami: String): String =
    perCami[cami]?.titol ?: cami.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')

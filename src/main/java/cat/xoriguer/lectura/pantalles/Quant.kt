/*
 * Shows the new-version banner and its release-notes dialog, plus the About dialog, where the user
 * can start an update check. The About dialog launches comprovaActualitzacio in a coroutine and
 * hands it its own state holders and the trobada callback. The caller supplies the banner's
 * version and the amaga callback that hides it. Each download action passes the version's baixada
 * link to Plataforma.obreWeb. Choosing "Més tard" also records the version in
 * Actualitzacions.ignorada.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.VERSIO_APP
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.logo
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

// =================================================================
// AVÍS QUE HI HA VERSIÓ NOVA
// =================================================================

// El rètol de la versió nova. En tocar-lo, obre el diàleg de novetats;
// els botons baixen la versió o l'amaguen (Més tard, que la marca com a
// ignorada).
@Composable
fun AvisVersioNova(v: VersioNova, amaga: () -> Unit) {
    // Whether the notes dialog is open. remember keeps it across recompositions, but it starts
    // false again whenever the banner leaves and re-enters composition.
    var novetats by remember { mutableStateOf(false) }
    // Modifier order matters here: the first padding is an outer margin outside the rounded
    // background and click area, and the last padding insets the content inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Xoriguer.ui, RoundedCornerShape(10.dp))
            .clickable { novetats = true }
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.NewReleases, contentDescription = null, tint = Xoriguer.taronja)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the two texts only the width left over, so the two buttons at the end
        // keep their full size however long the version text is.
        Column(Modifier.weight(1f)) {
            Text("Hi ha una versió nova: ${v.versio}",
                color = Xoriguer.crema, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
            Text("Tens la $VERSIO_APP. Toca per veure què hi ha de nou.",
                color = Xoriguer.mut, fontSize = 12.sp)
        }
        // Opens the download directly without the notes dialog; the button handles its own tap, so
        // the row's clickable does not also open the dialog.
        TextButton(onClick = { Plataforma.obreWeb(v.baixada) }) { Text("Baixa-la") }
        // The version is stored as ignored before amaga runs. The banner does not hide itself; it
        // disappears only if the caller removes it in amaga.
        TextButton(onClick = { Actualitzacions.ignorada = v.versio; amaga() }) { Text("Més tard") }
    }
    // The dialog is drawn outside the Row, and any close path sets the flag back to false.
    if (novetats) DialegNovetats(v) { novetats = false }
}

// El diàleg de novetats: les notes de la versió i com instal·lar-la
// a l'Android i al Windows.
@Composable
private fun DialegNovetats(v: VersioNova, tanca: () -> Unit) {
    // Tapping outside the dialog or pressing back also goes through tanca, just like the buttons
    // that close it.
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = {
            TextButton(onClick = { Plataforma.obreWeb(v.baixada); tanca() }) {
                Text("Baixa-la")
            }
        },
        dismissButton = {
            TextButton(onClick = { Plataforma.obreWeb(v.pagina) }) { Text("A la web") }
        },
        title = { Text("Novetats de la versió ${v.versio}") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // ifBlank also catches notes that contain only whitespace, not just empty ones.
                Text(
                    v.notes.ifBlank { "No hi ha notes per a aquesta versió." },
                    color = Xoriguer.txt, fontSize = 14.sp, lineHeight = 20.sp,
                )
                // Compared as an exact string; for any platform name other than these two, only
                // the notes are shown, with no install hint.
                if (Plataforma.nom == "Android") {
                    Text(
                        "\nEn obrir l'APK, el telèfon et demanarà permís per instal·lar-lo. " +
                            "S'instal·la a sobre de la versió que tens, sense perdre res.",
                        color = Xoriguer.mut, fontSize = 12.sp,
                    )
                }
                if (Plataforma.nom == "Windows") {
                    Text(
                        "\nDescomprimeix el ZIP a la mateixa carpeta d'abans (o en una de nova) " +
                            "i obre «Lectura Xoriguer.exe». Les teves dades es mantenen.",
                        color = Xoriguer.mut, fontSize = 12.sp,
                    )
                }
            }
        },
        containerColor = Xoriguer.ui,
    )
}

// =================================================================
// DIÀLEG QUANT A...
// =================================================================

@Composable
fun DialegQuantA(tanca: () -> Unit, trobada: (VersioNova) -> Unit) {
    // This scope is tied to the dialog's composition, so closing the dialog cancels an update
    // check that is still running.
    val scope = rememberCoroutineScope()
    // The MutableState objects are kept as well as the delegated vars, because the suspending
    // check receives the objects themselves and writes its results into them. A null status hides
    // the status line.
    val estatComprova = remember { mutableStateOf<String?>(null) }
    var estat by estatComprova
    val novaEstat = remember { mutableStateOf<VersioNova?>(null) }
    var nova by novaEstat

    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = {
            TextButton(onClick = tanca) { Text("Tanca") }
        },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The logo is decorative, so it has no content description.
                Image(painterResource(Res.drawable.logo), contentDescription = null,
                    Modifier.size(150.dp))
                Text("Versió $VERSIO_APP", color = Xoriguer.crema,
                    fontWeight = FontWeight.Bold)
                Text("Lector de llibres gratuït i de codi obert (GPL-3.0).",
                    color = Xoriguer.mut, fontSize = 13.sp, textAlign = TextAlign.Center)

                // The status text changes at once, before the coroutine starts. Nothing stops
                // repeated taps, so each tap launches another check.
                OutlinedButton(onClick = {
                    estat = "Comprovant…"
                    scope.launch { comprovaActualitzacio(novaEstat, trobada, estatComprova) }
                }) { Text("Comprova si hi ha versió nova") }
                estat?.let {
                    Text(it, color = Xoriguer.taronja, fontSize = 13.sp)
                }
                // The download button appears only once a new version has been stored in
                // novaEstat.
                nova?.let { v ->
                    Button(
                        onClick = { Plataforma.obreWeb(v.baixada) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Xoriguer.taronja,
                            contentColor = Xoriguer.fons,
                        ),
                    ) { Text("Baixa la ${v.versio}", fontWeight = FontWeight.Bold) }
                }

                // Two buttons that open the project page and the author's page in the browser.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = {
                        Plataforma.obreWeb("https://github.com/autor-exemple/lector")
                    }) { Text("Projecte a GitHub") }
                    TextButton(onClick = {
                        Plataforma.obreWeb("https://autor.example/")
                    }) { Text("Pàgina de l'autor") }
                }
            }
        },
        containerColor = Xoriguer.ui,
    )
}

/*
 * Shows the user's pinned records so they can be taken to a specialist. Pins come from a database
 * flow and are resolved on the IO dispatcher against the apnea, triage and event tables into
 * PinDetail rows. Each row is drawn by PinCard, with its waveform, its clip player and a note the
 * user can edit. Note edits and unpinning write straight to the pinned DAO, and the list refreshes
 * when the flow emits again. Export asks the user where to save a zip file, then streams the
 * dossier into it.
 */
package cytenex.app.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytenex.app.data.DossierExporter
import cytenex.app.db.CytenexDb
import cytenex.core.SoundTaxonomy

/**
 * Only PinCard uses this formatter, for each card's day/month/year and 24-hour timestamp in the
 * device locale.
 */
private val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

@Composable
fun SpecialistScreen(db: CytenexDb, taxonomy: SoundTaxonomy) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list stays empty until the flow's first emission, so the empty-state message can show
    // briefly on open.
    val pins by db.pinned().all().collectAsState(initial = emptyList())

    // Resolve cada marcação para o registro original.
    val items by produceState(emptyList<PinDetail>(), pins) {
        // The lookup reruns whenever pins changes and cancels the previous run. mapNotNull drops
        // any pin whose target row is gone or whose alvoTipo is not one of the three handled
        // types.
        value = withContext(Dispatchers.IO) {
            pins.mapNotNull { pin ->
                when (pin.alvoTipo) {
                    "APNEA" -> db.apnea().byId(pin.alvoId)?.let {
                        // Integer division truncates, so 4500 ms shows as "4 s". Apnea rows have
                        // no clip and an empty envelope, so their card shows neither.
                        PinDetail(pin, it.tsInicio, "Pausa respiratória",
                            "Pausa de ${it.duracaoMs / 1000} s" +
                                if (it.terminadoComOfego) ", terminada com ofego" else "",
                            null, floatArrayOf())
                    }
                    "TRIAGE" -> db.triage().byId(pin.alvoId)?.let {
                        PinDetail(pin, it.ts, "Não identificado", "Som não identificado",
                            it.clipPath, it.envelope)
                    }
                    "EVENT" -> db.events().byId(pin.alvoId)?.let { ev ->
                        PinDetail(pin, ev.tsInicio, taxonomy.type(ev.tipoId).label,
                            ev.descricao, ev.clipPath, ev.envelope)
                    }
                    else -> null
                }
            }
        }
    }

    // The total is recomputed only when the resolved list changes. Pins without a clip add 0, and
    // File.length() also gives 0 for a missing file. Dividing by 1024² turns 3,145,728 bytes into
    // 3.0 MB.
    val tamanhoMb = remember(items) {
        items.sumOf { File(it.clipPath ?: return@sumOf 0L).length() }
    } / (1024.0 * 1024.0)

    val saveZip = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        if (uri != null) {
            // The stream is written off the main thread, and use closes it even if export throws.
            // A null stream writes nothing. The exporter receives the database itself, not the
            // resolved items list.
            scope.launch(Dispatchers.IO) {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    DossierExporter.export(db, taxonomy, out, "${Build.MANUFACTURER} ${Build.MODEL}")
                }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Para o especialista", style = MaterialTheme.typography.headlineSmall)
        // %.1f follows the default locale, so the decimal separator depends on the device.
        Text("${items.size} trecho(s) · %.1f MB · imunes ao expurgo".format(tamanhoMb))
        Text(
            "AVISO: Isto não é um diagnóstico. Um microfone de celular não mede oxigenação " +
                "no sangue, que é o que define apneia clinicamente. Estes registros servem para " +
                "uma conversa com um profissional de saúde e para decidir se vale fazer uma " +
                "polissonografia.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        if (items.isEmpty()) {
            Text("Nada marcado ainda. Marque eventos, pausas ou sons não identificados.")
        } else {
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by pin id keeps each card's editing flag and draft note attached to the
                // same pin when the list changes.
                items(items, key = { it.pin.id }) { d ->
                    PinCard(
                        d, taxonomy,
                        onNote = { nota -> scope.launch(Dispatchers.IO) { db.pinned().setNote(d.pin.id, nota) } },
                        onUnpin = { scope.launch(Dispatchers.IO) { db.pinned().unpin(d.pin.alvoTipo, d.pin.alvoId) } },
                    )
                    HorizontalDivider()
                }
            }
            // The suggested name carries the current date as yyyyMMdd; the system picker may still
            // let the user rename it.
            Button(onClick = {
                val stamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                saveZip.launch("dossie_cytenex_$stamp.zip")
            }) { Text("Exportar dossiê (${items.size} trechos)") }
        }
    }
}

@Composable
private fun PinCard(d: PinDetail, taxonomy: SoundTaxonomy, onNote: (String) -> Unit, onUnpin: () -> Unit) {
    var editando by remember { mutableStateOf(false) }
    // The draft is set once from the stored note. Because remember has no key, later database
    // changes do not reset it while the card stays composed.
    var nota by remember { mutableStateOf(d.pin.nota) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${fmt.format(Date(d.ts))} — ${d.tipo}", style = MaterialTheme.typography.titleMedium)
        Text(d.descricao)
        if (d.envelope.isNotEmpty()) {
            WaveformBars(d.envelope, envelopeDescription(d.envelope))
        }
        d.clipPath?.let { ClipPlayer(clipUrl = it, label = "trecho marcado") }
        if (editando) {
            OutlinedTextField(value = nota, onValueChange = { nota = it },
                label = { Text("Anotação") })
            // The editor closes before the write finishes. The note shown below comes from d.pin,
            // so it updates only after the write comes back through the flow.
            Button(onClick = { editando = false; onNote(nota) }) { Text("Salvar anotação") }
        } else {
            if (d.pin.nota.isNotBlank()) {
                Text("Anotação: ${d.pin.nota}")
            }
            OutlinedButton(onClick = { editando = true }) {
                Text("Editar anotação")
            }
        }
        // Unpinning matches on target type and id rather than on the pin's own id.
        OutlinedButton(onClick = onUnpin) { Text("Remover das marcações") }
    }
}

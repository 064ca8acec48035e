/*
 * Draws a Compose screen for one recorded night: a title with start and end times, a warning when
 * the recording has gaps, a breathing-pause rate, a canvas timeline, a scrollable event list, and
 * close and export actions. NightScreen holds only the flag for the confirmation dialog. All data
 * comes in as parameters, and user actions leave through the callbacks, so the caller does any
 * storage work. NightTimeline places every mark by its offset from the night's start. EventItem
 * formats one row and hands the event id back to the caller. A night with no end time is measured
 * up to the current clock time.
 */
package cytenex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import cytenex.app.db.ApneaEventEntity
import cytenex.app.db.EventEntity
import cytenex.app.db.GapEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.WindowStatEntity

/**
 * This is one formatter shared by every composable here, fixed to the default locale at load time.
 * SimpleDateFormat is not thread-safe, so it is only used during composition.
 */
private val hourFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
fun NightScreen(
    night: NightEntity,
    stats: List<WindowStatEntity>,
    events: List<EventEntity>,
    apneas: List<ApneaEventEntity>,
    gaps: List<GapEntity>,
    clipCount: Int,
    clipBytes: Long,
    pinnedCount: Int,
    onOpenEvent: (Long) -> Unit,
    onCloseNight: () -> Unit,
    onExportCsv: () -> Unit,
) {
    // remember keeps this flag across recompositions. Dismissing the dialog, or pressing either of
    // its buttons, sets it back to false.
    var confirmClose by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Copying the end time to a local lets the null checks below smart-cast it to Long.
        val end = night.fim
        Text(
            buildString {
                append("Noite de ${hourFmt.format(Date(night.inicio))}")
                append(if (end != null) " às ${hourFmt.format(Date(end))}" else " (em andamento)")
                if (night.revisadaEm != null) append(" · revisada")
            },
            style = MaterialTheme.typography.titleLarge,
        )
        if (gaps.isNotEmpty()) {
            Text("⚠ ${gaps.size} buraco(s) na gravação — a noite não foi contínua",
                color = MaterialTheme.colorScheme.error)
        }
        // Breathing-pause summary with an hourly rate, shown only once the night lasts over half an hour.
        val hours = ((end ?: System.currentTimeMillis()) - night.inicio) / 3_600_000f
        // For example, 6 pauses over 2 hours gives "6 (3.0 por hora)". While the night is still
        // open, hours grows with the clock, so the rate is recomputed on each recomposition.
        if (apneas.isNotEmpty() && hours > 0.5f) {
            val rate = apneas.size / hours
            val struggled = apneas.count { it.terminadoComOfego }
            Text(
                "Pausas respiratórias: ${apneas.size} " +
                    "(%.1f por hora), $struggled com ofego".format(rate),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            "Isto não é um diagnóstico. Um microfone não mede oxigenação no " +
                "sangue. Este número serve para decidir se vale procurar um " +
                "médico e fazer uma polissonografia.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )

        NightTimeline(night, stats, events, apneas)

        Text("Eventos (${events.size})", style = MaterialTheme.typography.titleMedium)
        // weight(1f) gives the list whatever height is left over, so the button row below stays on
        // screen however many events there are.
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(events.size) { i -> EventItem(events[i], onOpenEvent) }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The close button only appears for a night that has ended and has not been reviewed.
            // Open nights can only be exported.
            if (end != null && night.revisadaEm == null) {
                Button(onClick = { confirmClose = true }, Modifier.weight(1f)) {
                    Text("Fechar noite e limpar clipes")
                }
            }
            OutlinedButton(onClick = onExportCsv) { Text("Exportar CSV") }
        }

        if (confirmClose) {
            // The text converts bytes to MiB, so 52,428,800 bytes shows as 50.0 MB. Confirming
            // clears the flag before onCloseNight runs.
            AlertDialog(
                onDismissRequest = { confirmClose = false },
                title = { Text("Fechar esta noite?") },
                text = {
                    val mb = clipBytes / (1024.0 * 1024.0)
                    Text("Apagar $clipCount clipes (%.1f MB); preservar $pinnedCount marcado(s) para o especialista. As estatísticas e o gráfico da noite permanecem.".format(mb))
                },
                confirmButton = {
                    Button(onClick = { confirmClose = false; onCloseNight() }) { Text("Fechar") }
                },
                dismissButton = {
                    OutlinedButton(onClick = { confirmClose = false }) { Text("Cancelar") }
                },
            )
        }
    }
}

@Composable
private fun NightTimeline(
    entity: NightEntity,
    stats: List<WindowStatEntity>,
    events: List<EventEntity>,
    apneas: List<ApneaEventEntity>,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val eventColor = MaterialTheme.colorScheme.tertiary
    val apneaColor = MaterialTheme.colorScheme.error
    val start = entity.inicio
    val end = entity.fim ?: System.currentTimeMillis()
    // At least 1 ms, so a night whose end equals its start does not divide by zero. Timestamps stay
    // Long until the offset from the start is taken: a Float of an epoch time is off by minutes.
    val span = (end - start).coerceAtLeast(1L).toFloat()
    // This maps a timestamp to a pixel. With an 8-hour span on a 400 px canvas, a mark 2 hours in
    // lands at 100 px. Times outside the night fall outside 0..w and are clipped.
    fun x(ts: Long, w: Float) = ((ts - start) / span) * w
    // The canvas itself is not readable by accessibility services, so this count-only summary
    // becomes its content description.
    val summary = "Linha do tempo: ${stats.size} medições, ${events.size} eventos, " +
        "${apneas.size} pausas respiratórias. A lista de eventos abaixo tem o mesmo conteúdo."
    Canvas(
        Modifier.fillMaxWidth().height(120.dp).semantics { contentDescription = summary }
    ) {
        // Breathing-pause bands sit behind the dB line; each is at least 2 px wide.
        apneas.forEach { a ->
            val x0 = x(a.tsInicio, size.width)
            // Each band's right edge is its start plus duracaoMs, converted through the same
            // mapping.
            val x1 = x(a.tsInicio + a.duracaoMs, size.width)
            drawRect(apneaColor.copy(alpha = 0.35f),
                topLeft = Offset(x0, 0f), size = Size((x1 - x0).coerceAtLeast(2f), size.height))
        }
        // dB line: 30 dB floor at the bottom, 90 dB ceiling at the top.
        var prev: Offset? = null
        stats.forEach { ws ->
            val px = x(ws.ts, size.width)
            // For example, 60 dB gives (60-30)/60 = 0.5, which sits at mid-height. Anything below
            // 30 dB is clamped to the bottom, and anything above 90 dB to the top.
            val py = size.height * (1f - ((ws.db - 30f) / 60f).coerceIn(0f, 1f))
            // The first point draws nothing. Each later point is joined to the previous one in
            // list order, so the line follows time only if stats are sorted by ts.
            prev?.let { drawLine(lineColor, it, Offset(px, py), strokeWidth = 2f) }
            prev = Offset(px, py)
        }
        // Each event is a 6 px tick covering the bottom tenth of the canvas, drawn over the bands
        // and the line.
        events.forEach { e ->
            drawLine(eventColor, Offset(x(e.tsInicio, size.width), size.height * 0.9f),
                Offset(x(e.tsInicio, size.width), size.height), strokeWidth = 6f)
        }
    }
    // The legend's colors come from the same theme values as the drawing, so the two stay matched.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("— dB", color = lineColor, style = MaterialTheme.typography.labelSmall)
        Text("| evento", color = eventColor, style = MaterialTheme.typography.labelSmall)
        Text("█ pausa respiratória", color = apneaColor, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun EventItem(e: EventEntity, onOpen: (Long) -> Unit) {
    val hh = hourFmt.format(Date(e.tsInicio))
    // A pinned event always shows its raw severidade. For any other event, every value except
    // "evidente" is shown as "discreto".
    val sev = when {
        e.pinned -> "fixado · ${e.severidade}"
        e.severidade == "evidente" -> "evidente"
        else -> "discreto"
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The peak is rounded to whole decibels, so 71.6 shows as "72 dB".
        Text("$hh — ${"%.0f".format(e.picoDb)} dB · $sev",
            Modifier.weight(1f))
        OutlinedButton(onClick = { onOpen(e.id) }) { Text("Abrir") }
    }
}

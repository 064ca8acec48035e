/*
 * Shared Compose pieces: a full-width row wrapper, a play/stop button for an audio file at a local
 * path, a bar waveform drawn from an envelope array, and a spoken summary of that envelope.
 * WaveformBars takes its accessibility text as a parameter, which envelopeDescription can build
 * from the same array. Both read two envelope cells as one second.
 */
package cytenex.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun LabeledRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) { content() }
}

/**
 * Botão "Ouvir/Parar" para um arquivo de áudio local; mostra um aviso quando o arquivo não existe.
 */
@Composable
fun ClipPlayer(
    clipUrl: String?,
    label: String,
) {
    var playing by remember { mutableStateOf(false) }
    val player = remember { MediaPlayer() }
    // Keyed on Unit, so the player is released only when ClipPlayer leaves composition.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // The file check comes after remember and DisposableEffect, so the player is still created and
    // later released even when the file is missing.
    if (clipUrl == null || !File(clipUrl).exists()) {
        Text("Áudio já expirado ou apagado")
        return
    }

    Button(onClick = {
        if (playing) {
            // Reset after stop returns the player to idle, so the next press can call
            // setDataSource again.
            player.stop(); player.reset(); playing = false
        } else {
            player.reset()
            player.setDataSource(clipUrl)
            // prepare runs synchronously on the click.
            player.prepare()
            // Resets the label when playback ends by itself.
            player.setOnCompletionListener { playing = false }
            player.start()
            playing = true
        }
    }) { Text(if (playing) "Parar $label" else "Ouvir $label") }
}

/**
 * Forma de onda simples: uma barra por célula do envelope, alturas em [0,1].
 */
@Composable
fun WaveformBars(envelope: FloatArray, description: String) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier = Modifier.fillMaxWidth().height(64.dp).semantics { contentDescription = description }) {
        // An empty envelope draws nothing, which also avoids dividing by zero below.
        if (envelope.isEmpty()) return@Canvas
        // For example, a 300px width and 10 cells give 30px per cell. The bars are centred at
        // 15px, 45px and so on, with an 18px stroke.
        val barWidth = size.width / envelope.size
        envelope.forEachIndexed { index, amp ->
            val barHeight = amp.coerceIn(0f, 1f) * size.height
            drawLine(
                color = color,
                start = Offset(index * barWidth + barWidth / 2, size.height / 2 - barHeight / 2),
                end = Offset(index * barWidth + barWidth / 2, size.height / 2 + barHeight / 2),
                strokeWidth = barWidth * 0.6f,
            )
        }
    }
}

fun envelopeDescription(envelope: FloatArray): String {
    if (envelope.isEmpty()) return "Forma de onda indisponível"
    // On ties, maxByOrNull keeps the first index with the highest value.
    val peakIndex = envelope.indices.maxByOrNull { envelope[it] } ?: 0
    // Integer division: 5 cells give 2 seconds, and a peak at index 3 is reported at 1 second.
    val totalSeconds = envelope.size / 2
    return "Forma de onda de $totalSeconds segundos, pico aos ${peakIndex / 2} segundos"
}

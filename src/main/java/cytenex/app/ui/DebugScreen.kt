/*
 * Renders a live debug view of a recording session from a LiveState snapshot, and hands starting
 * and stopping to the caller's callbacks. The screen holds no state of its own: each recomposition
 * reads the state it is given. The running flag decides both whether the metrics are shown and
 * which button appears.
 */
package cytenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import cytenex.app.engine.LiveState
import cytenex.app.engine.SessionEngine

@Composable
fun DebugScreen(
    state: LiveState,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Depuração ao vivo", style = MaterialTheme.typography.headlineSmall)
        // Marked as a polite live region so accessibility services announce the switch between
        // recording and stopped without interrupting current speech.
        Text(
            if (state.running) "gravando" else "parado",
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.titleMedium,
        )

        if (state.running) {
            Text("Nível: ${state.rmsDb.roundToInt()} dB  ·  piso: ${state.floorDb.roundToInt()} dB")
            Text("Janela: ${state.windowFrames}/${SessionEngine.FRAMES_PER_WINDOW} frames")
            // A null lastAction shows a dash, and lastTopType is appended in parentheses only when
            // non-null, so both null gives "Última janela: —".
            Text("Última janela: ${state.lastAction ?: "—"}${state.lastTopType?.let { " ($it)" } ?: ""}")
            Text("Salvas ${state.windowsSaved} · triagem ${state.windowsTriaged} · descartadas ${state.windowsDiscarded}")
            Text("Top 5 agora:", style = MaterialTheme.typography.titleSmall)
            // Rows follow the order of state.top, and the list length is not limited here.
            for ((label, p) in state.top) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label)
                    // String.format without a locale uses the device default, so 0.456 prints as
                    // "0.46" or "0,46".
                    Text(String.format("%.2f", p))
                }
            }
        }

        if (state.running) Button(onClick = onStop) { Text("Parar gravação") }
        else Button(onClick = onStart) { Text("Iniciar gravação") }
    }
}

/*
 * Shows one stored event in detail, with its description, envelope bars, a playable clip, a way to
 * correct the classification and a way to pin the event for the specialist. Three remembered flags
 * only switch which controls appear. Whether the event is pinned, and its saved note, come from
 * the caller through isPinned and pinNote, so choices go out through the callbacks and appear only
 * once the caller recomposes with new values.
 */
package cytenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cytenex.app.db.EventEntity
import cytenex.core.SoundType

/**
 * Detalhe de um evento: descrição por extenso, contorno narrado, trecho
 * reproduzível, correção da classificação e marcação para o especialista.
 *
 * @param types tipos possíveis para a correção manual.
 * @param onReclassify recebe o tipo escolhido pelo parceiro.
 * @param onPin recebe a anotação (pode ser vazia).
 */
@Composable
fun EventScreen(
    event: EventEntity,
    types: List<SoundType>,
    isPinned: Boolean,
    pinNote: String,
    onReclassify: (SoundType) -> Unit,
    onPin: (String) -> Unit,
    onUnpin: () -> Unit,
) {
    // False shows a single button; true swaps it for one button per type.
    var showReclassify by remember { mutableStateOf(false) }
    // Seeded from pinNote only on first composition, since remember has no key, so a later pinNote
    // change does not reach the text field.
    var pinNoteText by remember { mutableStateOf(pinNote) }
    var showPinField by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Evento", style = MaterialTheme.typography.headlineSmall)

        Text(event.descricao)

        // The narrated outline text comes from the same envelope that draws the bars.
        WaveformBars(
            envelope = event.envelope,
            description = envelopeDescription(event.envelope),
        )
        ClipPlayer(clipUrl = event.clipPath, label = "clipe do evento")

        // Correção manual do parceiro.
        if (showReclassify) {
            Text("Corrigir para:", style = MaterialTheme.typography.titleSmall)
            // Each choice closes the list before reporting the type, so the screen returns to the
            // single button.
            types.forEach { type ->
                OutlinedButton(
                    onClick = {
                        showReclassify = false
                        onReclassify(type)
                    },
                ) { Text("É ${type.label}") }
            }
        } else {
            OutlinedButton(onClick = { showReclassify = true }) {
                Text("A classificação está errada")
            }
        }

        // Marcação para o especialista.
        if (isPinned) {
            // The polite live region lets screen readers announce this line when it appears after
            // pinning.
            Text(
                "★ Marcado para o especialista — imune ao expurgo",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // Shows the caller's saved pinNote rather than the local draft, and is hidden when
            // that note is blank.
            if (pinNote.isNotBlank()) Text("Anotação: $pinNote")
            // Only calls out; the section changes once the caller passes isPinned as false.
            OutlinedButton(onClick = onUnpin) { Text("Desmarcar") }
        } else if (showPinField) {
            OutlinedTextField(
                value = pinNoteText,
                onValueChange = { pinNoteText = it },
                label = { Text("Anotação para o especialista (opcional)") },
                supportingText = {
                    Text("Nunca volta ao app do outro parceiro nem é enviado sem ação explícita.")
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sends the draft as it is, even when empty.
                Button(onClick = {
                    showPinField = false
                    onPin(pinNoteText)
                }) { Text("Marcar") }
                // Cancel only hides the field, so the typed draft is still there when the field is
                // reopened.
                OutlinedButton(onClick = { showPinField = false }) { Text("Cancelar") }
            }
        } else {
            Button(onClick = { showPinField = true }) {
                Text("Marcar para o especialista")
            }
        }
    }
}

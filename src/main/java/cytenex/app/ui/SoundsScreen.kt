/*
 * Renders a settings screen that lists sound types with two switches each, a restore-defaults
 * button, up to ten learned rules with undo buttons, and a calibration-mode switch. The composable
 * keeps no state of its own. Every value arrives as a parameter and every change leaves through a
 * callback, so the switches only move once the caller passes back updated states, labels or debug.
 * Each type's two switches map onto one TypeState, so at most one of them is on at a time.
 */
package cytenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cytenex.app.db.UserLabelEntity
import cytenex.core.SoundType
import cytenex.core.TypeState

@Composable
fun SoundsScreen(
    types: List<SoundType>,
    states: Map<String, TypeState>,
    debug: Boolean,
    /**
     * Sons aprendidos. Cada entrada traz [UserLabelEntity.id] para o
     * botão "desfazer".
     */
    labels: List<UserLabelEntity>,
    onSetState: (String, TypeState) -> Unit,
    onRestoreDefaults: () -> Unit,
    onToggleDebug: (Boolean) -> Unit,
    onDeleteLabel: (Long) -> Unit,
) {
    // Rebuilt on each recomposition and used only to turn a learned rule's tipoId into a readable
    // label. If the id is not among types, the raw tipoId is shown instead.
    val typeById = types.associateBy { it.id }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Sons", style = MaterialTheme.typography.headlineSmall)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("monitorar", style = MaterialTheme.typography.labelMedium)
            Text("descartar", style = MaterialTheme.typography.labelMedium)
        }
        // Weight gives the list whatever height is left, so the button, learned rules and
        // calibration row below stay on screen while the list scrolls inside that space.
        LazyColumn(Modifier.weight(1f)) {
            items(types) { type ->
                val state = states[type.id] ?: TypeState.MONITOR
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(type.label, style = MaterialTheme.typography.bodyLarge)
                        // Mostra o id apenas para tipos que não são fineGrained.
                        if (!type.fineGrained) {
                            Text(
                                type.id,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // On sends MONITOR and off sends NEUTRAL. For example, from DISCARD this
                    // switch shows off, and turning it on sends MONITOR, which also turns the
                    // discard switch off.
                    Switch(
                        checked = state == TypeState.MONITOR,
                        onCheckedChange = { enabled ->
                            onSetState(
                                type.id,
                                if (enabled) TypeState.MONITOR else TypeState.NEUTRAL,
                            )
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "monitorar ${type.label}"
                        },
                    )
                    // Off sends MONITOR rather than NEUTRAL, so un-discarding re-enables
                    // monitoring. NEUTRAL is reached only by turning the monitor switch off.
                    Switch(
                        checked = state == TypeState.DISCARD,
                        onCheckedChange = { discard ->
                            onSetState(
                                type.id,
                                if (discard) TypeState.DISCARD else TypeState.MONITOR,
                            )
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "descartar ${type.label}"
                        },
                    )
                }
            }
        }
        OutlinedButton(onClick = onRestoreDefaults) { restoreDefaultsLabel() }

        // Regras aprendidas: mostra até 10 e permite desfazer.
        if (labels.isNotEmpty()) {
            Text(
                "Sons aprendidos (${labels.size})",
                style = MaterialTheme.typography.titleSmall,
            )
            // The heading counts every label, but only the first ten get rows. With 14 labels the
            // heading reads 14 and four rules have no undo button until earlier ones are deleted.
            labels.take(10).forEach { rule ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the exact acao string DISCARD_ALWAYS gets the discard text. Any other
                    // acao value is shown as the rule naming its type.
                    val text = if (rule.acao == "DISCARD_ALWAYS") {
                        "Descartar sempre"
                    } else {
                        val name = typeById[rule.tipoId]?.label ?: rule.tipoId
                        "É $name"
                    }
                    Text(text)
                    // Each row's lambda captures its own rule, so undo passes that row's database
                    // id to onDeleteLabel.
                    OutlinedButton(onClick = { onDeleteLabel(rule.id) }) { deleteLabelLabel() }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Modo calibração (grava tudo + CSV)", style = MaterialTheme.typography.bodySmall)
            // The callback is passed straight through, so the switch reflects the new value only
            // after the caller updates debug.
            Switch(
                checked = debug,
                onCheckedChange = onToggleDebug,
                modifier = Modifier.semantics {
                    contentDescription = "Modo calibração: gravar noite inteira com CSV de scores"
                },
            )
        }
    }
}

/**
 * Content for the restore button's slot, so it must be called from inside a composable scope.
 */
@Composable
private fun restoreDefaultsLabel() = Text("Restaurar padrões")

@Composable
private fun deleteLabelLabel() = Text("Desfazer")

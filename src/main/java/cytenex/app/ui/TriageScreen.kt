/*
 * Shows pending triage items as a live list, clusters them by embedding similarity and lets the
 * user label, discard or pin a whole cluster at once. TriageScreen collects the pending items,
 * pairs each grouping key with its item by position, and orders the groups largest first. It then
 * caps the number of groups at thresholds.triageGroupCap and states how many items were left out.
 * Each card opens into a choice among the MONITOR types, and a choice runs resolveGroup on the IO
 * dispatcher, which writes a label, optional events, and finally marks the items resolved.
 */
package cytenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytenex.app.db.EventEntity
import cytenex.app.db.PinnedEntity
import cytenex.app.db.CytenexDb
import cytenex.app.db.TriageItemEntity
import cytenex.app.db.UserLabelEntity
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds
import cytenex.core.TriageGrouper
import cytenex.core.TypeState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Day/month and hour:minute with no year, in the device locale; only the card header uses it, from
 * composition.
 */
private val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

/**
 * Modo de Triagem: sons pendentes chegam agrupados por similaridade de embedding — o usuário
 * classifica, dispensa ou fixa o grupo de uma vez.
 */
@Composable
fun TriageScreen(db: CytenexDb, taxonomy: SoundTaxonomy, thresholds: Thresholds) {
    val scope = rememberCoroutineScope()
    // Starts from an empty list, so the first frame shows the nothing-pending message until the
    // query emits.
    val pending by db.triage().pending().collectAsState(emptyList())

    val groups = remember(pending) {
        // Assumes group() returns one key per embedding in the same order; zip pairs by position
        // and stops at the shorter list. Example: keys [0,1,0] for items A,B,C give {0:[A,C],
        // 1:[B]}, sorted by size to [[A,C],[B]]. The work reruns only when pending changes.
        TriageGrouper.group(pending.map { it.embedding }, thresholds)
            .zip(pending)
            .groupBy({ it.first }, { it.second })
            .values.sortedByDescending { it.size }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sons não identificados", style = MaterialTheme.typography.headlineSmall)

        if (groups.isEmpty()) {
            Text("Nada pendente. O app entendeu tudo o que ouviu.")
            // Leaves the Column lambda early, so neither the counts nor the list are drawn.
            return@Column
        }
        val limit = thresholds.triageGroupCap
        val shown = groups.take(limit)
        // Counts items, not groups: with a cap of 2 and group sizes 5,3,2,1, the groups of 5 and 3
        // are shown and cut is 2+1 = 3.
        val cut = groups.drop(limit).sumOf { it.size }
        // The item count is of all pending items, including those in groups beyond the cap.
        Text("${shown.size} grupo(s), ${pending.size} item(ns)")
        if (cut > 0) {
            // O que ficou fora do limite é dito, nunca cortado em silêncio
            Text(
                "$cut janela(s) não identificada(s) fora do limite de $limit grupos — nunca " +
                    "truncar em silêncio",
                color = MaterialTheme.colorScheme.error,
            )
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Keyed by the group's first item, so a card's open state stays with its own group when
            // a resolved group leaves the list.
            items(shown, key = { it.first().id }) { group ->
                TriageGroupCard(
                    group,
                    taxonomy,
                    onResolve = { typeId, discard ->
                        scope.launch(Dispatchers.IO) {
                            // Database writes run on Dispatchers.IO, off the main thread.
                            resolveGroup(db, taxonomy, group, typeId, discard)
                        }
                    },
                    onPin = { item, note ->
                        scope.launch(Dispatchers.IO) {
                            // Pinning only adds a pin row for the item the card passes, its first
                            // item, with an empty note; the group stays pending.
                            db.pinned().insert(
                                PinnedEntity(alvoTipo = "TRIAGE", alvoId = item.id,
                                    nota = note, criadoEm = System.currentTimeMillis())
                            )
                        }
                    },
                )
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun TriageGroupCard(
    group: List<TriageItemEntity>,
    taxonomy: SoundTaxonomy,
    onResolve: (String?, Boolean) -> Unit,
    onPin: (TriageItemEntity, String) -> Unit,
) {
    val first = group.first()
    // Per-card state; because the list is keyed by the first item's id, it follows its group when
    // others leave.
    var classifying by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${fmt.format(Date(first.ts))} — ${group.size} ocorrência(s)",
            style = MaterialTheme.typography.titleMedium,
        )
        // Barras do envelope da janela
        WaveformBars(first.envelope, envelopeDescription(first.envelope))
        // Reproduz o clipe da janela
        ClipPlayer(first.clipPath, "som não identificado")

        if (!classifying) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { classifying = true }) { Text("Classificar") }
            }
        } else {
            Text("Classificar como:", style = MaterialTheme.typography.titleSmall)
            // Only types whose default state is MONITOR are offered as labels.
            taxonomy.types.filter { it.defaultState == TypeState.MONITOR }.forEach { t ->
                OutlinedButton(onClick = { onResolve(t.id, false) }) {
                    Text("É ${t.label}")
                }
            }
            // Discard sends no type id, so resolveGroup writes a DISCARD_ALWAYS label and no
            // events.
            Button(onClick = { onResolve(null, true) }) {
                Text("Desconhecido — essa categoria não importa mais")
            }
            OutlinedButton(onClick = { onPin(first, "") }) { Text("Fixar com comentário") }
            // Cancel closes the choices without writing anything.
            OutlinedButton(onClick = { classifying = false }) { Text("Cancelar") }
        }
    }
}

// Aplica o rótulo a todos os itens do grupo e marca o grupo como resolvido
private suspend fun resolveGroup(
    db: CytenexDb,
    taxonomy: SoundTaxonomy,
    group: List<TriageItemEntity>,
    typeId: String?,
    discard: Boolean,
) {
    val now = System.currentTimeMillis()
    // One label per group, using the first item's embedding to stand for the whole group; tipoId
    // is null on discard.
    db.labels().insert(
        UserLabelEntity(embedding = group.first().embedding, tipoId = typeId,
            acao = if (discard) "DISCARD_ALWAYS" else "MARK", criadoEm = now)
    )
    // Events are written only when labelling with a type, one per item: a group of 3 gives 3
    // events.
    if (!discard && typeId != null) {
        val label = taxonomy.type(typeId).label
        for (item in group) {
            // Each event spans a fixed 30 000 ms from the item's timestamp. Full confidence marks
            // it as a hand label.
            db.events().insert(
                EventEntity(
                    nightId = item.nightId, tsInicio = item.ts,
                    tsFim = item.ts + 30_000, tipoId = typeId,
                    confianca = 1f, picoDb = 0f,
                    mediaDb = 0f,
                    clipPath = item.clipPath,
                    descricao = "Classificado à mão: $label",
                    origem = "TRIAGEM_USUARIO",
                    envelope = item.envelope, embedding = item.embedding,
                )
            )
        }
    }
    // Marking the items resolved comes after the other writes, so if one of those throws, this
    // line is not reached and the items are not marked resolved.
    db.triage().resolve(group.map { it.id })
}

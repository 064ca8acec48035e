/*
 * Changes an event's sound type while passing its current description, stores a MARK label from
 * its embedding, then increments the reload counter.
 */
package cytenex.app

import androidx.compose.runtime.MutableState
import cytenex.app.db.UserLabelEntity
import cytenex.core.SoundType

internal suspend fun reclassifyEvent(
    activity: MainActivity,
    id: Long,
    type: SoundType,
    data: EventData,
    reload: MutableState<Int>,
) {
    activity.db.events().reclassify(id, type.id, data.event.descricao)

    // An event with an empty embedding still changes type but adds no label.
    if (data.event.embedding.isNotEmpty()) {
        activity.db.labels().insert(UserLabelEntity(
            embedding = data.event.embedding,
            tipoId = type.id,
            acao = "MARK",
            criadoEm = System.currentTimeMillis(),
        ))
    }

    reload.value = reload.value + 1
}

package cytenex.app

import cytenex.app.db.EventEntity
import cytenex.app.db.PinnedEntity

/**
 * An event plus its optional pin.
 *
 * @property event The event entity.
 * @property pin The optional pin associated with the event.
 */
internal data class EventData(
    val event: EventEntity,
    val pin: PinnedEntity?,
)

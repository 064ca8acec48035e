/*
 * Shows one event's details: loads the event and its EVENT pin off the main thread, then hands
 * EventScreen callbacks to reclassify, pin with a note, or unpin. Each callback runs on the given
 * scope and bumps a reload counter that reruns the load.
 */
package cytenex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytenex.app.db.PinnedEntity
import cytenex.app.ui.EventScreen
import cytenex.core.TypeState

/** Detalhe do evento. */
internal class EventDetailContent(private val activity: MainActivity, private val scope: CoroutineScope) {
  @Composable
  operator fun invoke(contentScope: AnimatedContentScope, back: NavBackStackEntry) {
    // A missing or non-numeric id renders nothing.
    val id = back.arguments?.getString("id")?.toLongOrNull() ?: return
    val reload = remember { mutableStateOf(0) }
    // Keyed on id and reload, so each increment reruns the load.
    val ev = produceState<EventData?>(null, id, reload.value) {
      value = withContext(Dispatchers.IO) {
        val event = activity.db.events().byId(id) ?: return@withContext null
        // Only the first pin targeting this event counts.
        val pin = activity.db.pinned().allOnce().firstOrNull { it.alvoTipo == "EVENT" && it.alvoId == id }
        EventData(event, pin)
      }
    }.value
    // Draws nothing while loading or when the event is absent.
    ev ?: return
    val monitorTypes = activity.taxonomy.types.filter { it.defaultState == TypeState.MONITOR }
    EventScreen(ev.event, monitorTypes, ev.pin != null, ev.pin?.nota ?: "",
      { type -> scope.launch(Dispatchers.IO) { reclassifyEvent(activity, id, type, ev, reload) } },
      { nota -> scope.launch(Dispatchers.IO) {
        activity.db.pinned().insert(PinnedEntity(0L, "EVENT", id, nota, System.currentTimeMillis()))
        reload.value++
      } },
      { scope.launch(Dispatchers.IO) { activity.db.pinned().unpin("EVENT", id); reload.value++ } },
    )
  }
}

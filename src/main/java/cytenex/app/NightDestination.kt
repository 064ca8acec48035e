/*
 * Shows one night's screen from the id in the navigation arguments. Events and apneas are
 * collected from database flows. The night summary is rebuilt through produceState whenever the id
 * or the events list changes, and nothing is drawn until that summary is non-null. The callbacks
 * are remembered, so each is recreated only when the values it captures change.
 */
package cytenex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytenex.app.ui.NightScreen

@Composable
fun NightDestination(
    activity: MainActivity,
    scope: CoroutineScope,
    nav: NavHostController,
    back: NavBackStackEntry,
) {
    // A missing or non-numeric id returns from the composable without drawing anything.
    val id = back.arguments?.getString("id")?.toLongOrNull() ?: return
    val eventsState = activity.db.events().byNight(id).collectAsState(emptyList())
    val events = eventsState.value
    val apneaState = activity.db.apnea().byNight(id).collectAsState(emptyList())
    // dados da noite calculados fora da main thread (inclui tamanho dos clipes em disco)
    val nightState = produceState<NightData?>(initialValue = null, id, events) {
        // Keyed on events, so each new list emitted by the flow reruns the load and recounts
        // pinned flags and clip sizes.
        produceNightData(activity, id, eventsState)
    }
    // The file is written on IO in the caller's scope; a cancelled picker yields a null uri and
    // nothing is written.
    val csvCreator = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { activity.writeEventsCsv(uri, id) }
    }
    val night = nightState.value
    if (night != null) {
        val onOpenEvent: (Long) -> Unit = remember(nav) { { eid -> nav.navigate("event/$eid") } }
        // fecha a noite e limpa os clipes em segundo plano, e volta.
        val onCloseNight: () -> Unit = remember(scope, activity, id, nav) {
            {
                // Launched on the caller's scope so the cleanup continues after this screen
                // leaves composition.
                scope.launch(Dispatchers.IO) { activity.closeNight(id) }
                // Pops right away, without waiting for closeNight to finish.
                nav.popBackStack()
            }
        }
        // The suggested file name embeds the night id, e.g. noite_7.csv for id 7.
        val onExport = remember(csvCreator, id) { { csvCreator.launch("noite_$id.csv") } }
        NightScreen(
            night = night.night,
            stats = night.stats,
            events = events,
            apneas = apneaState.value,
            gaps = night.gaps,
            clipCount = night.clipCount,
            clipBytes = night.clipBytes,
            pinnedCount = night.pinnedCount,
            onOpenEvent = onOpenEvent,
            onCloseNight = onCloseNight,
            onExportCsv = onExport,
        )
    }
}

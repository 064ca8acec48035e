/*
 * Builds the home screen from the database's nights. It collects the nights flow as Compose state
 * and computes the newest night's summary on the IO dispatcher. It loads the display rows in a
 * separate producer and hands both to HomeScreen, with callbacks that navigate by route string.
 */
package cytenex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.navigation.NavHostController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import cytenex.app.ui.HomeScreen
import cytenex.app.ui.NightRow

/**
 * Tela inicial: última noite com seu resumo e a lista de noites gravadas.
 */
@Composable
internal fun MainActivity.HomeRoute(nav: NavHostController, onToggleRed: () -> Unit) {
    // The State object itself is kept, not just its value, because loadAllRows receives it below.
    val nightsState = db.nights().all().collectAsState(initial = emptyList())
    val nights by nightsState
    // Resumo da última noite, calculado em IO
    val lastSummary by produceState(initialValue = "", key1 = nights.firstOrNull()) {
        // The producer restarts only when the first night changes, so later edits to other nights
        // leave the summary untouched.
        val night = nights.firstOrNull()
        if (night == null) { value = ""; return@produceState }
        value = withContext(Dispatchers.IO) { nightSummaryText(night) }
    }
    // Keyed on the whole list, so any change to the nights restarts row loading.
    val rows by produceState(initialValue = emptyList<NightRow>(), key1 = nights) {
        loadAllRows(nightsState, this@HomeRoute)
    }
    // Route strings carry the night id, for example id 42 opens "night/42".
    HomeScreen(
        lastNight = nights.firstOrNull(),
        lastNightSummary = lastSummary,
        allNights = rows,
        onOpenNight = { id -> nav.navigate("night/$id") },
        onOpenSounds = { nav.navigate("sounds") },
        onOpenTriage = { nav.navigate("triage") },
        onOpenSpecialist = { nav.navigate("specialist") },
        onOpenDebug = { nav.navigate("debug") },
        onToggleRed = onToggleRed,
    )
}

package cytenex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import cytenex.app.data.NightRepository
import cytenex.app.data.SettingsStore
import cytenex.app.db.CytenexDb
import cytenex.app.engine.SessionEngine
import cytenex.app.ui.DebugScreen
import cytenex.app.ui.EventScreen
import cytenex.app.ui.HomeScreen
import cytenex.app.ui.NightRow
import cytenex.app.ui.NightScreen
import cytenex.app.ui.SoundsScreen
import cytenex.app.ui.SpecialistScreen
import cytenex.app.ui.TriageScreen
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds

class MainActivity : ComponentActivity() {
    val taxonomy: SoundTaxonomy by lazy { SoundTaxonomy.load() }
    val thresholds = Thresholds()
    val db: CytenexDb by lazy { CytenexDb.get(this) }
    val settings: SettingsStore by lazy { SettingsStore(this) }
    /**
     * Built on first use from the shared database, taxonomy and thresholds.
     */
    val repo: NightRepository by lazy {
        NightRepository(this, db, taxonomy, thresholds)
    }

    // Diagnostic session state, held by the activity rather than by a screen;
    // the job is cancelled in onDestroy.
    var debugEngine = MutableStateFlow<SessionEngine?>(null)
    var debugJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Red mode is kept with remember, so it resets to the dark scheme when the activity is
            // recreated.
            val freq = remember { mutableStateOf(false) }
            val scheme = if (freq.value) redScheme else darkColorScheme()
            MaterialTheme(colorScheme = scheme) {
                AppNav(rememberNavController()) { freq.value = !freq.value }
            }
        }
    }

    @Composable
    fun AppNav(nav: NavHostController, onToggleRedMode: () -> Unit) {
        // Screens launch work in this scope, which is cancelled when AppNav leaves composition.
        val scope = rememberCoroutineScope()
        NavHost(nav, startDestination = "home") {
            composable("home") {
                val nights = repo.nights.collectAsState(initial = emptyList())
                // Keyed on the nights list: each new emission restarts the loader and cancels a
                // load still running. Rows stay empty until the first load finishes.
                val allRows by produceState(initialValue = emptyList<NightRow>(), nights.value) {
                    loadAllRows(nights, this@MainActivity)
                }
                HomeScreen(
                    rows = allRows,
                    onOpenNight = { nav.navigate("night/$it") },
                    onNavigate = { nav.navigate(it) },
                    onToggleRedMode = onToggleRedMode
                )
            }
            composable("night/{id}") { entry ->
                val id = entry.arguments?.getString("id")?.toLongOrNull() ?: return@composable
                NightScreen(repo, id, scope, onOpenEvent = { nav.navigate("event/$it") })
            }
            composable("event/{id}") { entry ->
                val id = entry.arguments?.getString("id")?.toLongOrNull() ?: return@composable
                EventScreen(repo, id, scope)
            }
            composable("sounds") {
                SoundsScreen(repo, scope)
            }
            composable("triage") {
                TriageScreen(repo)
            }
            composable("specialist") {
                SpecialistScreen(repo)
            }
            composable("debug") {
                DebugScreen(this@MainActivity, scope)
            }
        }
    }

    override fun onDestroy() {
        // Stops any diagnostic session before teardown. The job is null when none was started.
        debugJob?.cancel()
        super.onDestroy()
    }
}

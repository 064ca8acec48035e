/*
 * Hosts the Compose UI and owns the objects its screens share: taxonomy, thresholds, database,
 * settings and night repository, most created lazily on first access. onCreate wraps the root
 * surface in a theme that uses the red scheme while a remembered flag is on, and hands that flag
 * to the surface. AppNav maps each route to a destination, passing the activity and, for some, one
 * shared coroutine scope. Any diagnostic job still running is cancelled when the activity is
 * destroyed.
 */
package cytenex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import cytenex.app.data.NightRepository
import cytenex.app.data.SettingsStore
import cytenex.app.db.CytenexDb
import cytenex.app.engine.SessionEngine
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds

class MainActivity : ComponentActivity() {
    val taxonomy: SoundTaxonomy by lazy { SoundTaxonomy.load() }
    /**
     * Created eagerly, unlike its neighbours, and this same instance is handed to the repository.
     */
    val thresholds = Thresholds()
    val db: CytenexDb by lazy { CytenexDb.get(this) }
    val settings: SettingsStore by lazy { SettingsStore(this) }
    /**
     * First access also initializes db and taxonomy, since their lazy delegates are read here.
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
            // Remembered, so the red-mode choice survives recomposition but not activity
            // recreation.
            val redMode = remember { mutableStateOf(false) }
            val scheme = if (redMode.value) redScheme else darkColorScheme()
            MaterialTheme(colorScheme = scheme) {
                RootSurface(this, redMode)()
            }
        }
    }

    @Composable
    fun AppNav(nav: NavHostController, onToggleRedMode: () -> Unit) {
        // One scope shared by the night, event, sounds and debug destinations; its coroutines are
        // cancelled when AppNav leaves composition.
        val scope = rememberCoroutineScope()
        NavHost(nav, startDestination = "home") {
            composable("home") { HomeRoute(nav, onToggleRedMode) }
            composable("night/{id}") { entry -> NightDestination(this@MainActivity, scope, nav, entry) }
            composable("event/{id}") { entry -> EventDetailContent(this@MainActivity, scope)(this, entry) }
            composable("sounds") { entry -> SoundsDestination(this@MainActivity, scope)(this, entry) }
            composable("triage") { entry -> TriageDestination(this@MainActivity)(this, entry) }
            composable("specialist") { entry -> SpecialistDestination(this@MainActivity)(this, entry) }
            composable("debug") { entry -> DebugDestination(this@MainActivity, scope)(this, entry) }
        }
    }

    override fun onDestroy() {
        // Cancellation is requested before super.onDestroy, so the diagnostic job is told to stop
        // before the activity is torn down.
        debugJob?.cancel()
        super.onDestroy()
    }
}

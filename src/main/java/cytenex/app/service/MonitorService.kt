/*
 * Records the night as a foreground microphone service. onStartCommand either stops the current
 * session or shows the ongoing notification and launches record() if no session is running. The
 * session Job and the shared sessionActive flow track that state. record() builds a SessionEngine
 * from the database, taxonomy, thresholds, settings and saved user labels. It feeds the engine
 * audio in a retry loop that turns capture failures into gaps, then ends the night in a
 * non-cancellable finally block.
 */
package cytenex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytenex.app.R
import cytenex.app.audio.AudioCapture
import cytenex.app.audio.ClassNames
import cytenex.app.audio.YamnetClassifier
import cytenex.app.data.NightRepository
import cytenex.app.data.SettingsStore
import cytenex.app.db.CytenexDb
import cytenex.app.engine.SessionEngine
import cytenex.core.ApneaDetector
import cytenex.core.LabelAction
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds
import cytenex.core.UserLabel

/**
 * Serviço em primeiro plano que grava a noite: um [SessionEngine] sobre o [AudioCapture], com o
 * [NightRepository] guardando estatísticas, eventos, triagem, pausas e buracos.
 */
class MonitorService : Service() {
    /**
     * SupervisorJob stops one failed child from cancelling the scope, and Dispatchers.Default
     * keeps recording off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Non-null while a session records; the stop path clears it at once, before the old job has
     * finished cancelling.
     */
    private var session: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, counts as a start, not a stop.
        if (intent?.action == ACTION_STOP) {
            val running = session
            session = null
            scope.launch {
                // Joining waits for record()'s finally to end the night before sessionActive drops
                // and the service stops.
                running?.cancelAndJoin()
                _sessionActive.value = false
                stopSelf()
            }
            // START_NOT_STICKY keeps the system from recreating the service after a deliberate
            // stop.
            return START_NOT_STICKY
        }
        val channel = NotificationChannel(CHANNEL, "Gravação da noite", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("gravando")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()
        // A service launched with startForegroundService must reach this call, so every start path
        // calls it before launching record().
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // A second start while recording keeps the running session.
        if (session == null) {
            _sessionActive.value = true
            session = scope.launch { record() }
        }
        // If Android kills and restarts the service, record() finds the night still open and
        // resumes it.
        return START_STICKY
    }

    private suspend fun record() {
        val db = CytenexDb.get(this)
        val taxonomy = SoundTaxonomy.load()
        val thresholds = Thresholds()
        val settings = SettingsStore(this)
        val repo = NightRepository(this, db, taxonomy, thresholds, settings.debugRecordAll)
        // A night still open means the service was restarted mid-night: keep writing to it.
        val open = settings.openNightId
        // A negative openNightId means no night is open, e.g. -1 starts a new night and stores its
        // id at once, while 42 resumes night 42.
        if (open >= 0) repo.resumeNight(open) else settings.openNightId = repo.startNight()

        // Collects the model class indices of the given taxonomy types into one set, one set for
        // each apnea detector group.
        fun classes(vararg ids: String) = ids.flatMap { taxonomy.type(it).classIndices }.toSet()
        // Labels are read once at session start, so labels added during the night reach the engine
        // only in the next session; acao must name a LabelAction or valueOf throws.
        val labels = db.labels().allOnce().map { UserLabel(it.embedding, it.tipoId, LabelAction.valueOf(it.acao)) }
        // lateinit lets the onApnea callback use engine.ring even though the callback is passed in
        // while the engine is still being built.
        lateinit var engine: SessionEngine
        engine = SessionEngine(
            YamnetClassifier(this), taxonomy, thresholds, settings.typeStates(taxonomy), labels,
            ClassNames.load(this),
            onFrame = repo::onFrame,
            onWindowClosed = repo::onWindowClosed,
            apneaDetector = ApneaDetector(classes("respiracao", "ronco"), classes("respiracao_anormal"), thresholds),
            onApnea = { apnea ->
                // The context clip is the last 90 s of audio, from before the pause to its end.
                db.apnea().byId(repo.saveApnea(apnea))?.let {
                    // The clip is saved only when the row id from saveApnea finds the stored apnea
                    // again, and it is stamped with that row's tsInicio.
                    repo.saveApneaContextClip(engine.ring.read(CONTEXT_SAMPLES, CONTEXT_SAMPLES), it.tsInicio)
                }
            },
        )

        // A failed capture (microphone taken, read error) opens a gap; the first chunk after a
        // retry closes it.
        var gapId: Long? = null
        try {
            // Whether consume returns or throws, the loop opens a new capture; only cancellation
            // leaves it.
            while (true) {
                try {
                    // gapId is checked on each chunk, so a pending gap closes on the first chunk
                    // after a successful retry.
                    engine.consume(AudioCapture.chunks().onEach { gapId?.let { repo.closeGap(it); gapId = null } })
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a stop is not recorded as a capture gap.
                    throw e
                } catch (e: Exception) {
                    // Only the first failure opens a gap; later failures every RETRY_MS extend the
                    // same outage.
                    if (gapId == null) gapId = repo.openGap(e.message ?: e.toString())
                    delay(RETRY_MS)
                }
            }
        } finally {
            // Stopped: the night gets its end and no night stays open.
            withContext(NonCancellable) {
                // NonCancellable lets these suspending writes finish although the session job is
                // being cancelled.
                repo.endNight()
                settings.openNightId = -1
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels a running session, and its finally block still ends
        // the night.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "cytenex.app.service.STOP"
        private const val CHANNEL = "monitor"
        private const val NOTIFICATION_ID = 1
        private const val RETRY_MS = 3_000L
        /**
         * Ninety seconds' worth of samples at the capture rate.
         */
        private const val CONTEXT_SAMPLES = 90 * AudioCapture.SAMPLE_RATE

        /**
         * Kept in the companion so screens can observe recording state without binding to the
         * service.
         */
        private val _sessionActive = MutableStateFlow(false)
        /** true enquanto uma sessão grava. */
        val sessionActive: StateFlow<Boolean> = _sessionActive

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))

        /**
         * A plain startService delivers ACTION_STOP to the running instance's onStartCommand.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, MonitorService::class.java).setAction(ACTION_STOP))
        }
    }
}

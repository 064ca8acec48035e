/*
 * Records one night of sound monitoring into the database and a clip folder. startNight or
 * resumeNight sets currentNightId. After that the detector calls onFrame for periodic level
 * statistics, onWindowClosed for each finished window, and the apnea methods for breathing pauses.
 * endNight clears the id, so later calls do nothing. Saved events, triage items and apnea context
 * each insert a row, write an Opus clip named after the new row id, then update the row with the
 * clip path. sweep runs at session start and after review; it deletes clips the RetentionPolicy
 * rejects and trims old window statistics.
 */
package cytenex.app.data

import android.content.Context
import android.os.Build
import java.io.File
import java.util.Calendar
import cytenex.app.audio.AudioCapture
import cytenex.app.audio.ClipWriter
import cytenex.app.db.ApneaEventEntity
import cytenex.app.db.EventEntity
import cytenex.app.db.GapEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.CytenexDb
import cytenex.app.db.TriageItemEntity
import cytenex.app.db.WindowStatEntity
import cytenex.core.ApneaEvent
import cytenex.core.Envelope
import cytenex.core.EventDescriber
import cytenex.core.FrameResult
import cytenex.core.RetentionPolicy
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds
import cytenex.core.WindowAction
import cytenex.core.WindowDecision

/**
 * Ponte entre o detector e o banco: estatística por janela, eventos com clipe
 * Opus curto + embedding, triagem (embedding + envelope + clipe), lacunas.
 * A limpeza de clipes segue a RetentionPolicy.
 */
class NightRepository(
    private val context: Context,
    private val db: CytenexDb,
    private val taxonomy: SoundTaxonomy,
    private val thresholds: Thresholds,
    // Depuração: grava CSV por frame + clipe Opus por janela descartada.
    // Desligado = zero gravação.
    private val debugRecordAll: Boolean = false
) {
    /**
     * -1 means no active night. onFrame, onWindowClosed and both apnea methods check for a
     * negative value and return early, with saveApnea returning -1.
     */
    var currentNightId: Long = -1
        private set

    /**
     * The sweep runs before the insert, so cleanup happens once per session. The new row's
     * generated id becomes the active night, and the counter and buffer are reset so the first
     * statistic covers only frames from this night.
     */
    suspend fun startNight(): Long {
        sweep() // limpeza automática ao iniciar a sessão
        val id = db.nights().insert(
            NightEntity(0L, System.currentTimeMillis(), null, "${Build.MANUFACTURER} ${Build.MODEL}", 1)
        )
        currentNightId = id
        frameCounter = 0
        statAccum.clear()
        return id
    }

    /**
     * Reactivates an existing night without sweeping or touching its row, and drops any partial
     * five-frame batch. It returns true in every case.
     */
    fun resumeNight(nightId: Long): Boolean { currentNightId = nightId; frameCounter = 0; statAccum.clear(); return true }

    /**
     * Only a live id is closed in the database. Setting -1 afterwards makes late frames and
     * windows be ignored.
     */
    suspend fun endNight() {
        if (currentNightId >= 0) db.nights().close(currentNightId, System.currentTimeMillis())
        currentNightId = -1
    }

    private var frameCounter = 0
    private val statAccum = mutableListOf<FrameResult>()

    /** Estatística a cada 5 frames, leve. */
    suspend fun onFrame(frame: FrameResult) {
        if (currentNightId < 0) return
        // The debug CSV line is appended for every frame, before the five-frame batching below.
        if (debugRecordAll) {
            val top = frame.scores.withIndex().maxByOrNull { it.value }
            val f = File(context.filesDir, "debug/night_$currentNightId.csv")
            f.parentFile?.mkdirs()
            f.appendText("${System.currentTimeMillis()},${frame.rmsDb},${top?.index},${top?.value}\n")
        }
        statAccum += frame
        frameCounter++
        if (frameCounter % 5 != 0) return
        val top = frame.scores.withIndex().maxByOrNull { it.value }
        val topClassId = top?.let { taxonomy.typeOfClass(it.index)?.id }
        val peakDb = statAccum.maxOf { it.rmsDb }
        statAccum.clear()
        db.stats().insert(
            WindowStatEntity(
                nightId = currentNightId,
                ts = System.currentTimeMillis(),
                db = peakDb,
                tipoTopoId = topClassId,
                scoreTopo = top?.value ?: 0f
            )
        )
    }

    /** Janela fechada. Decide o destino. */
    suspend fun onWindowClosed(decision: WindowDecision, pcm: ShortArray) {
        if (currentNightId < 0) return
        val now = System.currentTimeMillis()
        // Window length comes from the sample count. At 16000 samples per second, 48000 samples
        // give 3000 ms, so the window is dated as ending now and starting 3000 ms earlier.
        val durationMs = pcm.size * 1000L / AudioCapture.SAMPLE_RATE
        when (decision.action) {
            WindowAction.SAVE -> {
                // SAVE decisions must carry topTypeId; a null throws here, before anything is
                // stored.
                val type = taxonomy.type(decision.topTypeId!!)
                val cal = Calendar.getInstance().apply { timeInMillis = now - durationMs }
                val text = EventDescriber.describe(
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), type.label,
                    decision.confidence, decision.activeSeconds, decision.peakDb, thresholds.loudDb, null
                )
                // The row is inserted before the clip exists because the clip's file name needs
                // the generated event id. The path is then filled in by reloading the row and
                // updating it.
                val eventId = db.events().insert(
                    EventEntity(
                        nightId = currentNightId,
                        tsInicio = now - durationMs, tsFim = now,
                        tipoId = type.id,
                        confianca = decision.confidence,
                        picoDb = decision.peakDb, mediaDb = decision.meanDb,
                        descricao = text,
                        origem = "ACUSTICA",
                        envelope = Envelope.of(pcm, 60),
                        embedding = decision.meanEmbedding
                    )
                )
                // Clipe curto do evento salvo.
                val clip = clipFile(currentNightId, "evt_$eventId")
                ClipWriter.writeOpus(pcm, AudioCapture.SAMPLE_RATE, clip)
                db.events().update(db.events().byId(eventId)!!.copy(clipPath = clip.absolutePath))
            }
            WindowAction.TRIAGE -> {
                // Uses the same insert, write, update order as a saved event. The tri_ prefix
                // keeps triage clips from colliding with event clips in the same night folder.
                val id = db.triage().insert(
                    TriageItemEntity(
                        nightId = currentNightId, ts = now - durationMs,
                        embedding = decision.meanEmbedding, envelope = Envelope.of(pcm, 60)
                    )
                )
                // Clipe da triagem: sweep() o apaga conforme a RetentionPolicy.
                val clip = clipFile(currentNightId, "tri_$id")
                ClipWriter.writeOpus(pcm, AudioCapture.SAMPLE_RATE, clip)
                db.triage().update(db.triage().byId(id)!!.copy(clipPath = clip.absolutePath))
            }
            WindowAction.DISCARD -> {
                if (debugRecordAll) { // guarda a janela descartada
                    // Debug clips go under debug/, outside the clips folder, and are named by the
                    // close timestamp.
                    val clip = File(context.filesDir, "debug/$currentNightId/win_${now}.ogg")
                    ClipWriter.writeOpus(pcm, AudioCapture.SAMPLE_RATE, clip)
                }
            }
        }
    }

    suspend fun saveApnea(event: ApneaEvent): Long {
        if (currentNightId < 0) return -1
        val now = System.currentTimeMillis()
        // cada frame cobre 975 ms
        return db.apnea().insert(
            ApneaEventEntity(
                nightId = currentNightId,
                tsInicio = now - event.framesSincePauseStart * 975L,
                duracaoMs = event.durationFrames * 975L,
                terminadoComOfego = event.endedWithGasp,
                confianca = event.confidence
            )
        )
    }

    /** Grava como evento o clipe de contexto de uma pausa respiratória:
     * antes, o silêncio e a retomada. */
    suspend fun saveApneaContextClip(pcm: ShortArray, apneaTsInicio: Long) {
        if (currentNightId < 0) return
        val now = System.currentTimeMillis()
        // Stored as an ordinary event with a fixed type, full confidence and zero levels, so its
        // clip goes through the same retention as acoustic events. tsFim is the moment of saving.
        val eventId = db.events().insert(
            EventEntity(
                nightId = currentNightId,
                tsInicio = apneaTsInicio - 30_000, tsFim = now, // 30 s antes do início da pausa
                tipoId = "respiracao_anormal",
                confianca = 1f, picoDb = 0f, mediaDb = 0f,
                descricao = "Contexto de pausa respiratória (90 s): antes, silêncio e retomada",
                origem = "CONTEXTO_APNEIA",
                envelope = Envelope.of(pcm, 90)
            )
        )
        val clip = clipFile(currentNightId, "apn_$eventId")
        ClipWriter.writeOpus(pcm, AudioCapture.SAMPLE_RATE, clip)
        db.events().update(db.events().byId(eventId)!!.copy(clipPath = clip.absolutePath))
    }

    /**
     * The gap is tied to whatever currentNightId holds at call time. closeGap later stamps its
     * end.
     */
    suspend fun openGap(motivo: String): Long =
        db.gaps().insert(GapEntity(nightId = currentNightId, tsInicio = System.currentTimeMillis(), motivo = motivo))

    suspend fun closeGap(gapId: Long) {
        db.gaps().close(gapId, System.currentTimeMillis())
    }

    /**
     * Marca a noite como revisada e roda a faxina, que já considera a noite
     * revisada ao decidir quais clipes manter.
     */
    suspend fun closeNightAndPurge(nightId: Long) {
        // Marking must come first. sweep reads revisadaEm afresh, so the just-reviewed night
        // already counts as closed for the RetentionPolicy.
        db.nights().markReviewed(nightId, System.currentTimeMillis())
        sweep()
    }

    /**
     * Faxina: apaga os clipes que a RetentionPolicy não mantém e a estatística antiga.
     * Chamada em startNight e em closeNightAndPurge.
     */
    suspend fun sweep() {
        val now = System.currentTimeMillis()
        val pins = db.pinned().allOnce()
        // Pins are split by target kind because event ids and triage ids come from different
        // tables and can share numbers.
        val pinnedEvents = pins.filter { it.alvoTipo == "EVENT" }.map { it.alvoId }.toSet()
        val pinnedTriage = pins.filter { it.alvoTipo == "TRIAGE" }.map { it.alvoId }.toSet()

        // clipes de eventos
        val closedCache = mutableMapOf<Long, Boolean>()
        // Each night's reviewed state is looked up once per sweep and cached. A night missing from
        // the table counts as not reviewed.
        suspend fun nightClosed(nightId: Long): Boolean = closedCache.getOrPut(nightId) {
            db.nights().byId(nightId)?.revisadaEm != null
        }
        suspend fun sweepClip(id: Long, clipPath: String?, isPinned: Boolean, tsInicio: Long, nightId: Long, clear: suspend (Long) -> Unit) {
            // Age is counted in whole days, truncated: a clip that started 36 hours ago has age 1.
            val age = ((now - tsInicio) / 86_400_000L).toInt()
            if (!RetentionPolicy.shouldKeepClip(isPinned, nightClosed(nightId), age, thresholds)) {
                // The file is removed from disk first, then the row's clip column is cleared
                // through the table-specific callback.
                clipPath?.let { File(it).delete() }; clear(id)
            }
        }
        for (e in db.events().withClips()) {
            sweepClip(e.id, e.clipPath, e.id in pinnedEvents, e.tsInicio, e.nightId) { db.events().clearClip(it) }
        }
        // clipes de triagem
        for (t in db.triage().allOnce()) {
            // Triage items without a clip path are skipped.
            if (t.clipPath != null) {
                sweepClip(t.id, t.clipPath, t.id in pinnedTriage, t.ts, t.nightId) { db.triage().clearClip(it) }
            }
        }
        // Statistics age out regardless of pins or review. With 7 retention days, the cutoff is
        // now minus 604,800,000 ms.
        val statsCutoff = now - thresholds.statsRetentionDays * 86_400_000L
        db.stats().deleteOlderThan(statsCutoff)
    }

    /**
     * Each night's clips live in their own folder, keyed by night id and named by row prefix and
     * id.
     */
    private fun clipFile(nightId: Long, name: String) =
        File(context.filesDir, "clips/$nightId/$name.ogg")
}

/*
 * Test helpers that seed the database with a finished night, as a recording would leave it, and
 * format timestamps as hours and minutes.
 */
package cytenex.app

import cytenex.app.audio.AudioCapture
import cytenex.app.audio.ClipWriter
import cytenex.app.db.ApneaEventEntity
import cytenex.app.db.EventEntity
import cytenex.app.db.GapEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.WindowStatEntity
import cytenex.core.EventDescriber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking

/** A closed 7.5 h night from 23:00, [daysAgo] days back, as a recording leaves it: 5 stats, [events] snoring events with .ogg clips, pauses, gaps. */
fun seedClosedNight(daysAgo: Int, events: Int, pauses: Int = 0, gaps: Int = 0, reviewed: Boolean = false): Long = runBlocking {
    // The night starts at 23:00 one day before the given days back, e.g. daysAgo 0 gives 23:00
    // yesterday; seconds and milliseconds are kept from the current time.
    val inicio = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo - 1); set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 0)
    }.timeInMillis
    // 27,000,000 ms is 7.5 h, so a night starting at 23:00 ends at 06:30.
    val fim = inicio + 27_000_000
    // Inserted with no end time; close sets the end after all child rows exist.
    val id = db.nights().insert(NightEntity(0, inicio, null, "robolectric", 1))
    repeat(5) { db.stats().insert(WindowStatEntity(id, inicio + it * 60_000L, 45f, "ronco", 0.6f)) }
    repeat(events) { i ->
        val ts = inicio + (i + 1) * 3_600_000L
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        // Event i starts i+1 hours after the night start and lasts 30,225 ms; its embedding is
        // one-hot at index 37+i, so each event's embedding is distinct.
        val eid = db.events().insert(EventEntity(
            nightId = id, tsInicio = ts, tsFim = ts + 30_225, tipoId = "ronco", confianca = 0.8f, picoDb = 65f,
            mediaDb = 50f, origem = "ACUSTICA", envelope = FloatArray(60) { (it % 10) / 10f },
            embedding = FloatArray(1024) { if (it == 37 + i) 1f else 0f },
            descricao = EventDescriber.describe(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], "Ronco", 0.8f, 20, 65f, 60f, null)))
        val clip = File(app.filesDir, "clips/$id/evt_$eid.ogg")
        ClipWriter.writeOpus(tone(590.0), AudioCapture.SAMPLE_RATE, clip)
        // The clip path is set after the insert because the file name needs the event id.
        db.events().update(db.events().byId(eid)!!.copy(clipPath = clip.absolutePath))
    }
    // Pauses start every 10 minutes from the night start, and only the first has its boolean set.
    repeat(pauses) { db.apnea().insert(ApneaEventEntity(0, id, inicio + (it + 1) * 600_000L, 11_700, it == 0, 0.9f)) }
    // Each gap spans the same interval, from 90 s to 150 s after the start.
    repeat(gaps) { db.gaps().insert(GapEntity(0, id, inicio + 90_000, inicio + 150_000, "AudioRecord.read -3")) }
    db.nights().close(id, fim)
    if (reviewed) db.nights().markReviewed(id, fim)
    id
}

/**
 * Uses the default time zone, the same one Calendar uses when seeding nights.
 */
fun hm(ts: Long): String = SimpleDateFormat("HH:mm").format(Date(ts))


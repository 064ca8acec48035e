/*
 * Test helpers shared by the app-level Robolectric tests: a per-test rule that resets the database
 * singleton and the shadow codec and microphone, and shortcuts for permissions, charger state and
 * synthetic audio chunks. A scripted microphone feeds those chunks to the shadow AudioRecord.
 * Other helpers start the monitor service the way the system would, poll for background work while
 * pumping the main looper, and render an activity window to a PNG. FreshApp must run before
 * anything touches db or Microphone.play, because after() clears the codec and audio source again.
 */
package cytenex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import cytenex.app.audio.AudioCapture
import cytenex.app.db.CytenexDb
import cytenex.app.service.MonitorService
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

/**
 * A getter rather than a stored value, so each access reads the current test's application.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Each test gets the database of its own fresh app, an Opus encoder as a device has, and a clean microphone. */
class FreshApp : ExternalResource() {
    override fun before() {
        // Clears CytenexDb's static instance field, so the db getter below does not reuse a
        // database made for an earlier test's application.
        CytenexDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // a pass-through "encoder": what matters here is the OGG file the app writes, not the codec
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input: ByteBuffer, output: ByteBuffer -> output.put(input) })
    }
    override fun after() {
        // Runs what the test left queued on the main looper (Compose's global snapshot apply among it):
        // dropped there, it would stall every later test of this sandbox.
        ShadowLooper.idleMainLooper()
        // Codecs and the audio source are global to the shadows, so each test must register its
        // encoder again in before() and call Microphone.play itself.
        ShadowMediaCodec.clearCodecs()
        ShadowAudioRecord.clearSource()
    }
}

/**
 * Evaluated on each access, so it always follows the singleton that FreshApp reset.
 */
val db: CytenexDb get() = CytenexDb.get(app)

fun grantRecording() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

fun plugCharger() {
    // A sticky broadcast stays delivered to later receivers, so the app reads the battery state as
    // plugged in to AC.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
}

/** One chunk (0.975 s at 16 kHz) of a sine tone; 590 Hz lies in class 38's band, 560 Hz in 36's, 606 Hz in 39's. */
fun tone(hz: Double, amplitude: Double = 0.3) =
    ShortArray(AudioCapture.CHUNK) { (amplitude * 32767 * sin(2 * PI * hz * it / AudioCapture.SAMPLE_RATE)).toInt().toShort() }

fun silence() = ShortArray(AudioCapture.CHUNK)

/**
 * The same seed always gives the same samples, each in [-3000, 3000).
 */
fun noise(seed: Int) = Random(seed).let { r -> ShortArray(AudioCapture.CHUNK) { r.nextInt(-3000, 3000).toShort() } }

/**
 * The host's microphone plays [chunks] in order; a null chunk is a failed read. After the script it
 * gives slow silence, as a quiet room would.
 */
class Microphone(chunks: List<ShortArray?>) : ShadowAudioRecord.AudioRecordSource {
    private val script = ArrayDeque(chunks)
    /**
     * The read offset into the front chunk, because a chunk can span several reads: a 1000-short
     * chunk read 400 at a time returns 400, 400, then 200.
     */
    private var pos = 0

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Once the script runs out, each read sleeps 50 ms and fills the requested range with
        // zeros, so a capture loop keeps running without spinning.
        if (script.isEmpty()) {
            Thread.sleep(50)
            audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
        // A null chunk is consumed by one read that returns a negative count, so the next read
        // moves on to the following chunk.
        val chunk = script.first() ?: run { script.removeFirst(); return -3 }
        val n = minOf(sizeInShorts, chunk.size - pos)
        chunk.copyInto(audioData, offsetInShorts, pos, pos + n)
        pos += n
        // The front chunk leaves the queue only after its last short is copied, and pos resets for
        // the next chunk.
        if (pos == chunk.size) { script.removeFirst(); pos = 0 }
        return n
    }

    fun play() = ShadowAudioRecord.setSource(this)
}

/** Runs the service that the app asked to start, as the system would. */
fun runStartedService(controller: ServiceController<MonitorService>? = null): ServiceController<MonitorService> {
    // Each call takes the next started-service intent from the queue, so one app start allows one
    // call.
    val intent = shadowOf(app).nextStartedService
    requireNotNull(intent) { "no service was started" }
    // Passing an existing controller sends a further start command to the same service instance
    // instead of creating a new one.
    return (controller ?: Robolectric.buildService(MonitorService::class.java, intent).create())
        .withIntent(intent).startCommand(0, 1)
}

/** Waits, off the UI, for work the app does on its own threads. */
fun await(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean) {
    // Polls every 20 ms and idles the main looper on each pass, so work posted to the main thread
    // also advances; past the deadline, check throws with the given label.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** The activity's window as drawn (compose's captureToImage times out here); needs @GraphicsMode(NATIVE). */
fun drawWindow(activity: Activity): Bitmap {
    val decor = activity.window.decorView
    // The bitmap takes the decor view's current size, so the window must already be laid out.
    return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
}

/** Saves the activity's window as a PNG under target/screenshots. */
fun screenshot(activity: Activity, name: String): File {
    val bitmap = drawWindow(activity)
    // The screenshots.dir system property, when set, replaces the default directory.
    val file = File(System.getProperty("screenshots.dir") ?: "target/screenshots", name)
    file.parentFile!!.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Fails the test if the written PNG is 1000 bytes or smaller.
    assertTrue(file.length() > 1000)
    return file
}

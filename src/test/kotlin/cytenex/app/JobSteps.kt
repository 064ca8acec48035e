/*
 * Shared steps for the UI tests, written as extensions on any Compose test rule: waiting for text,
 * tapping, reopening the activity, and recording a whole scripted night through Home and
 * MonitorService. record chains the others and always leaves the service stopped and the session
 * ended, even when one of its waits fails.
 */
package cytenex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cytenex.app.service.MonitorService
import kotlinx.coroutines.runBlocking

typealias AppRule = AndroidComposeTestRule<*, *>

/** Clicks a node, scrolling to it first where it sits in a scrolling list. */
fun SemanticsNodeInteraction.click() = apply { runCatching { performScrollTo() } }.performClick()

/**
 * see waits for the text before the click runs, so a tap on a screen that is still loading waits
 * up to 20 s instead of failing at once.
 */
fun AppRule.tap(text: String) = onNodeWithText(text).also { see(text) }.click()

/**
 * Passes as soon as any node has the text, by exact match unless substring is set. waitUntil
 * throws when the timeout runs out.
 */
fun AppRule.see(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The app opened afresh over what a test stored, as a person opens it after earlier nights. (Under the
 * Compose test rule, Room's flows resume on Room's threads; a write made while the test holds the main
 * thread can leave a live screen without its update.)
 */
fun AppRule.reopen() { (activityRule as ActivityScenarioRule<*>).scenario.recreate() }

/** Home: INICIAR with [chunks] on the microphone, stopped (as PARAR does) once they are through; the night's id. */
fun AppRule.record(chunks: List<ShortArray>): Long {
    // The grant and the charger are set before the screen reads them. If the microphone row is
    // still unresolved, tapping it makes the checklist read the grant again.
    grantRecording(); plugCharger(); Microphone(chunks).play()
    if (onAllNodes(hasText("Resolver Microfone")).fetchSemanticsNodes().isNotEmpty()) tap("Resolver Microfone")
    tap("INICIAR")
    val service = runStartedService()
    try {
        await(what = "the night") { runBlocking { db.nights().latest() }?.let { it.fim == null } == true }
        // For example, 93 chunks end the wait below at 19 stats, since 93 / 5 = 18. With no
        // chunks, one stat is enough.
        val id = runBlocking { db.nights().latest()!!.id }
        // a window closes before the next frame; stats come every 5 frames
        await(60_000, "the frames") { runBlocking { db.stats().byNight(id).size } > chunks.size / 5 }
        return id
    } finally {
        // Because this runs in finally, even a failed wait stops the service. The started service
        // is run again so it handles the stop before the end of the session is awaited.
        MonitorService.stop(app)
        runStartedService(service)
        await(what = "the night's end") { !MonitorService.sessionActive.value }
    }
}

/*
 * Drives the Home screen through Compose and Robolectric shadows: the checklist that gates
 * INICIAR, the last-night summary and history built from seeded nights, and red mode's background
 * colour. Permission grants and results from system activities are fed back by hand through
 * shadowOf, and the screen is then checked to have read them again. Each test starts from an
 * activity launched inside FreshApp.
 */
package cytenex.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cytenex.app.db.NightEntity
import cytenex.app.service.MonitorService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 3, 4 and 5: the Home checklist, last night with the history, red mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class HomeJobsTest {
    /**
     * As the rule with the lower order, FreshApp wraps the Compose rule, so it acts before
     * MainActivity is launched and after it is closed.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** "Resolver <item>" asks for [permission]; the person allows it and the check turns ✓. */
    private fun allow(item: String, permission: String) {
        rule.onNodeWithText("Resolver $item").performClick()
        // Robolectric keeps the last permission request. The helper checks that exactly this one
        // permission was asked for, grants it on the app shadow and then calls
        // onRequestPermissionsResult on the UI thread, as the system would.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        shadowOf(app).grantPermissions(permission)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED)) }
        rule.onNodeWithText("✓ $item").assertExists()
    }

    /**
     * INICIAR stays disabled until the microphone, notifications and battery rows are ✓. The
     * charger is not required: without it, INICIAR shows a warning first.
     */
    @Test fun checklist() {
        for (item in listOf("Microfone", "Notificações", "Ignorar otimização de bateria", "Carregador plugado"))
            rule.onNodeWithText("✗ $item").assertExists()
        rule.onNodeWithText("INICIAR").assertIsNotEnabled()
        allow("Microfone", RECORD_AUDIO)
        rule.onNodeWithText("INICIAR").assertIsNotEnabled()
        allow("Notificações", POST_NOTIFICATIONS)

        rule.onNodeWithText("Resolver Ignorar otimização de bateria").performClick()
        rule.onNodeWithText("✗ Ignorar otimização de bateria").assertExists() // the system dialog is open
        // The battery exemption is not a runtime permission. The click starts a settings activity
        // for a result, and its intent must name this app as a package: URI.
        val settings = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)
        // the person allows the exemption in the system dialog and comes back: the check is read again
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The shadow PowerManager reports the exemption before the result arrives, so the check
        // that runs on return reads true.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(settings.intent, Activity.RESULT_OK, null) }
        rule.onNodeWithText("✓ Ignorar otimização de bateria").assertExists()

        rule.onNodeWithText("INICIAR").assertIsEnabled().performClick() // no charger: the warning first
        rule.onNodeWithText("Continuar assim mesmo").performClick()
        // The service started by INICIAR is run here, and run again after MonitorService.stop so
        // the stop is handled. Then sessionActive is awaited until it turns false.
        val service = runStartedService()
        rule.see("gravando", true, 10_000)
        MonitorService.stop(app)
        runStartedService(service)
        await(what = "the stop") { !MonitorService.sessionActive.value }

        // The charger row has no request to answer: after plugCharger, one tap on Resolver turns
        // it ✓.
        plugCharger()
        rule.onNodeWithText("Resolver Carregador plugado").performClick()
        rule.onNodeWithText("✓ Carregador plugado").assertExists()
    }

    @Test fun lastNightAndHistory() {
        // There are three closed nights plus one still open with fim null. The summary must show
        // the counts of the night seeded with 0 (2 events, 1 pause, 1 gap), not those of the open
        // one.
        val older = seedClosedNight(2, events = 1, pauses = 4, reviewed = true)
        val previous = seedClosedNight(1, events = 3, pauses = 12)
        seedClosedNight(0, events = 2, pauses = 1, gaps = 1)
        runBlocking { db.nights().insert(NightEntity(0, System.currentTimeMillis(), null, "robolectric", 1)) } // still recording
        rule.reopen()
        rule.see("2 eventos · 1 pausas respiratórias · 1 buracos", true, 10_000)
        rule.onNodeWithText("Ver detalhes").assertExists()
        // History rows begin with the night's start day formatted dd/MM in the default locale and
        // time zone, so the expected text is built from the stored inicio.
        val day = { id: Long -> java.text.SimpleDateFormat("dd/MM").format(runBlocking { db.nights().byId(id)!!.inicio }) }
        rule.see("Noites anteriores", true, 10_000)
        rule.onNodeWithText("${day(previous)} · 3 eventos · 1.6 pausas/h").performScrollTo()
        // Only the reviewed night carries the "revisada" suffix. performScrollTo fails when no
        // node matches, so it also works as an existence check.
        rule.onNodeWithText("${day(older)} · 1 eventos · 0.5 pausas/h · revisada").performScrollTo()
    }

    private fun background(): Int {
        rule.waitForIdle()
        // Samples the pixel 4 px in from the bottom-right corner of the drawn window, after
        // waitForIdle so a toggle has already been drawn.
        return drawWindow(rule.activity).let { it.getPixel(it.width - 4, it.height - 4) }
    }

    /**
     * Native graphics mode lets the window really render, so pixel colours can be compared.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun redMode() {
        val red = 0xFF1A0000.toInt()
        val dark = background()
        assertNotEquals(red, dark)
        rule.onNodeWithText("Ativar modo vermelho").performScrollTo().performClick()
        assertEquals(red, background())
        rule.onNodeWithText("Diagnóstico").performScrollTo().performClick()
        rule.see("Para o especialista", true, 10_000)
        // Red mode must hold across navigation to Diagnóstico. After going back, a second toggle
        // must restore the exact earlier colour.
        assertEquals(red, background())
        pressBack()
        rule.onNodeWithText("Ativar modo vermelho").performScrollTo().performClick()
        assertEquals(dark, background())
    }
}

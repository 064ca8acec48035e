/*
 * Launches MainActivity under Robolectric on a fixed 411x914 dp xhdpi screen. Checks that the home
 * screen shows its title, stopped status, microphone indicator, start button and two section
 * headings. Saves a screenshot and prints its path.
 */
package cytenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: boots the launcher activity and saves what the first screen shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHome() {
        for (text in listOf("Cytenex", "parado", "✗ Microfone", "INICIAR", "Sons dessa semana", "Diagnóstico"))
            rule.onNodeWithText(text).assertExists()
        println("screenshot: " + screenshot(rule.activity, "home.png").absolutePath)
    }
}

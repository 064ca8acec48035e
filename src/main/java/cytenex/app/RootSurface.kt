/*
 * Wraps the app's main content in a Material Surface, handing the activity and the shared red-mode
 * state straight through to MainContent.
 */
package cytenex.app

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Top-level surface composable; passes `redMode` on to [MainContent]. */
internal class RootSurface(
    private val activity: MainActivity,
    private val redMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Surface {
            MainContent(activity, redMode)
        }
    }
}

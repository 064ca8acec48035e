/*
 * Hands the activity's AppNav a remembered nav controller and a callback that flips redMode's
 * boolean each time it is called.
 */
package cytenex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.compose.rememberNavController

/** Conteúdo da [RootSurface]: a navegação do app, com o modo vermelho alternado por [redMode]. */
@Composable
internal fun MainContent(activity: MainActivity, redMode: MutableState<Boolean>) {
    activity.AppNav(rememberNavController()) { redMode.value = !redMode.value }
}

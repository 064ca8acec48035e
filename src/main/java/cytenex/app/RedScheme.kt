package cytenex.app

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** Red-on-black dark color scheme used in red mode. */
internal val redScheme = darkColorScheme(
    primary = Color(0xFFFF5252),
    onPrimary = Color.Black,
    background = Color(0xFF1A0000),
    onBackground = Color(0xFFFF8A80),
    surface = Color(0xFF1A0000),
    onSurface = Color(0xFFFF8A80),
)

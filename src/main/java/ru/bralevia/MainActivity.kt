/*
 * Sets up the app's single screen: it reads the saved theme choice, builds a monochrome Material
 * color scheme from it and hands the Library application object and a default text style to the
 * composable tree. Root gets the current theme flag and a callback that updates both the in-memory
 * state and the stored preference, so the UI and the saved setting stay in step. Once, after the
 * first frame is drawn, it records how long the process took to start.
 */
package ru.bralevia

import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The cast throws ClassCastException unless the manifest's application class is Library.
        val app = application as Library

        setContent {
            // Seeded from the "dark" preference with a default of false; remember does not survive
            // activity recreation, so the value is read from prefs again then.
            var dark by remember { mutableStateOf(app.prefs.getBoolean("dark", false)) }
            // bg and fg swap roles with the theme: dark gives a near-black background with
            // near-white text, and light gives the reverse.
            val bg = Color(if (dark) 0xFF1B1B1B else 0xFFF7F7F7)
            val fg = Color(if (!dark) 0xFF0D0D0D else 0xFFF7F7F7)
            // Only the listed roles are overridden; primary and secondaryContainer use fg, so
            // filled controls appear inverted against the background.
            val colors =
                (if (dark) darkColorScheme() else lightColorScheme()).copy(
                    primary = fg,
                    onPrimary = bg,
                    secondaryContainer = fg,
                    onSecondaryContainer = bg,
                    background = bg,
                    onBackground = fg,
                    surface = bg,
                    onSurface = fg,
                    outlineVariant = Color(if (dark) 0xFF484848 else 0xFFDEDEDE),
                    surfaceVariant = Color(if (dark) 0xFF303030 else 0xFFEEEEEE),
                    onSurfaceVariant = Color(if (dark) 0xFFC4C4C4 else 0xFF636363),
                    surfaceTint = fg,
                    surfaceContainer = bg,
                    surfaceContainerHigh = bg,
                )
            // Keyed on dark, so the system bar styles are applied again every time the theme
            // flips.
            LaunchedEffect(dark) {
                // Transparent system bars with icons matching the theme
                val style = if (dark) SystemBarStyle.dark(0)
                else SystemBarStyle.light(0, 0)
                enableEdgeToEdge(
                    statusBarStyle = style,
                    navigationBarStyle = style,
                )
            }

            LaunchedEffect(Unit) {
                // Suspends until the next frame, so the measured time includes the first frame
                // being produced.
                withFrameNanos { }
                // The zero check keeps only the first value, so a recreated activity never
                // overwrites it.
                if (app.startup == 0L) app.startup = now() - Process.getStartElapsedRealtime()
            }

            // Remembered so the FontFamily is not rebuilt on every recomposition.
            val font = remember { FontFamily(Font(R.font.inter)) }
            MaterialTheme(colors) {
                CompositionLocalProvider(
                    LocalLibrary provides app,
                    LocalTextStyle provides TextStyle(
                        fontSize = 16.sp,
                        fontFamily = font,
                        lineHeight = 24.sp
                    ),
                ) {
                    Surface(Modifier.fillMaxSize()) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                .safeDrawingPadding()
                                .imePadding()
                                .padding(horizontal = 20.dp),
                        ) {
                            // Keyed on app, so Root receives the same lambda on every
                            // recomposition; it sets state first and then saves it with apply(),
                            // which writes asynchronously.
                            Root(dark, remember(app) {
                                {
                                    dark = it
                                    app.prefs.edit().putBoolean("dark", it).apply()
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

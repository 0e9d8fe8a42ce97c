/*
 * Draws the settings screen, which in debug builds can switch to a diagnostics view. While the
 * debug flag is set, the back glyph and the system back action clear the flag and do not leave the
 * screen. The diagnostics view hands the text from metrics(app) to the save function that exporter
 * returns. The server status check runs in a LaunchedEffect keyed on checking.
 */
package ru.bralevia

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Returns a function that asks the user for a file and writes the given text into it.
@Composable
fun exporter(): (String, String) -> Unit {
    val app = LocalLibrary.current
    // The launcher callback receives only the uri, so the text to write is kept here; the returned
    // lambda sets it before launching the picker. It is saved with the screen, which may be
    // recreated while the picker is open.
    var buffer by rememberSaveable { mutableStateOf("") }
    val save =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            if (uri != null)
                app.scope.launch {
                    // Any exception becomes the failure notice, including a null stream rejected
                    // by requireNotNull. Mode "wt" truncates an existing file before writing.
                    app.notice.value = runCatching {
                        requireNotNull(app.contentResolver.openOutputStream(uri, "wt")).bufferedWriter().use {
                            it.write(buffer)
                        }
                        "Файл сохранён"
                    }.getOrElse { "Не удалось сохранить файл" }
                }
        }
    return { name, data ->
        buffer = data
        save.launch(name)
    }
}
@Composable
fun Settings(dark: Boolean, toggle: (Boolean) -> Unit, back: () -> Unit) {
    val app = LocalLibrary.current
    // This state is read from app.enabled only when the composable first enters composition; later
    // changes are saved under the "local" preference key.
    var local by remember { mutableStateOf(app.enabled) }
    var debug by remember { mutableStateOf(false) }
    var model by remember { mutableStateOf<String?>(null) }
    // Starting as true runs provider() on first composition. Resetting it to false restarts the
    // effect, which then does nothing because of the guard.
    var checking by remember { mutableStateOf(true) }
    LaunchedEffect(checking) {
        if (checking) {
            // A null result from provider() shows the "server unavailable" status text.
            model = provider()
            checking = false
        }
    }
    val save = exporter()
    BackHandler(debug) { debug = false }
    RowLine {
        Glyph("Назад") { if (debug) debug = false else back() }
        Heading(if (debug) "Диагностика" else "Настройки")
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both conditions must hold, so the debug flag alone never shows diagnostics in a release
        // build.
        if (debug && BuildConfig.DEBUG) {
            val s = app.metrics()
            Button(onClick = { save("bralevia.json", s) }) { Text("Сохранить") }
            Label(s)
        } else {
            Text("Гостевой профиль", fontWeight = FontWeight.SemiBold)
            Label("Яндекс ID пока не подключён")
            HorizontalDivider()
            RowLine {
                Text("Тёмная тема", Modifier.weight(1f))
                Switch(dark, toggle)
            }
            RowLine {
                Text("Распознавание на телефоне", Modifier.weight(1f))
                Switch(local, {
                    local = it
                    app.prefs.edit().putBoolean("local", it).apply()
                })
            }
            Label("GigaAM v3 входит в приложение. Настройка действует для новых записей.")
            HorizontalDivider()
            Text("Интеллектуальная обработка", fontWeight = FontWeight.SemiBold)
            val status = when {
                checking -> "Проверка подключения…"
                else -> model ?: "Сервер анализа недоступен"
            }
            Label(status)
            if (!checking) TextButton({ checking = true }) { Text("Проверить снова") }
            Label("Звук остаётся на телефоне. По вашей команде текст отправляется через интернет на сервер Речиума и в OpenCode Go для анализа.")
            HorizontalDivider()
            Text("Хранилище")
            // optLong gives 0 when a record has no "bytes" field. For example, 5,242,880 bytes
            // divided by 1,048,576 shows as 5 MB.
            val used = app.records.collectAsState().value.sumOf { it.optLong("bytes") }
            // Integer division rounds down, so less than 1 MB of audio shows as 0.
            Label("Аудио · ${used / 1_048_576} МБ   /   Свободно ${app.filesDir.usableSpace / 1_073_741_824} ГБ")
            Label("Речиум 0.1.1")
            if (BuildConfig.DEBUG) TextButton({ debug = true }) { Text("Диагностика") }
        }
    }
}

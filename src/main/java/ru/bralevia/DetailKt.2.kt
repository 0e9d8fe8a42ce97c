/*
 * Shows the analysis controls for one JSON record and holds a small helper that clears a stored
 * edit callback. AnalysisControls keeps three remembered states: the model name from provider(), a
 * flag saying whether the check has run, and the selected mode index. The launched effect fills
 * the model on first show and after each retry. The UI then shows either the checking or
 * unavailable message, or the route note, mode chips and send button.
 */
package ru.bralevia

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The AnalysisControls composable shows the analysis status, the error or result text,
// the retry and send buttons, and the mode chips.
// Helpers used here and declared elsewhere in this file:
//   fun retryConnection(checked: MutableState<Boolean>)
//   fun selectMode(index: Int, mode: MutableIntState)
//   @Composable fun chipLabel(t: String)
//   fun sendAnalysis(app: Library, r: JSONObject, mode: MutableIntState, model: MutableState<String?>)
@Composable fun AnalysisControls(r: JSONObject) {
    // Null means no model is known yet or provider() returned none; a non-null name switches the
    // UI to the send branch.
    val model = remember { mutableStateOf<String?>(null) }
    val checked = remember { mutableStateOf(false) }
    // Index 0, 1 or 2 matches the order of the three chip labels below.
    val mode = remember { mutableIntStateOf(0) }
    val app = LocalLibrary.current
    // Asks for the analysis model once per connection check; a retry resets `checked`.
    LaunchedEffect(checked.value) { if (!checked.value) { model.value = provider(); checked.value = true } }
    HorizontalDivider()
    // optString yields an empty string for a missing key, so the error shows only when the record
    // holds a non-empty "aiError".
    if (r.optString("aiError").isNotEmpty()) Label(r.optString("aiError"))
    if (model.value == null) {
        // With checked false the check is still running; once it is true and the model is still
        // null, the unavailable message and the retry button appear.
        Label(if (checked.value) "Анализ недоступен. Проверьте интернет и доступ этого телефона к серверу." else "Проверка подключения…", modifier = Modifier.padding(top = 16.dp))
        if (checked.value) TextButton(onClick = { retryConnection(checked) }) { Text("Проверить снова") }
    } else {
        // The route note depends only on the "local/" prefix: a model named "local/x" gets the
        // connected-computer message, and any other name gets the server message.
        val route = if (model.value?.startsWith("local/") == true) "Текст будет передан на подключённый компьютер." else "Текст будет передан через сервер Речиума в OpenCode Go."
        Label(route + " Модель — ${model.value}. Сверяйте результат с аудио.", modifier = Modifier.padding(top = 16.dp))
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            listOf("Авто", "Встреча", "Заметка").forEachIndexed { i, txt -> FilterChip(selected = mode.intValue == i, onClick = { selectMode(i, mode) }, label = { chipLabel(txt) }, modifier = Modifier.padding(end = 8.dp)) }
        }
        Button(onClick = { sendAnalysis(app, r, mode, model) }, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) { Text("Отправить на анализ") }
    }
}

/**
 * Setting the state to null leaves no edit callback stored.
 */
private fun clearApplyEdit(applyEdit: MutableState<((String) -> Unit)?>) { applyEdit.value = null }

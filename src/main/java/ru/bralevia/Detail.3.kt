/*
 * Shows the detail screen for one record held as a JSONObject. It plays the record's audio through
 * an ExoPlayer, renders a toolbar, status labels and a tab row, then shows one of three tab
 * bodies, followed by up to three dialogs. Screen state lives in remembered holders created here
 * (tab, segment, retry, editing, applyEdit, archive) and is passed down. Child composables and
 * dialogs talk to each other only by writing these holders. On dispose, the player position is
 * handed to memosManager.setCursor first, and only then is the player released.
 */
package ru.bralevia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun ColumnScope.Detail(r: JSONObject) {
    val app = LocalLibrary.current
    val id = r.id()
    // Remembered without keys, so one player instance lives as long as this composition. It is
    // built with the library object as its context.
    val p = remember { ExoPlayer.Builder(app).build() }
    val pos = remember { mutableLongStateOf(0L) }
    // Keyed on the player, so the media item is set and prepared once per player. Cleanup saves
    // the cursor before release(), so the position is read from a live player.
    DisposableEffect(p) {
        p.setMediaItem(MediaItem.fromUri(audioUri(app, id).toUri()))
        p.prepare()
        onDispose {
            app.memosManager.setCursor(id, p.currentPosition)
            p.release()
        }
    }
    // Poll the playback position for the UI.
    LaunchedEffect(p) { while (true) { pos.longValue = p.currentPosition; delay(150) } }
    val menu = remember { mutableStateOf(false) }
    // Without a report the screen opens on tab 1.
    val tab = remember { mutableIntStateOf(if (r.report() == null) 1 else 0) }
    val query = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf("") }
    // A non-null value opens the edit dialog at the end of this function. Saving calls the lambda
    // with the text from editing.
    val applyEdit = remember { mutableStateOf<((String) -> Unit)?>(null) }
    // A non-empty string opens the export dialog. Saving writes this string as archive.txt and
    // then clears it.
    val archive = remember { mutableStateOf("") }
    // Set to true elsewhere to open the confirmation dialog, which runs memosManager.retry.
    val retry = remember { mutableStateOf(false) }
    // -1 shows the latest report; other values pick an entry of reports(r).
    val segment = remember { mutableIntStateOf(-1) }
    val export = exporter()
    val busy = r.optBoolean("thinking")
    val asr = r.optString("asr")
    // Read once per composition, so the chosen report and the "Подробнее" condition below always
    // see the same index.
    val segIndex = segment.intValue
    // With segIndex -1, getOrNull returns null and the latest r.report() is used. An index past
    // the end falls back the same way.
    val report = remember(r, segIndex) {
        reports(r).getOrNull(segIndex) ?: r.report()
    }
    // Keyed on r, so parts are rebuilt only when a different record object arrives.
    val parts = remember(r) { r.parts() }

    RowLine {
        Back()
        // Rename and the record-based Share appear only for status "Готово". Otherwise the app/id
        // Share is offered, and only when there are parts.
        if (asr == "Готово") {
            Rename(id)
            Share(export, r)
        } else if (parts.isNotEmpty()) {
            Share(export, app, id)
        }
        if (asr == "Готово") Analyze(id, busy)
        if (busy) Text("…")
        if (r.report() != null && asr == "Готово") Insights("", id)
        Ask(id, busy)
        // The label depends on the status. The second argument is true whenever recognition is
        // unfinished; once it is finished, it is true only if a report exists.
        Refresh(
            if (asr != "Готово") "Повторить распознавание" else "Повторить анализ",
            asr != "Готово" || r.report() != null,
            retry,
        )
        Box {
            Menu({ menu.value = true })
            DropdownMenu(menu.value, { menu.value = false }) {
                DropdownMenuItem({ Text("Очистить кеш") }, { app.memosManager.clear(id) })
                DropdownMenuItem(
                    { Text("Удалить") },
                    { app.memosManager.delete(id); app.memosManager.goHome(false); app.memosManager.closeCurrent() },
                )
            }
        }
    }
    // Reading pos.longValue here recomposes the playback row on every 150 ms poll.
    Playback(r, p, pos.longValue)
    if (r.optString("error").isNotBlank()) Label(r.optString("error"))
    // The cursor is divided by 16 before formatting. For example, a cursor of 3200 passes 200 to
    // timestamp.
    if (asr != "Готово") Label(
        "Аудио сохранено · $asr" +
            if (asr == "Распознавание") " · ${timestamp(r.optLong("cursor") / 16)}" else ""
    )
    if (busy) Label("Формируется анализ…")
    RowLine {
        tabRow(tab, this)
    }
    // Tab 1 shows results, tab 2 shows history, and any other value (including 0) shows the report
    // column.
    when (tab.intValue) {
        // weight(1f) makes the list fill the height left in the enclosing Column. That is why
        // Detail extends ColumnScope.
        1 -> LazyColumn(Modifier.weight(1f)) {
            resultsList(
                parts,
                asr,
                report,
                busy,
                query,
                tab,
                retry,
                p,
                pos,
                app,
                id,
                editing,
                applyEdit,
            )
        }
        2 -> LazyColumn { historyList(r, p, pos) }
        else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (report != null) {
                if (r.optBoolean("stale")) {
                    Label("Стенограмма изменилась. Обновите анализ.")
                }
                // The step button appears only when more than one report exists.
                if (reports(r).size > 1) {
                    TextButton(onClick = { stepHistory(r, segment) }) {
                        stepButtonLabel(r, segment, this)
                    }
                }
                if (report.optString("type") == "Unknown") {
                    Label("Недостаточно информации")
                }
                // getJSONArray throws if the report has no "items" array.
                val items = rows(report.getJSONArray("items"))
                items.forEachIndexed { i, section ->
                    val name = section.getString("section")
                    // The name is shown only where a new section starts.
                    if (name != items.getOrNull(i - 1)?.getString("section"))
                        Text(
                            name,
                            modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                    // Parts listed by the section's ids; unknown ids are dropped.
                    val ids = section.getJSONArray("ids")
                    // If ids are ["x","y"] and only "y" matches a part, inSection holds just that
                    // part, in id order.
                    val inSection =
                        List(ids.length()) { k ->
                            parts.find { it.id() == ids.getString(k) }
                        }.filterNotNull()
                    // Only a section with matching parts is clickable.
                    Column(
                        Modifier.let { m ->
                            if (inSection.isNotEmpty())
                                // Clicking a section opens all of its matched parts with the
                                // shared player and position.
                                m.clickable { inSection.open(p, pos) }
                            else m
                        },
                    ) {
                        if (section.optString("title").isNotBlank())
                            Text(section.getString("title"), fontWeight = FontWeight.Medium)
                        Text(body(section))
                    }
                    // Each part gets its own play button, and the row scrolls sideways when there
                    // are many.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        inSection.forEach { item ->
                            TextButton({ item.play(p, pos) }) {
                                itemLabel(item, this)
                            }
                        }
                        // Detail editing is offered only for the latest report (segIndex below 0)
                        // and never while analysis is running. The section index i tells
                        // openReport which section to edit.
                        if (segIndex < 0 && !busy)
                            TextButton({ section.openReport(editing, app, id, report, i, applyEdit) }) {
                                Text("Подробнее")
                            }
                    }
                }
            }
            when {
                // There is no else branch, so nothing is shown here while busy.
                asr == "Готово" && !busy -> AnalysisControls(r)
                !busy -> Label("Для анализа нужна полная стенограмма.")
            }
        }
    }
    // Dismissing the dialog or pressing Закрыть clears archive, which removes the dialog on the
    // next composition.
    if (archive.value.isNotEmpty()) {
        AlertDialog(
            { if (archive.value.length > 0) archive.value = "" },
            confirmButton = {
                TextButton({ export("archive.txt", archive.value); archive.value = "" }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton({ archive.value = "" }) { Text("Закрыть") }
            },
            title = { Text("Экспорт") },
            text = { Text("Сохранить файл?") },
        )
    }
    if (retry.value) {
        AlertDialog(
            { if (retry.value) retry.value = false },
            confirmButton = {
                TextButton({
                    // The dialog closes and the view resets to tab 0 and the latest report before
                    // the retry starts, so new results are not shown under an old tab or segment.
                    retry.value = false
                    tab.intValue = 0
                    segment.intValue = -1
                    app.memosManager.retry(id)
                }) { Text("Повторить") }
            },
            dismissButton = { TextButton({ retry.value = false }) { Text("Отмена") } },
            title = { Text("Повторить обработку?") },
            text = { Text("Результат будет получен заново.") },
        )
    }
    if (applyEdit.value != null) {
        AlertDialog(
            { applyEdit.value = null },
            confirmButton = {
                TextButton({
                    // The callback gets the edited text first. It is cleared afterwards, which
                    // closes the dialog.
                    applyEdit.value?.invoke(editing.value)
                    applyEdit.value = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton({ applyEdit.value = null }) { Text("Отмена") } },
            text = {
                TextField(editing.value, { editing.value = it })
            },
        )
    }
}

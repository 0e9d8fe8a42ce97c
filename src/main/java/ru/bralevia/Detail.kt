/*
 * Builds a waveform from a PCM WAV file and shows a playback panel for it. The panel lays a
 * transparent-track slider over the waveform so the bars act as the seek bar. Progress comes from
 * the player position unless a drag is in progress.
 */
package ru.bralevia

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.TextField
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import kotlinx.coroutines.delay
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip

// Peak levels of 64 evenly spaced chunks of a 16-bit little-endian PCM WAV
// (44-byte header skipped), square-root scaled to 0..1.
fun levels(file: File): List<Float> = RandomAccessFile(file, "r").use { f ->
    val bytes = ByteArray(4096)
    val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // For 1000 samples, chunk 1 starts at sample 1000*1/64 = 15, which is byte 15*2+44 = 74.
    List(64) { i ->
        f.seek(max(0L, (file.length() - 44L) / 2L) * i / 64L * 2L + 44L)
        // At end of file read returns -1, and -1/2 is 0, so the chunk is treated as empty.
        val n = f.read(bytes) / 2
        // The short view shares the byte array, so it always sees the latest read.
        val peak = (0 until n).maxOfOrNull { abs(shorts.get(it).toInt()) }
        sqrt((peak ?: 0) / 32768f)
    }
}

@Composable
fun Playback(r: JSONObject, p: ExoPlayer, pos: Long) {
    val app = LocalLibrary.current
    // Keeping the duration at least 1 stops the progress division from failing.
    val dur = duration(r).coerceAtLeast(1)
    val wave = remember { mutableStateOf<List<Float>>(emptyList()) }
    val drag = remember { mutableStateOf<Float?>(null) }
    val speed = remember { mutableFloatStateOf(1f) }
    val playing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    DisposableEffect(p) { playerEffect(p, playing, failed) }
    // The Unit key makes the waveform load only once, off the main thread.
    LaunchedEffect(Unit) { wave.value = withContext(Dispatchers.IO) { levels(app.file(r.id())) } }
    // While a drag is in progress, its value takes priority over the playback position.
    val progress = drag.value ?: (pos.toFloat() / dur)
    Box(contentAlignment = Alignment.Center) {
        Wave(wave.value, progress)
        Slider(progress,
                { onDragChange(drag, it) },
                onValueChangeFinished = { onDragFinished(drag, p, dur) },
                colors = SliderDefaults.colors(activeTrackColor = Color.Transparent,
                        inactiveTrackColor = Color.Transparent))
    }
    RowLine { playbackRow(p, progress, dur, playing, speed) }
    if (failed.value) Label("Не удалось воспроизвести файл")
}

/*
 * Connects an ExoPlayer to Compose state for a playback screen. PlaybackListener copies the
 * player's playing flag and error status into two MutableState<Boolean> values, and playerEffect
 * registers it inside a DisposableEffect. The drag helpers hold a fraction while the user scrubs
 * and seek only when the drag ends. playbackRow reads this state to draw play or pause, the time
 * as progress times duration, and a button that cycles SPEEDS.
 */

private var MutableState<Boolean>.isPlaying: Boolean get() = value
                                          set(value) { this.value = value }
private var MutableState<Boolean>.isFailed: Boolean get() = value
                                         set(value) { this.value = value }
private var MutableState<Float?>.dragValue: Float? get() = value
                                        set(value) { this.value = value }
private var MutableFloatState.speedValue: Float get() = floatValue
                                       set(value) { floatValue = value }
/**
 * The list order is the cycle order, so 2f wraps to 0.75f and then back to 1f.
 */
private val SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)

private class PlaybackListener(
    private val playing: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.isPlaying = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // The failure flag stays set through other states and clears only once the player is ready
        // again.
        if (state == Player.STATE_READY) failed.isFailed = false
    }

    override fun onPlayerError(error: PlaybackException) {
        playing.isPlaying = false
        failed.isFailed = true
    }
}

/** Подключает слушатель плеера; возвращает disposable, снимающий его при уходе с экрана. */
internal fun DisposableEffectScope.playerEffect(
    p: ExoPlayer,
    playing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
): DisposableEffectResult {
    val listener = PlaybackListener(playing, failed)
    p.addListener(listener)
    // The same listener instance is removed, so the states stop updating once the effect leaves
    // composition.
    return onDispose { p.removeListener(listener) }
}

/** Запоминает значение перетаскивания. */
internal fun onDragChange(drag: MutableState<Float?>, value: Float) {
    drag.dragValue = value
}

/** Перематывает к перетащенной позиции и снимает перетаскивание. */
internal fun onDragFinished(drag: MutableState<Float?>, p: ExoPlayer, dur: Long) {
    // The drag is scaled by dur, so dur 200000 with drag 0.5 seeks to 100000; a null drag skips
    // the seek but is still cleared.
    drag.dragValue?.let { p.seekTo((dur * it).toLong()) }
    drag.dragValue = null
}

/** Кнопка паузы/воспроизведения, таймкод и выбор скорости. */
@Composable
internal fun RowScope.playbackRow(
    p: ExoPlayer,
    progress: Float,
    dur: Long,
    playing: MutableState<Boolean>,
    speed: MutableFloatState,
) {
    Glyph(if (playing.isPlaying) "Пауза" else "Слушать", remember(p) {
        {
            if (playing.isPlaying) p.pause()
            else {
                // Once playback has ended, play alone would stay at the end, so the player rewinds
                // to the start first.
                if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
                p.play()
            }
        }
    })
    Label("${timestamp((dur * progress).toLong())} / ${timestamp(dur)}", Modifier.weight(1f))
    TextButton(onClick = remember(p) {
        {
            // Gets the next speed: 2f at index 3 gives (3+1)%5=4, which is 0.75f. A speed not in
            // the list gives indexOf -1, so it becomes 1f.
            speed.speedValue = SPEEDS[(SPEEDS.indexOf(speed.speedValue) + 1) % SPEEDS.size]
            p.setPlaybackSpeed(speed.speedValue)
        }
    }) { Text("${speed.speedValue}×") }
}

/*
 * Shows the detail screen for one record held as a JSONObject. It plays the record's audio through
 * an ExoPlayer, renders a toolbar, status labels and a tab row, then shows one of three tab
 * bodies, followed by up to three dialogs. Screen state lives in remembered holders created here
 * (tab, version, retry, editing, applyEdit, archive) and is passed down. Child composables and
 * dialogs talk to each other only by writing these holders. On dispose, the player position is
 * handed to memosManager.setCursor first, and only then is the player released.
 */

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
        p.setMediaItem(MediaItem.fromUri(app.file(id).toUri()))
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
    val version = remember { mutableIntStateOf(-1) }
    val export = exporter()
    val busy = r.optBoolean("thinking")
    val asr = r.optString("asr")
    // Read once per composition, so the chosen report and the "Подробнее" condition below always
    // see the same index.
    val versionIndex = version.intValue
    // With versionIndex -1, getOrNull returns null and the latest r.report() is used. An index past
    // the end falls back the same way.
    val report = remember(r, versionIndex) {
        reports(r).getOrNull(versionIndex) ?: r.report()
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
                if (app.hasArchive(id)) DropdownMenuItem({ Text("Изменения файла") }, { menu.value = false; archive.value = app.previous(id) })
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
        DetailTabs(tab)
    }
    // Tab 1 shows results, tab 2 shows history, and any other value (including 0) shows the report
    // column.
    when (tab.intValue) {
        // weight(1f) makes the list fill the height left in the enclosing Column. That is why
        // Detail extends ColumnScope.
        1 -> LazyColumn(Modifier.weight(1f)) {
            detailList(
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
        2 -> LazyColumn { marks(r, p, pos) }
        else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (report != null) {
                if (r.optBoolean("stale")) {
                    Label("Стенограмма изменилась. Обновите анализ.")
                }
                // The step button appears only when more than one report exists.
                if (reports(r).size > 1) VersionButton(r, version)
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
                                m.clickable { listenFirst(inSection, p, pos) }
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
                        inSection.forEach { item -> SourceButton(item, p, pos) }
                        // Detail editing is offered only for the latest report (versionIndex below 0)
                        // and never while analysis is running. The section index i tells
                        // startEdit which section to edit.
                        if (versionIndex < 0 && !busy)
                            TextButton({ startEdit(section, editing, app, id, report, i, applyEdit) }) {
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
                    // the retry starts, so new results are not shown under an old tab or version.
                    retry.value = false
                    tab.intValue = 0
                    version.intValue = -1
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

/*
 * Builds the top bar of a recording's detail screen: back, the editable title, play controls, a
 * theme toggle and an overflow menu. Header owns the MutableState flags and passes them to
 * detailMenu, which only sets them. Header reads them on the next recomposition to show the
 * rename, delete, retry and diff dialogs. Renaming uses two states together: editing holds the
 * text and applyEdit holds the callback that stores it.
 */

/**
 * Each remembered state outlives recomposition; the menu opens when menu is true and the dialogs
 * open from their own flags, all below the Row.
 */
@Composable
private fun Header(
    dark: MutableState<Boolean>,
    export: (String, String) -> Unit,
    delete: () -> Unit,
    play: (() -> Unit)?,
    playing: Boolean,
    playMode: MutableState<Boolean>,
    r: JSONObject,
    parts: List<*>,
    asr: String,
    busy: Boolean,
    app: Library,
    id: String,
) {
    val menu = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    val retry = remember { mutableStateOf(false) }
    // A non-empty value means the rename dialog is open, so clearing it to empty closes the
    // dialog.
    val editing = rememberEmpty()
    val applyEdit = rememberCallback()
    val archive = remember { mutableStateOf(Empty) }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton({ app.open.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
        EditableTitle(Modifier, r, editing)
        if (play != null) PlayButton(r, playing, play)
        // This button only switches playMode on, and it hides itself once playMode is true.
        if (!playMode.value) IconButton({ playMode.value = true }) { TextIcon("▶", 18) }
        IconButton({ dark.value = !dark.value }) { TextIcon(if (dark.value) "☀" else "☾", 18) }
        IconButton({ menu.value = true }) { icon(Icons.Filled.MoreVert, "Меню") }
        // The menu writes into editing, applyEdit, archive and retry, which the dialogs below then
        // read.
        detailMenu(r, app, id, parts, asr, busy, menu, editing, applyEdit, export, archive, retry)
    }
    DeleteAlert(confirming, r, delete)
    if (editing.value.isNotEmpty()) {
        EditDialog(editing, applyEdit)
    }
    if (retry.value) RetryDialog(app, id, retry, remember { mutableIntStateOf(1) }, remember { mutableIntStateOf(-1) })
    if (archive.value.isNotEmpty()) ArchiveDialog(export, archive)
}

private const val Empty = ""

@Composable
private fun PlayButton(r: JSONObject, playing: Boolean, play: () -> Unit) = Glyph(if (playing) "Пауза" else "Слушать", play)

@Composable
private fun TextIcon(text: String, size: Int) = Text(text, fontSize = size.sp)

@Composable
private fun icon(image: ImageVector, name: String) = Icon(image, name, Modifier.size(20.dp))

/**
 * A compact toolbar button, so that the record screen's whole toolbar fits one phone-wide row.
 */
@Composable
private fun tool(click: () -> Unit, content: @Composable () -> Unit, enabled: Boolean = true) =
    Box(Modifier.clickable(enabled, onClick = click).padding(5.dp), Alignment.Center) { content() }

@Composable
private fun Back() {
    val app = LocalLibrary.current
    Glyph("Назад") { app.open.value = null }
}

@Composable
private fun Rename(id: String) {
    val app = LocalLibrary.current
    val editing = remember { mutableStateOf("") }
    val applyEdit = remember { mutableStateOf<((String) -> Unit)?>(null) }
    tool({
        setEditing(editing, app[id]?.title() ?: "")
        setApplyEdit(applyEdit) { name -> app.change(id) { put("name", name) } }
    }, { icon(Icons.Outlined.Edit, "Переименовать") })
    if (currentApplyEdit(applyEdit) != null) EditDialog(editing, applyEdit)
}

@Composable
private fun Share(export: (String, String) -> Unit, r: JSONObject) {
    val open = remember { mutableStateOf(false) }
    Box {
        tool({ open.value = true }, { icon(Icons.Filled.Share, "Экспорт") })
        DropdownMenu(open.value, { open.value = false }) { ExportItems(r, export) { open.value = false } }
    }
}

// With created = 1700000000000, "md" exports bralevia-1700000000000.md from document(r, true), and
// "txt" uses document(r, false). Each item first calls close.
@Composable
private fun ExportItems(r: JSONObject, export: (String, String) -> Unit, close: () -> Unit) =
    listOf("txt", "md").forEach { ext ->
        DropdownMenuItem(text = { Text("Экспорт ${ext.uppercase()}") }, onClick = {
            close()
            export("bralevia-${r.getLong("created")}.$ext", r.document(ext == "md"))
        })
    }

@Composable
private fun Share(export: (String, String) -> Unit, app: Library, id: String) = app[id]?.let { Share(export, it) }

@Composable
private fun Analyze(id: String, busy: Boolean) {
    val app = LocalLibrary.current
    tool({ app.reanalyze(id, "Auto") }, { icon(Icons.AutoMirrored.Filled.Send, "Анализ") }, !busy)
}

// Insights copies the latest report, with the transcript, to the clipboard; Ask hands the same
// text to another app through the share sheet, to ask about it there.
@Composable
private fun Insights(label: String, id: String) {
    val app = LocalLibrary.current
    tool({
        app[id]?.let { app.copy(it.document(false)) }
    }, { icon(Icons.Filled.Info, label.ifEmpty { "Выводы" }) })
}

@Composable
private fun Ask(id: String, busy: Boolean) {
    val app = LocalLibrary.current
    tool({ app[id]?.let(app::share) }, { icon(Icons.Filled.Search, "Спросить") }, !busy)
}

@Composable
private fun Refresh(label: String, enabled: Boolean, retry: MutableState<Boolean>) =
    tool({ retry.value = true }, { icon(Icons.Filled.Refresh, label) }, enabled)

@Composable
private fun Menu(onClick: () -> Unit) = Glyph("Ещё", onClick)

/**
 * Tapping the title copies it into editing, which opens the rename dialog; applyEdit is left as it
 * was, starting as the no-op from rememberCallback.
 */
@Composable
private fun EditableTitle(
    modifier: Modifier,
    r: JSONObject,
    editing: MutableState<String>,
) {
    Text(
        title(r),
        style = MaterialTheme.typography.titleLarge,
        modifier =
            Modifier.clickable {
                editing.value = title(r)
            },
    )
}

/**
 * Shown only while confirming is true; dismissing the dialog or pressing either button sets it
 * back to false.
 */
@Composable
private fun DeleteAlert(
    confirming: MutableState<Boolean>,
    r: JSONObject,
    delete: () -> Unit,
) {
    if (confirming.value) {
        AlertDialog(
            { confirming.value = false },
            confirmButton = {
                tool({ confirming.value = false; delete() }, { TextIcon("⏹ Остановить", 16) })
            },
            dismissButton = { TextButton({ confirming.value = false }) { Text("Отмена") } },
            title = { Text("Удалить «${title(r)}»?") },
            text = { Text("Транскрипт, замены и заметки пропадут.") },
        )
    }
}

// Puts the text on the system clipboard
private fun Library.copy(s: String) {
    getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Речиум", s))
}

/**
 * Every item first closes the menu, then sets a state or calls a callback passed in from Header.
 */
@Composable
private fun detailMenu(
    r: JSONObject,
    app: Library,
    id: String,
    parts: List<*>,
    asr: String,
    busy: Boolean,
    menu: MutableState<Boolean>,
    editing: MutableState<String>,
    applyEdit: MutableState<((String) -> Unit)?>,
    export: (String, String) -> Unit,
    archive: MutableState<String>,
    retry: MutableState<Boolean>,
) {
    DropdownMenu(menu.value, { menu.value = false }) {
        // Sets both halves of a rename: the prefilled text and a callback that stores the new name
        // under "name" via app.change.
        DropdownMenuItem(text = { Text("Переименовать") }, onClick = {
            menu.value = false
            editing.value = title(r)
            applyEdit.value = { name -> app.change(id) { it.put("name", name) } }
        })
        // Copy and export need at least one part; with an empty list only the other items appear.
        if (parts.isNotEmpty()) {
            DropdownMenuItem(text = { Text("Копировать транскрипт") }, onClick = {
                menu.value = false
                app.copy(r.document(false))
            })
            ExportItems(r, export) { menu.value = false }
        }
        // Loads app.previous(id) into archive, which Header passes to ArchiveDialog.
        if (app.hasArchive(id)) {
            DropdownMenuItem(text = { Text("Изменения файла") }, onClick = {
                menu.value = false
                archive.value = app.previous(id)
            })
        }
        // Retrying is not offered while recognition is running
        if (asr != "Распознавание" && !busy) {
            // Only raises the retry flag, and RetryDialog then shows a dialog for it.
            DropdownMenuItem(text = { Text("Повторить") }, onClick = {
                menu.value = false
                retry.value = true
            })
        }
    }
}

/**
 * Saveable, so the rename text and the open dialog survive recreation, starting from Empty.
 */
@Composable
private fun rememberEmpty() = rememberSaveable { mutableStateOf(Empty) }

/**
 * Plain remember, starting as a callback that does nothing and resetting to it when the activity
 * is recreated.
 */
@Composable
private fun rememberCallback() = remember { mutableStateOf<((String) -> Unit)?>({}) }

/*
 * Builds the Compose pieces of a recording's detail screen from report JSON, and drives playback
 * by sending an ExoPlayer and a shared position state to listen. The marks list reveals each
 * line's text only once playback has passed it. Version, retry and edit actions work through
 * shared MutableState holders: startEdit fills the editing text and the applyEdit callback that
 * EditDialog later calls. Each dialog clears its state on every way out.
 */

/**
 * Adds one card per speaker mark. Clicking a card plays from that mark.
 */
fun LazyListScope.marks(r: JSONObject, p: ExoPlayer, pos: MutableLongState) {
    val marks = r.getJSONArray("marks").rows()
    if (marks.isEmpty())
        // The notice is only added for an empty list, and itemsIndexed then adds nothing.
        item { Text("Говорящий не размечен") }
    itemsIndexed(marks) { _, m ->
        val end = m.optLong("end")
        Card(
            onClick = { listen(p, pos, m) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(8.dp)) {
                Text("${m.optString("speaker")} · ${timestamp(m.getLong("start"))}–${timestamp(end)}")
                // The text appears once the position is at least 1000 ms past end. The label stays
                // bold until the position reaches end. For end 5000: at pos 5500 the text is
                // normal weight but still hidden, and at 6000 it is shown. If end is 0 or less,
                // the text is never revealed and the label stays bold.
                Text(
                    if (end in 1..pos.longValue - 1000) m.optString("text", "…")
                    else "…",
                    fontWeight = if (end in 1..pos.longValue) FontWeight.Normal else FontWeight.Bold
                )
            }
        }
    }
}

// Steps back through earlier versions; -1 stands for the latest one, so
// stepping back from the first version returns to the latest.
@Composable
fun VersionButton(r: JSONObject, history: MutableIntState) {
    // With 3 reports and history at -1, the label reads 3 of 3. A click sets history to lastIndex
    // - 1 = 1, and the label then reads 2 of 3.
    TextButton(
        {
            setHistory(
                history,
                (if (historyIndex(history) < 0) reports(r).lastIndex else historyIndex(history)) - 1
            )
        }
    ) {
        Text(
            "Версия ${if (historyIndex(history) >= 0) historyIndex(history) + 1 else reports(r).size} " +
                    "из ${reports(r).size} · Сменить"
        )
    }
}

/**
 * sources must not be empty, since first() throws on an empty list.
 */
fun listenFirst(sources: List<JSONObject>, p: ExoPlayer, pos: MutableLongState) {
    listen(p, pos, sources.first())
}

@Composable
fun SourceButton(s: JSONObject, p: ExoPlayer, pos: MutableLongState) {
    TextButton({ listen(p, pos, s) }) {
        Text("▷ ${timestamp(s.getLong("start"))}")
    }
}

// Opens the editor for item i; applying saves a copy of the report with the
// edit as a new version.
fun startEdit(
    item: JSONObject?,
    editing: MutableState<String>,
    app: Library,
    id: String?,
    report: JSONObject,
    i: Int,
    applyEdit: MutableState<((String) -> Unit)?>
) {
    // item and id must be non-null, or !! throws.
    setEditing(editing, body(item!!))
    setApplyEdit(applyEdit) { text ->
        app.change(id!!) {
            // Round-tripping through a string gives a deep copy, so the shown report stays
            // unchanged. Only the appended copy carries the edit.
            val revised = JSONObject(report.toString())
            revised.getJSONArray("items").getJSONObject(i).put("edit", text)
            // The copy is appended to the reports array of the object that app.change passes as
            // receiver. It is stamped with the current time.
            getJSONArray("reports").put(revised.put("created", System.currentTimeMillis()))
        }
    }
}

@Composable
fun ArchiveDialog(export: (String, String) -> Unit, archive: MutableState<String>) {
    AlertDialog(
        onDismissRequest = { setArchive(archive, "") },
        confirmButton = {
            TextButton({
                // Saves the archive text as previous.md, then clears the state.
                export("previous.md", archiveText(archive))
                setArchive(archive, "")
            }) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton({ setArchive(archive, "") }) { Text("Закрыть") }
        }
    )
}

@Composable
fun RetryDialog(
    app: Library,
    id: String?,
    retry: MutableState<Boolean>,
    tab: MutableIntState,
    history: MutableIntState
) {
    AlertDialog(
        onDismissRequest = { setRetry(retry, false) },
        confirmButton = {
            TextButton({
                // The steps run in order: close the dialog, switch to tab 1, and reset history to
                // -1 so the latest version shows. Only then does recognition start again.
                setRetry(retry, false)
                selectTab(tab, 1)
                setHistory(history, -1)
                app.recognize(id!!, true)
            }) { Text("Распознать") }
        },
        dismissButton = {
            TextButton({ setRetry(retry, false) }) { Text("Отмена") }
        }
    )
}

@Composable
fun EditDialog(editing: MutableState<String>, applyEdit: MutableState<((String) -> Unit)?>) {
    AlertDialog(
        onDismissRequest = { setApplyEdit(applyEdit, null) },
        text = {
            OutlinedTextField(editingText(editing), { setEditing(editing, it) }, maxLines = 10)
        },
        confirmButton = {
            TextButton(
                {
                    // Saves the trimmed text and then drops the callback. Blank input can't reach
                    // this point, because the button is disabled.
                    currentApplyEdit(applyEdit)?.invoke(editingText(editing).trim())
                    setApplyEdit(applyEdit, null)
                },
                enabled = editingText(editing).isNotBlank()
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton({ clearApplyEdit(applyEdit) }) { Text("Отмена") }
        }
    )
}

/*
 * Wraps Compose state reads and writes in small helpers, shows a text label, and passes a mode
 * name and a model string to app.analyze; runAnalysis needs both states filled first.
 */

// Analysis controls of the Detail screen: their state readers and writers,
// the text label and the analysis action.

private fun writeMode(mode: MutableIntState, i: Int) { mode.intValue = i }
private fun setHistory(history: MutableIntState, i: Int) { history.intValue = i }
private fun historyIndex(history: MutableIntState) = history.intValue
private fun setEditing(editing: MutableState<String>, s: String) { editing.value = s }
private fun editingText(editing: MutableState<String>) = editing.value
private fun setApplyEdit(applyEdit: MutableState<((String) -> Unit)?>, f: ((String) -> Unit)?) { applyEdit.value = f }
private fun currentApplyEdit(applyEdit: MutableState<((String) -> Unit)?>) = applyEdit.value
private fun setArchive(archive: MutableState<String>, s: String) { archive.value = s }
private fun archiveText(archive: MutableState<String>) = archive.value
private fun setRetry(retry: MutableState<Boolean>, open: Boolean) { retry.value = open }
private fun selectTab(tab: MutableIntState, i: Int) { tab.intValue = i }
/** Plays from the item's start (ms) and copies the player's position into pos. */
fun listen(p: ExoPlayer, pos: MutableLongState, item: JSONObject) { p.seekTo(item.getLong("start")); p.play(); pos.longValue = p.currentPosition }
private fun readModel(model: MutableState<String?>) = model.value
private fun writeModel(model: MutableState<String?>, s: String) { model.value = s }
private fun readChecked(checked: MutableState<Boolean>) = checked.value
private fun writeChecked(checked: MutableState<Boolean>, value: Boolean) { checked.value = value }
private fun readMode(mode: MutableIntState) = mode.intValue
private fun clearChecked(checked: MutableState<Boolean>) { writeChecked(checked, false) }
private fun selectMode(i: Int, mode: MutableIntState) { writeMode(mode, i) }

@Composable
private fun AnalysisLabel(text: String) {
    Text(text)
}

private fun runAnalysis(
    app: Library,
    r: JSONObject,
    mode: MutableIntState,
    model: MutableState<String?>,
) {
    val modes = listOf("Auto", "Conversation", "PersonalNote")
    val selectedMode = readMode(mode)
    // The int state indexes the list, so 1 gives "Conversation"; any value outside 0 to 2 throws
    // IndexOutOfBoundsException.
    val type = modes[selectedMode]
    // Throws NullPointerException when no model has been written yet.
    val modelName = readModel(model)!!
    app.analyze(r, type, modelName)
}

/*
 * Builds the detail screen of a recording: a row of three tabs whose selection lives in one shared
 * MutableIntState, plus the lazy-list content of the transcript. Tab clicks and the report button
 * both write that state, the recognize button raises the retry flag, and tapping a segment seeks
 * the ExoPlayer and copies the new position into pos.
 */

/**
 * Must be called inside a Row, since each tab takes its share of the row width through weight.
 */
@Composable
private fun RowScope.DetailTabs(tab: MutableIntState) {
    // The middle tab gets weight 1.45 against 1 for the other two, so it takes about 42% of the
    // row (1.45 of 3.45).
    listOf("Анализ", "Стенограмма", "Отметки").forEachIndexed { i, s ->
        Column(
            Modifier
                .weight(if (i == 1) 1.45f else 1f)
                .clickable(onClick = remember(i) { { tab.intValue = i } })
                .heightIn(min = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The selected tab is drawn in ink with a 2 dp divider and the others in gray with a 1
            // dp outline divider, so colour and line thickness are the only signs of selection.
            Text(s, Modifier.padding(vertical = 12.dp), color = if (tab.intValue == i) ink else gray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            HorizontalDivider(thickness = if (tab.intValue == i) 2.dp else 1.dp, color = if (tab.intValue == i) ink else MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * Tapping a segment seeks to its start, which is already in milliseconds; a missing start gives 0.
 * The pencil fills editing with the segment's text and applyEdit with a callback that stores the
 * result as that segment's edit.
 */
private fun LazyListScope.detailList(parts: List<JSONObject>, asr: String, report: JSONObject?, busy: Boolean, query: MutableState<String>, tab: MutableIntState, retry: MutableState<Boolean>, p: ExoPlayer, pos: MutableLongState, app: Library, id: String, editing: MutableState<String>, applyEdit: MutableState<((String) -> Unit)?>) {
    // The search field appears only when there are segments; matching ignores case, and an empty
    // query keeps every segment.
    if (parts.isNotEmpty()) item { OutlinedTextField(query.value, remember { { s: String -> query.value = s } }, Modifier.fillMaxWidth().padding(vertical = 10.dp), singleLine = true, placeholder = { Text("Искать по тексту") }) }
    // This button only switches to the first tab and does not build the report itself.
    if (asr == "Готово" && report == null && !busy) item { TextButton({ tab.intValue = 0 }) { Text("Создать отчёт") } }
    // Shown only when there are no segments and recognition is not in progress.
    if (parts.isEmpty() && asr != "Распознавание") item { TextButton({ retry.value = true }) { Text("Распознать") } }
    // Segments whose text contains the search query, keyed by segment id
    itemsIndexed(parts.filter { body(it).contains(query.value, true) }, key = { _, s -> id(s) }) { _, s -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) { Text(body(s), Modifier.weight(1f).clickable { val start = s.optLong("start"); p.seekTo(start); pos.longValue = start }); IconButton({ editing.value = body(s); applyEdit.value = { text -> app.change(id) { parts().first { it.id() == s.id() }.put("edit", text) } } }) { Icon(Icons.Outlined.Edit, "исправить") } } }
}

/*
 * Shows the analysis controls for one JSON record and holds a small helper that clears a stored
 * edit callback. AnalysisControls keeps three remembered states: the model name from provider(), a
 * flag saying whether the check has run, and the selected mode index. The launched effect fills
 * the model on first show and after each retry. The UI then shows either the checking or
 * unavailable message, or the route note, mode chips and send button.
 */

// The AnalysisControls composable shows the analysis status, the error or result text,
// the retry and send buttons, and the mode chips.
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
        if (checked.value) TextButton(onClick = { clearChecked(checked) }) { Text("Проверить снова") }
    } else {
        // The route note depends only on the "local/" prefix: a model named "local/x" gets the
        // connected-computer message, and any other name gets the server message.
        val route = if (model.value?.startsWith("local/") == true) "Текст будет передан на подключённый компьютер." else "Текст будет передан через сервер Речиума в OpenCode Go."
        Label(route + " Модель — ${model.value}. Сверяйте результат с аудио.", modifier = Modifier.padding(top = 16.dp))
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            listOf("Авто", "Встреча", "Заметка").forEachIndexed { i, txt -> FilterChip(selected = mode.intValue == i, onClick = { selectMode(i, mode) }, label = { AnalysisLabel(txt) }, modifier = Modifier.padding(end = 8.dp)) }
        }
        Button(onClick = { runAnalysis(app, r, mode, model) }, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) { Text("Отправить на анализ") }
    }
}

/**
 * Setting the state to null leaves no edit callback stored.
 */
private fun clearApplyEdit(applyEdit: MutableState<((String) -> Unit)?>) { applyEdit.value = null }

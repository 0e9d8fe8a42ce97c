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
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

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

/*
 * Draws the two main Compose screens: the record list with search, import and start controls, and
 * the live recording screen with timer, level wave, draft text, marks and pause and stop buttons.
 * Both read the Library from LocalLibrary and collect its records, live, open and notice values
 * with collectAsState, so any change to them recomposes the UI. Root picks one screen by priority:
 * a live recording first, then an opened record, then settings, then the list. User actions go
 * back to the Library by writing open or notice, by calling change, share or importAudio, or by
 * sending Recorder intents through command.
 */

val red = Color(0xFFCB3030)
/**
 * There is no default Library: reading this outside a provider throws through error, so a Library
 * must be provided above Root and Active.
 */
val LocalLibrary = staticCompositionLocalOf<Library> { error("app") }

/**
 * Both colors are read from the current Material scheme on every use, so they follow the dark or
 * light theme, and they can only be read during composition.
 */
val ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val gray: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Formats the record's created epoch milliseconds with a Russian-locale formatter built anew on
 * each call; getLong throws if created is absent.
 */
fun date(r: JSONObject, pattern: String) = SimpleDateFormat(pattern, Locale.forLanguageTag("ru")).format(Date(r.getLong("created")))
/**
 * A stored name wins, then the report's title, then a time-based label when report returns null.
 * If a report has no title, optString gives an empty string and the fallback is not used. The
 * fallback is built even when name exists.
 */
val title: JSONObject.() -> String = { optString("name", report(this)?.optString("title") ?: "Запись · ${date(this, "HH:mm")}") }
/**
 * listOfNotNull drops the report half when report is null. getJSONArray throws if a report lacks
 * items. The result serves both as search text and as the search snippet.
 */
fun JSONObject.description() = listOfNotNull(report(this)?.getJSONArray("items")?.rows()?.joinToString(" ") { "${it.optString("title")} ${it.body()}" }, parts(this).joinToString(" ") { it.body() }).joinToString(" ").trim()
/**
 * Only start uses startForegroundService, which obliges the service to go foreground promptly;
 * other actions use plain startService. The click extra carries the press time.
 */
fun Library.command(key: String, time: Long = now()) {
    val i = Intent(this, Recorder::class.java).setAction(key).putExtra("click", time)
    if (key == "start") startForegroundService(i) else startService(i)
}

/** Shares the record's text through the system share sheet. */
fun Library.share(r: JSONObject) = startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, r.document(false)), r.title()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * The text around the first case-insensitive match of query, with the match in bold. Closeness:
 * the query's share, in percent, of the whole words that the match touches ("баз" in "базилик"
 * gives 42); no match gives 0.
 */
fun String.markFound(query: String, onScore: (Int) -> Unit): AnnotatedString {
    val at = indexOf(query, ignoreCase = true)
    if (at < 0 || query.isEmpty()) return AnnotatedString(take(160)).also { onScore(0) }
    var start = at
    while (start > 0 && this[start - 1].isLetterOrDigit()) start--
    var end = at + query.length
    while (end < length && this[end].isLetterOrDigit()) end++
    onScore(100 * query.length / (end - start))
    val from = (at - 40).coerceAtLeast(0)
    return buildAnnotatedString {
        if (from > 0) append("…")
        append(substring(from, at))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(substring(at, at + query.length)) }
        append(substring(at + query.length, (at + query.length + 120).coerceAtMost(this@markFound.length)))
    }
}

/** The small busy mark of a record still being processed. */
@Composable fun Running(color: Color, size: Dp) = CircularProgressIndicator(Modifier.size(size), color, strokeWidth = 2.dp)

@Composable fun Label(value: String, modifier: Modifier = Modifier) = Text(value, modifier, color = gray, fontSize = 13.sp, lineHeight = 19.sp)
@Composable fun Heading(value: String) = Text(value, Modifier.padding(vertical = 12.dp), fontSize = 29.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp, lineHeight = 35.sp)
@Composable fun RowLine(content: @Composable RowScope.() -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, content = content)

/**
 * The name picks the drawing and also becomes the accessibility description; any unlisted name
 * falls to the else branch, a right-pointing triangle.
 */
@Composable fun Glyph(name: String, click: () -> Unit) {
    // ink is composable, so it is read here; the Canvas draw lambda is not a composable scope.
    val c = ink
    IconButton(click, Modifier.semantics { contentDescription = name }) {
        Canvas(Modifier.size(24.dp)) {
            // Icons are drawn on a 24-unit grid scaled to the canvas width.
            val scale = size.width / 24
            // Coordinates and stroke widths are both scaled. For a 48 px canvas, scale is 2, so
            // line(3,8,21,8) runs from (6,16) to (42,16) px.
            fun line(x: Int, y: Int, a: Int, b: Int) = drawLine(c, Offset(x * scale, y * scale), Offset(a * scale, b * scale), 1.8f * scale, cap = StrokeCap.Round)
            fun circle(radius: Float, x: Int = 12, y: Int = 12) = drawCircle(c, radius * scale, Offset(x * scale, y * scale), style = Stroke(1.7f * scale))
            when (name) {
                "Настройки" -> { line(3,8,21,8); line(3,16,21,16); line(8,5,8,11); line(16,13,16,19) }
                "Поиск" -> { circle(7f, 10, 10); line(15,15,21,21) }
                "Импорт" -> { line(12,3,12,16); line(7,11,12,16); line(17,11,12,16); line(4,20,20,20) }
                "Назад" -> { line(5,12,20,12); line(5,12,12,5); line(5,12,12,19) }
                "Ещё" -> repeat(3) { drawCircle(c, 2f * scale, Offset((5 + it * 7) * scale, 12 * scale)) }
                "Пауза" -> { line(9,5,9,19); line(15,5,15,19) }
                else -> { line(6,4,19,12); line(6,20,19,12); line(6,4,6,20) }
            }
        }
    }
}

/**
 * progress is the fraction of bars drawn in ink; the rest use outlineVariant, so the default of 1
 * colors every bar.
 */
@Composable fun Wave(levels: List<Float>, progress: Float = 1f) {
    val c = ink; val inactive = MaterialTheme.colorScheme.outlineVariant
    Canvas(Modifier.fillMaxWidth().height(64.dp)) {
        // The width is split into 64 equal slots, and each bar's stroke is 55% of its slot.
        val bar = size.width / 64
        // The last 64 levels are shown, right-aligned.
        repeat(64) { i ->
            val height = maxOf(1.dp.toPx(), (levels.getOrNull(i - 64 + levels.size) ?: 0f) * size.height * 0.48f)
            // Bar i is active while i/64 < progress, so progress 0.5 colors bars 0–31.
            drawLine(if (i / 64f < progress) c else inactive, Offset((i + .5f) * bar, center.y - height), Offset((i + .5f) * bar, center.y + height), bar * .55f, cap = StrokeCap.Round)
        }
    }
}

@Composable fun ColumnScope.Root(dark: Boolean, toggle: (Boolean) -> Unit) {
    val app = LocalLibrary.current
    val records by app.records.collectAsState(); val live by app.live.collectAsState(); val openId by app.open.collectAsState(); val notice by app.notice.collectAsState()
    var settings by rememberSaveable { mutableStateOf(false) }
    // openId may name a record that is no longer in records; then open is null and the screen
    // falls through to settings or the list.
    val open = records.firstOrNull { id(it) == openId }
    // Copied to a plain val because a delegated property cannot be smart-cast to non-null in the
    // when below.
    val currentLive = live

    // Back is never intercepted while recording. Otherwise it closes settings and the opened
    // record together.
    BackHandler(currentLive == null && (settings || openId != null)) { settings = false; app.open.value = null }

    when {
        currentLive != null -> Active(currentLive)
        // Keying by id discards Detail's remembered state when a different record opens.
        open != null -> key(id(open)) { Detail(open) }
        settings -> Settings(dark, toggle) { settings = false }
        else -> {
            // uri is null when the picker is cancelled, and then nothing is imported.
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) app.importAudio(uri) }
            val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                // Microphone access is checked again instead of reading the result map, so a
                // denied notification permission does not block recording.
                if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) app.command("start")
                else app.notice.value = "Разрешите доступ к микрофону в настройках Android."
            }
            var searching by rememberSaveable { mutableStateOf(false) }
            var query by rememberSaveable { mutableStateOf("") }
            // Composed after the outer handler, so while searching this one takes the back press
            // first and clears the query.
            BackHandler(searching) { searching = false; query = "" }

            RowLine {
                Text("речиум.", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
                // Toggling search either way clears the query.
                Glyph("Поиск") { searching = !searching; query = "" }
                Glyph("Настройки") { settings = true }
            }
            if (searching) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Поиск") }, singleLine = true) else Heading("Записи")

            // Notices hide themselves after a while, except the import progress notice.
            LaunchedEffect(notice) { if (notice.isNotEmpty() && notice != "Импорт аудио…") { delay(4500); app.notice.compareAndSet(notice, "") } }
            if (notice.isNotEmpty()) Label(notice, Modifier.clickable { app.notice.value = "" }.padding(vertical = 12.dp))

            // Records still flagged active are hidden. Matching is case-insensitive over title
            // plus description; an empty query matches every record. The list is recomputed only
            // when records or query change.
            val visible = remember(records, query) { records.filter { !it.optBoolean("active") && "${it.title()} ${it.description()}".contains(query, true) } }
            if (visible.isEmpty()) Column(Modifier.weight(1f).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(if (searching) "Ничего не найдено" else "Здесь будут ваши записи", fontWeight = FontWeight.Medium)
                if (!searching) Label("Начните запись или добавьте аудиофайл", Modifier.padding(top = 6.dp))
            } else {
                // Keying items by record id keeps per-row state such as confidence attached to the
                // right record when the list changes.
                LazyColumn(Modifier.weight(1f)) { itemsIndexed(visible, { _, r -> id(r) }) { _, r ->
                    val rid = id(r)
                    // A tap opens the record through open; a long press shares it.
                    Column(Modifier.fillMaxWidth().combinedClickable(onClick = { app.open.value = rid }, onLongClick = { app.share(r) }).padding(vertical = 16.dp)) {
                        RowLine {
                            Column(Modifier.weight(1f)) {
                                if (query.isEmpty()) { Label(date(r, "dd.MM · HH:mm"), Modifier.fillMaxWidth()); Text(r.title(), fontSize = 17.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold) }
                                else {
                                    Label("${date(r, "dd.MM · HH:mm")} · запись", Modifier.fillMaxWidth())
                                    // Keyed by rid so each row keeps its own score; markFound
                                    // reports it through the callback while building the snippet.
                                    var confidence by remember(rid) { mutableStateOf(0) }
                                    Text(r.description().markFound(query) { score -> confidence = score }, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, lineHeight = 22.sp)
                                    Label("Близость ${confidence} %")
                                }
                            }
                            when { r.has("asrError") || r.optString("error").isNotEmpty() -> Text("×", color = MaterialTheme.colorScheme.error, fontSize = 22.sp); r.optString("asr") == "Распознавание" || r.optBoolean("thinking") -> Running(gray, 22.dp); else -> Box(Modifier.size(8.dp), Alignment.Center) { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.outlineVariant, CircleShape)) } }
                        }
                    }
                } }
            }

            Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button({
                    // POST_NOTIFICATIONS is requested only from API 33, the level where it is a
                    // runtime permission.
                    if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) app.command("start")
                    else permissions.launch(if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS) else arrayOf(Manifest.permission.RECORD_AUDIO))
                }, Modifier.weight(1f).heightIn(min = 60.dp)) { Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.onPrimary, CircleShape)); Spacer(Modifier.width(10.dp)); Text("Начать запись") } }
                // OpenDocument is limited to audio MIME types.
                Glyph("Импорт") { picker.launch(arrayOf("audio/*")) }
            }
        }
    }
}

/**
 * Returns without drawing until the live id shows up in records.
 */
@Composable fun ColumnScope.Active(l: Live) {
    val app = LocalLibrary.current; val records by app.records.collectAsState(); val r = records.firstOrNull { id(it) == l.id } ?: return
    var show by rememberSaveable { mutableStateOf(true) }
    val parts = remember(r) { parts(r) }
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
        Text(if (l.paused) "Пауза" else "Идёт запись", Modifier.padding(top = 28.dp), color = if (l.paused) gray else MaterialTheme.colorScheme.error)
        // From one hour (3,600,000 ms) the font shrinks so the longer timestamp fits; tnum keeps
        // digit widths fixed so the timer does not jitter.
        Text(timestamp(l.ms), fontSize = if (l.ms >= 3_600_000) 42.sp else 60.sp, lineHeight = 82.sp, style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"))
        Label(l.warning.ifEmpty { "Аудио сохраняется на телефоне" })
        Spacer(Modifier.height(16.dp)); Wave(l.levels); Spacer(Modifier.height(12.dp))
    }
    RowLine { Text("Черновик", Modifier.weight(1f), fontWeight = FontWeight.SemiBold); TextButton({ show = !show }) { Text(if (show) "Скрыть" else "Показать") } }
    val listState = rememberLazyListState()
    // Jumps to the newest part whenever the part count changes or the draft is shown again.
    LaunchedEffect(parts.size, show) { if (show && parts.isNotEmpty()) listState.scrollToItem(parts.lastIndex) }
    LazyColumn(Modifier.weight(1f), state = listState) {
        // With no parts yet, the record's asr string is shown instead.
        if (show && parts.isEmpty()) item { Label(r.optString("asr")) }
        if (show) items(parts) { part ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) { Text(timestamp(part.getLong("start")), Modifier.width(46.dp), color = gray, fontSize = 11.sp); Text(part.body()) }
        }
    }
    // Stores a mark at the current position l.ms with wall-clock creation time through change;
    // getJSONArray throws if marks is absent. The count is read from r, so it rises once records
    // emits the changed record.
    TextButton({ app.change(l.id) { getJSONArray("marks").put(JSONObject().put("start", l.ms).put("created", System.currentTimeMillis())) } }, Modifier.align(Alignment.CenterHorizontally)) { Text("＋ Отметка · ${r.getJSONArray("marks").length()}") }
    Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The same pause action is sent whether pausing or resuming; only the label follows
        // l.paused.
        OutlinedButton({ app.command("pause") }, Modifier.weight(1f).heightIn(min = 56.dp), contentPadding = PaddingValues(8.dp)) { Text(if (l.paused) "Продолжить" else "Пауза") }
        Button({ app.command("stop") }, Modifier.weight(1f).heightIn(min = 56.dp)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.onError, RoundedCornerShape(2.dp))); Text("Завершить", maxLines = 1) } }
    }
}

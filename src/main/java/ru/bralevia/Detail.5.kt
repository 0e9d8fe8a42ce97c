/*
 * Builds the Compose pieces of a recording's detail screen from report JSON, and drives playback
 * by sending an ExoPlayer and a shared position state to listen. The marks list reveals each
 * line's text only once playback has passed it. Version, retry and edit actions work through
 * shared MutableState holders: startEdit fills the editing text and the applyEdit callback that
 * EditDialog later calls. Each dialog clears its state on every way out.
 */
package ru.bralevia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject

/**
 * Adds one card per speaker mark. Clicking a card plays from that mark.
 */
fun LazyListScope.marks(r: JSONObject, p: ExoPlayer, pos: MutableLongState) {
    val marks = r.getJSONArray("marks").rows()
    if (marks.isEmpty())
        // The notice is only added for an empty list, and itemsIndexed then adds nothing.
        item { Text("Говорящий не размечен") }
    itemsIndexed(marks) { _, m ->
        val end = m.getLong("end")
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

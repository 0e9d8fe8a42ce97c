/*
 * Builds the top bar of a recording's detail screen: back, the editable title, play controls, a
 * theme toggle and an overflow menu. Header owns the MutableState flags and passes them to
 * detailMenu, which only sets them. Header reads them on the next recomposition to show the
 * rename, delete, retry and diff dialogs. Renaming uses two states together: editing holds the
 * text and applyEdit holds the callback that stores it.
 */
package ru.bralevia

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
    val archive = remember { mutableStateOf(Normal) }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(app::finish) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
        title1(Modifier, r, editing)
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
        NameAlert(editing, applyEdit)
    }
    retryAlert(retry, r, id, app)
    diffAlert(archive)
}

/**
 * Tapping the title copies it into editing, which opens the rename dialog; applyEdit is left as it
 * was, starting as the no-op from rememberCallback.
 */
@Composable
private fun title1(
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
                tool({ confirming.value = false }, { TextIcon("⏹ Остановить", 16) })
            },
            dismissButton = { TextButton({ confirming.value = false }) { Text("Отмена") } },
            title = { Text("Удалить «${title(r)}»?") },
            text = { Text("Транскрипт, замены и заметки пропадут.") },
        )
    }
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
    applyEdit: MutableState<(String) -> Unit>,
    export: (String, String) -> Unit,
    archive: MutableState<String>,
    retry: MutableState<Boolean>,
) {
    DropdownMenu(menu.value, { menu.value = false }) {
        // Puts the text on the system clipboard
        fun copy(s: String) {
            app.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Речиум", s))
        }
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
                copy(document(r, false))
            })
            // With created = 1700000000000, "md" exports bralevia-1700000000000.md from document(r,
            // true), and "txt" uses document(r, false).
            listOf("txt", "md").forEach { ext ->
                DropdownMenuItem(text = { Text("Экспорт ${ext.uppercase()}") }, onClick = {
                    menu.value = false
                    export("bralevia-${r.getLong("created")}.$ext", document(r, ext == "md"))
                })
            }
        }
        // Loads app.previous(id) into archive, which Header passes to diffAlert.
        if (app.hasArchive(id)) {
            DropdownMenuItem(text = { Text("Изменения файла") }, onClick = {
                menu.value = false
                archive.value = app.previous(id)
            })
        }
        // Retrying is not offered while recognition is running
        if (asr != "Распознавание" && !busy) {
            // Only raises the retry flag, and retryAlert then shows a dialog for it.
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
private fun rememberCallback() = remember { mutableStateOf<(String) -> Unit>({}) }

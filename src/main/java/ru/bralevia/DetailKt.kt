/*
 * Builds the detail screen of a recording: a row of three tabs whose selection lives in one shared
 * MutableIntState, plus the lazy-list content of the transcript. Tab clicks and the report button
 * both write that state, the recognize button raises the retry flag, and tapping a segment seeks
 * the ExoPlayer and copies the new position into pos.
 */
package ru.bralevia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject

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
 * Tapping a segment seeks to its start in seconds times 1000, so a start of 12.5 seeks to 12500
 * ms; a missing start makes optDouble return NaN, which converts to 0.
 */
private fun LazyListScope.detailList(parts: List<JSONObject>, asr: String, report: JSONObject?, busy: Boolean, query: MutableState<String>, tab: MutableIntState, retry: MutableState<Boolean>, p: ExoPlayer, pos: MutableLongState, app: Library, id: String, editing: MutableState<String?>, applyEdit: MutableState<Boolean>) {
    // The search field appears only when there are segments; matching ignores case, and an empty
    // query keeps every segment.
    if (parts.isNotEmpty()) item { OutlinedTextField(query.value, remember { { s: String -> query.value = s } }, Modifier.fillMaxWidth().padding(vertical = 10.dp), singleLine = true, placeholder = { Text("Искать по тексту") }) }
    // This button only switches to the first tab and does not build the report itself.
    if (asr == "Готово" && report == null && !busy) item { TextButton({ tab.intValue = 0 }) { Text("Создать отчёт") } }
    // Shown only when there are no segments and recognition is not in progress.
    if (parts.isEmpty() && asr != "Распознавание") item { TextButton({ retry.value = true }) { Text("Распознать") } }
    // Segments whose text contains the search query, keyed by segment id
    itemsIndexed(parts.filter { body(it).contains(query.value, true) }, key = { _, s -> id(s) }) { _, s -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) { Text(body(s), Modifier.weight(1f).clickable { val start = (s.optDouble("start") * 1000).toLong(); p.seekTo(start); pos.longValue = start }); IconButton({ editing.value = id(s) }) { Icon(Icons.Outlined.Edit, "исправить") } } }
}

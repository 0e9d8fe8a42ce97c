/*
 * Wraps Compose state reads and writes in small helpers, shows a text label, and passes a mode
 * name and a model string to app.analyze; runAnalysis needs both states filled first.
 */
package ru.bralevia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Analysis controls of the Detail screen: their state readers and writers,
// the text label and the analysis action.

private fun writeMode(mode: MutableIntState, i: Int) { mode.intValue = i }
private fun readModel(model: MutableState<String?>) = model.value
private fun writeModel(model: MutableState<String?>, s: String) { model.value = s }
private fun readChecked(checked: MutableState<Boolean>) = checked.value
private fun writeChecked(checked: MutableState<Boolean>, z: Boolean) { checked.value = z }
private fun readMode(mode: MutableIntState) = mode.intValue
private fun clearChecked(checked: MutableState<Boolean>) { writeChecked(checked, false) }
private fun selectMode(i: Int, mode: MutableIntState) { writeMode(mode, i) }

@Composable
private fun AnalysisLabel(t: String) {
    androidx.compose.material3.Text(t)
}

private fun runAnalysis(
    app: Library,
    r: org.json.JSONObject,
    mode: MutableIntState,
    model: MutableState<String?>,
) {
    val modes = listOf("Auto", "Conversation", "PersonalNote")
    val selectedMode = readMode(mode)
    // The int state indexes the list, so 1 gives "Conversation"; any value outside 0 to 2 throws
    // IndexOutOfBoundsException.
    val m = modes[selectedMode]
    // Throws NullPointerException when no model has been written yet.
    val md = readModel(model)!!
    app.analyze(r, m, md)
}

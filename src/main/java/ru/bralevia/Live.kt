/*
 * Immutable state value holding an id, elapsed milliseconds, pause flag, levels and warning text.
 */
package ru.bralevia

data class Live(
    val id: String,
    val ms: Long = 0,
    val paused: Boolean = false,
    val levels: List<Float> = emptyList(),
    val warning: String = "",
)

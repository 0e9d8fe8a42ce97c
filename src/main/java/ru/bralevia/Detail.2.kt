/*
 * Connects an ExoPlayer to Compose state for a playback screen. PlaybackListener copies the
 * player's playing flag and error status into two MutableState<Boolean> values, and playerEffect
 * registers it inside a DisposableEffect. The drag helpers hold a fraction while the user scrubs
 * and seek only when the drag ends. playbackRow reads this state to draw play or pause, the time
 * as progress times duration, and a button that cycles SPEEDS.
 */
package ru.bralevia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private var MutableState<Boolean>.isPlaying: Boolean get() = value
                                          set(value) { this.value = value }
private var MutableState<Boolean>.isFailed: Boolean get() = value
                                         set(value) { this.value = value }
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

/*
 * Mirrors ExoPlayer events into MainActivity's UI, watchdogs and error counters. Events are
 * dropped whenever the player's current item URI differs from activity.playingUrl. Buffering shows
 * the loading bar and arms the stall watchdog. Ready cancels both watchdogs and resets the error
 * counters. An error retries the same channel up to three times, 2 s apart. After that it records
 * a failure and zaps onward until the consecutive failures exceed the channel count. Track changes
 * are passed on to applyHighestQuality.
 */
package com.cyvitec.torogoztv

import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class StartAppPlayerListener(
    private val exo: ExoPlayer,
    private val activity: MainActivity
) : Player.Listener {

    // Sin URI del ítem actual se considera vigente.
    private fun liveItemIsCurrent(): Boolean {
        val uri = exo.currentMediaItem?.localConfiguration?.uri?.toString() ?: return true
        // Any mismatch returns false, including a null playingUrl.
        return uri == activity.playingUrl
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (!liveItemIsCurrent()) return
        activity.loadingBar.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        // Only STATE_READY sets this flag. Buffering, idle and ended all clear it.
        activity.playingReady = (state == Player.STATE_READY)
        when (state) {
            Player.STATE_BUFFERING ->
                activity.playingUrl?.let { activity.armStallWatchdog(it) }
            Player.STATE_READY -> {
                activity.cancelStallWatchdog()
                activity.cancelZapWatchdog()
            }
        }
        // Resetting both counters here means a later error starts again at attempt 1, and the zap
        // chain count starts over.
        if (state == Player.STATE_READY) {
            activity.consecutiveErrors = 0
            activity.errorRetries = 0
            activity.hideStatus()
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        activity.applyHighestQuality(tracks)
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!liveItemIsCurrent()) return
        activity.playingReady = false
        activity.cancelZapWatchdog()
        activity.loadingBar.visibility = View.GONE
        // Hasta 3 reintentos del mismo canal antes de registrar el fallo.
        val current = activity.channels.getOrNull(activity.currentIndex)
        // A retry happens while errorRetries is 0, 1 or 2, so the fourth error in a row falls
        // through to the zap path.
        if (current != null && activity.errorRetries < 3) {
            activity.errorRetries++
            activity.showStatus(
                "Reconectando… intento ${activity.errorRetries} de 3",
                false
            )
            // Captured now so the delayed runnable can tell whether another channel was started in
            // the meantime.
            val gen = activity.playGeneration
            // Cancela un reintento pendiente antes de programar el nuevo.
            activity.retryRunnable?.let { activity.handler.removeCallbacks(it) }
            activity.retryRunnable = Runnable {
                if (activity.playGeneration != gen) return@Runnable // hubo zap mientras esperábamos
                // It also stops if playingUrl moved to a different channel during the 2 s wait.
                if (activity.playingUrl != current.url) return@Runnable
                val p = activity.player ?: return@Runnable
                p.setMediaItem(MediaItem.fromUri(current.url))
                p.prepare()
                p.play()
            }
            activity.handler.postDelayed(
                activity.retryRunnable!!,
                2000L
            )
            return
        }
        // ── reintentos agotados: se registra el fallo y se pasa al siguiente ──
        activity.errorRetries = 0
        // applyDeadChanges runs only when recordFailure returns true.
        if (current != null && activity.recordFailure(current.url, true))
            activity.applyDeadChanges()

        activity.consecutiveErrors++
        val next = activity.nextInZapList(1)
        // With 10 channels, the eleventh consecutive failure stops zapping and shows error_canal
        // instead.
        if (next >= 0 && activity.consecutiveErrors <= activity.channels.size) {
            activity.showStatus("Este canal no tiene señal. Pasando al siguiente…", false)
            activity.handler.postDelayed({ activity.hideStatus() },
                3000L)
            activity.playChannel(next)
        } else {
            activity.showStatus(activity.getString(R.string.error_canal), false)
            activity.handler.postDelayed({ activity.hideStatus() }, 4000)
        }
    }
}

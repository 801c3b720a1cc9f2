package br.com.renlelor.chat

import android.app.Dialog
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import kotlin.jvm.internal.Ref

// Atualiza a barra e o tempo a cada 200 ms enquanto o diálogo estiver aberto.

class FullScreenVideoProgressTask(
    private val dlg: Dialog,
    private val videoView: VideoView,
    private val userScrubbing: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val tvCurrentTime: TextView,
    private val activity: ChatActivity,
    private val progressHandler: Handler
) : Runnable {
    override fun run() {
        // Once the dialog is closed the task stops rescheduling itself, which ends the loop.
        if (!dlg.isShowing) return
        try {
            if (videoView.isPlaying && !userScrubbing.element) {
                val pos = videoView.currentPosition.coerceAtLeast(0)
                seekBar.progress = pos
                tvCurrentTime.text = activity.formatMediaDuration(pos)
            }
        } catch (_: Exception) {}
        // It reposts every 200 ms even while paused, so updates resume when playback restarts.
        progressHandler.postDelayed(this, 200)
    }
}

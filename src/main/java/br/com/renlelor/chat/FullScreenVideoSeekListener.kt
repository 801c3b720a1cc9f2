package br.com.renlelor.chat

import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import kotlin.jvm.internal.Ref

// Atualiza o tempo exibido durante o arraste e faz o seek ao soltar.

class FullScreenVideoSeekListener(
    private val tvCurrentTime: TextView,
    private val activity: ChatActivity,
    private val userScrubbing: Ref.BooleanRef,
    private val videoView: VideoView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Only user drags update the label here. During playback the progress task sets the
            // label itself.
            tvCurrentTime.text = activity.formatMediaDuration(progress)
        }
    }

    /**
     * While this is true, the progress task leaves the thumb and label alone.
     */
    override fun onStartTrackingTouch(sb: SeekBar?) { userScrubbing.element = true }

    override fun onStopTrackingTouch(sb: SeekBar?) {
        userScrubbing.element = false
        // The seek happens once on release, not on every drag step.
        try { sb?.let { videoView.seekTo(it.progress) } } catch (_: Exception) {}
    }
}

package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Handles a tap at a fraction along a voice note's waveform. It seeks in place only while that
 * note is playing; otherwise it delegates to ChatActivity.handleVoicePlayerTap. Messages with an
 * empty mediaId are ignored.
 */
internal class VoiceWaveformTapHandler(
    private val message: ChatMessage,
    private val activity: ChatActivity,
    private val waveformViewRef: Ref.ObjectRef<ChatActivity.VoiceWaveformView>,
    private val durMs: Int,
    private val btnPlayPauseRef: Ref.ObjectRef<ChatActivity.VoicePlayButtonView>,
) : Function1<Float, Unit> {
    override fun invoke(fraction: Float) {
        if (!message.mediaId.isEmpty()) {
            val voicePlaybackSnapshot: AudioCallEngine.VoicePlaybackSnapshot? =
                AudioCallEngine.getVoicePlaybackSnapshot(message.mediaId)
            // A paused snapshot is not enough here; only isPlaying seeks in place.
            if (voicePlaybackSnapshot != null && voicePlaybackSnapshot.isPlaying) {
                AudioCallEngine.seekVoiceNotePlayback(message.mediaId, fraction)
                activity.updateVoiceBubblesPlaybackUi()
            } else {
                // Passes the Ref wrappers rather than their values, together with the duration and
                // tapped fraction.
                ChatActivity.handleVoicePlayerTap(activity, message, waveformViewRef, durMs,
                    btnPlayPauseRef, fraction)
            }
        }
    }
}

/*
 * Handles a scrub to a fraction along a voice note's waveform. Messages with an empty mediaId are
 * ignored.
 */
package br.com.renlelor.chat

internal class VoiceWaveformScrubHandler(
    private val message: ChatMessage,
    private val activity: ChatActivity,
    private val view: ChatActivity.VoiceWaveformView,
) : Function1<Float, Unit> {
    override fun invoke(fraction: Float) {
        if (!message.mediaId.isEmpty()) {
            // A non-null snapshot means the engine holds playback for this note, so the seek goes
            // there and the bubbles refresh; otherwise the fraction is only stored on the view.
            if (AudioCallEngine.getVoicePlaybackSnapshot(message.mediaId) != null) {
                AudioCallEngine.seekVoiceNotePlayback(message.mediaId, fraction)
                activity.updateVoiceBubblesPlaybackUi()
            } else {
                view.setUserScrubbedFraction(fraction)
            }
        }
    }
}

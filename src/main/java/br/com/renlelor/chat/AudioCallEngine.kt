// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Call audio over the WebSocket, ringing, and voice-note playback state (Services-Calls-Manifest.md §3). */
object AudioCallEngine {

    /** Playback state of one voice note, by media id. */
    data class VoicePlaybackSnapshot(
        val mediaId: String,
        val positionMs: Int,
        val durationMs: Int,
        val isPlaying: Boolean
    )

    // ---- called by existing files

    fun isSpeakerphone(): AtomicBoolean = TODO("scaffold")

    fun setSpeakerphone(ctx: Context, on: Boolean): Unit = TODO("scaffold")

    fun isMuted(): AtomicBoolean = TODO("scaffold")

    fun setMuted(m: Boolean): Unit = TODO("scaffold")

    fun setExplicitBenchTestTone(on: Boolean): Unit = TODO("scaffold")

    /** Called under the Prefs lock; must not block. */
    fun stopRinging(): Unit = TODO("scaffold")

    /** Raw PCM of one remote frame (header already stripped); called under the Prefs lock. */
    fun onRemotePcmRawFrame(pcm: ByteArray): Unit = TODO("scaffold")

    fun getVoicePlaybackSnapshot(mediaId: String): VoicePlaybackSnapshot? = TODO("scaffold")

    fun seekVoiceNotePlayback(mediaId: String, fraction: Float): Unit = TODO("scaffold")

    // ---- service-only members (RenlelorConnectionService)

    /** true if the app itself rings (CallAlertRules.avisoDaChamadaQueChega). */
    fun startRinging(ctx: Context): Boolean = TODO("scaffold")

    fun startCall(ctx: Context, callId: String, sink: (JSONObject) -> Unit = ConfirmedAudioSender): Unit = TODO("scaffold")

    fun stopCall(): Unit = TODO("scaffold")

    fun isRunning(): Boolean = TODO("scaffold")

    /** elapsedRealtime of the last remote frame, 0 if none. */
    fun lastRemoteFrameElapsedMs(): Long = TODO("scaffold")
}

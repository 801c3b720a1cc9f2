/*
 * Singleton that carries call audio on three worker threads per call. capture reads 640-byte mono
 * 16 kHz frames from the microphone, base64-encodes them and hands them to confirmedAudioSender.
 * playback drains the queue filled by onRemotePcmRawFrame into an AudioTrack, and telemetry posts
 * counters once a second. Each startCall takes a new sessionId, and each thread loops only while
 * live(session) holds, so stopCall or a newer call ends the old threads without joining them. It
 * also rings with tone and vibration, and plays voice notes through one MediaPlayer on the main
 * thread with a 100 ms progress tick.
 */
package br.com.renlelor.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * AudioCallEngine - o áudio da chamada pelo WebSocket, o toque e a reprodução das mensagens de voz.
 * - PCM s16le mono 16 kHz, quadros de 20 ms (640 B); sobe como `call:audio` com `pcm` em base64.
 * - O que chega do par entra numa fila curta; quadros de outra chamada ou velhos (> 500 ms) saem.
 */
object AudioCallEngine {

    /** Playback state of one voice note, by media id. */
    data class VoicePlaybackSnapshot(
        val mediaId: String,
        val positionMs: Int,
        val durationMs: Int,
        val isPlaying: Boolean
    )

    private const val RATE = 16_000
    /**
     * 320 samples of 2 bytes each; at 16,000 samples per second that is 20 ms of audio.
     */
    private const val FRAME_BYTES = 640
    private const val FRAME_MS = 20L
    /**
     * Age is checked at dequeue time; 500 ms is about 25 frames.
     */
    private const val MAX_AGE_MS = 500L

    /**
     * Defaults to true, and stopCall resets it to true.
     */
    private val speakerphone = AtomicBoolean(true)
    private val muted = AtomicBoolean(false)
    /**
     * Replaces captured audio with a 440 Hz tone, but mute takes precedence over it in capture.
     */
    private val benchTone = AtomicBoolean(false)

    // Cada chamada tem sua sessão; quadros de uma sessão anterior são descartados pelo player.
    private val sessionId = AtomicLong(0)
    private val running = AtomicBoolean(false)
    @Volatile private var callId = ""
    @Volatile private var audioManager: AudioManager? = null
    /**
     * Holds 50 frames, one second of audio at 20 ms per frame.
     */
    private val queue = LinkedBlockingDeque<QueuedAudioFrame>(50)
    private val lastRemoteMs = AtomicLong(0)
    private val sent = AtomicInteger(0)
    private val received = AtomicInteger(0)
    /**
     * Written by the capture and playback threads and read by telemetry; each holds the RMS of the
     * last frame.
     */
    @Volatile private var txRms = 0
    @Volatile private var rxRms = 0

    @Volatile private var ringtone: Ringtone? = null
    @Volatile private var vibrator: Vibrator? = null

    /**
     * Returns the flag itself, so a caller setting it directly skips routeAudio.
     */
    fun isSpeakerphone(): AtomicBoolean = speakerphone

    fun setSpeakerphone(ctx: Context, on: Boolean) {
        speakerphone.set(on)
        // If the audio service is unavailable, the flag is still updated but no routing happens.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager = am
        routeAudio(am)
    }

    private fun routeAudio(am: AudioManager) {
        try {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            val on = speakerphone.get()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val type = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                // On API 31 and later, nothing changes if no listed communication device has the
                // wanted type.
                am.availableCommunicationDevices.firstOrNull { it.type == type }?.let { am.setCommunicationDevice(it) }
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = on
            }
        } catch (_: Exception) {
        }
    }

    fun isMuted(): AtomicBoolean = muted

    fun setMuted(m: Boolean) = muted.set(m)

    fun setExplicitBenchTestTone(on: Boolean) = benchTone.set(on)

    /** Called under the Prefs lock; must not block. */
    fun stopRinging() {
        // Each step is guarded separately, so a failing stop still lets cancel and the nulling
        // run.
        try { ringtone?.stop() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
        ringtone = null
        vibrator = null
    }

    /** true se o próprio app está tocando (CallAlertRules.avisoDaChamadaQueChega). */
    fun startRinging(ctx: Context): Boolean {
        // Stops any earlier ring first, so two ringtones never overlap.
        stopRinging()
        vibrator = (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.also {
            // Pattern: 0 ms delay, 800 ms on, 1200 ms off; repeat index 0 loops it until cancel.
            try { it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 1200), 0)) } catch (_: Exception) {}
        }
        return try {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // Returning false here leaves the vibration already started running.
            val tone = RingtoneManager.getRingtone(ctx, uri) ?: return false
            tone.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            // Before API 28 the ringtone plays only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.isLooping = true
            tone.play()
            ringtone = tone
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Raw PCM of one remote frame (header already stripped); called under the Prefs lock. */
    fun onRemotePcmRawFrame(pcm: ByteArray) {
        // The same elapsedRealtime stamp feeds lastRemoteMs and the age check in playback.
        val now = SystemClock.elapsedRealtime()
        lastRemoteMs.set(now)
        received.incrementAndGet()
        // The frame is tagged with the current session so that playback for another session
        // discards it.
        val frame = QueuedAudioFrame(sessionId.get(), now, pcm)
        // Fila cheia: sai o quadro mais velho.
        while (!queue.offerLast(frame)) queue.pollFirst()
    }

    // ---- chamada

    fun startCall(ctx: Context, callId: String) {
        // The same call already running is a no-op, so repeated starts do not restart the threads.
        if (running.get() && this.callId == callId) return
        // stopCall bumps sessionId, which makes the previous threads' live check fail.
        stopCall()
        this.callId = callId
        val session = sessionId.incrementAndGet()
        queue.clear()
        sent.set(0); received.set(0); lastRemoteMs.set(0)
        // Set before the threads start, so their first live check passes.
        running.set(true)
        (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audioManager = it; routeAudio(it) }
        Thread({ capture(session, callId) }, "RenlelorAudioTx").start()
        Thread({ playback(session) }, "RenlelorAudioRx").start()
        Thread({ telemetry(session) }, "RenlelorAudioTelemetry").start()
    }

    fun stopCall() {
        // getAndSet lets only the first call proceed; when no call is running, mute and speaker
        // are left untouched.
        if (!running.getAndSet(false)) return
        // Even if startCall quickly sets running again, old threads still see a different session
        // and exit.
        sessionId.incrementAndGet()
        callId = ""
        queue.clear()
        // Mudo e viva-voz voltam ao padrão para a próxima chamada.
        muted.set(false)
        speakerphone.set(true)
        // audioManager stays null if no call or speaker change ever obtained it.
        try { audioManager?.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
    }

    fun isRunning(): Boolean = running.get()

    /** elapsedRealtime of the last remote frame, 0 if none. */
    fun lastRemoteFrameElapsedMs(): Long = lastRemoteMs.get()

    private fun live(session: Long) = running.get() && sessionId.get() == session

    private fun capture(session: Long, cid: String) {
        val rec = try {
            // The buffer is the platform minimum or four frames (2560 bytes), whichever is larger;
            // if construction fails, nothing is sent.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 4))
        } catch (_: Exception) { return }
        try {
            rec.startRecording()
            val buf = ByteArray(FRAME_BYTES)
            var seq = 0
            val start = SystemClock.uptimeMillis()
            while (live(session)) {
                var got = 0
                // Partial reads are accumulated until a full frame is ready; a negative read ends
                // capture, and finally still releases the recorder.
                while (got < FRAME_BYTES && live(session)) {
                    val n = rec.read(buf, got, FRAME_BYTES - got)
                    if (n < 0) return
                    got += n
                }
                when {
                    muted.get() -> buf.fill(0)
                    benchTone.get() -> tone(buf, seq)
                }
                // Measured after mute or tone, so a muted call reports 0.
                txRms = rms(buf)
                // seq is masked to 16 bits on the wire, so local 65536 goes out as 0; the unmasked
                // value keeps driving tone phase and pacing.
                confirmedAudioSender(JSONObject().put("type", "call:audio").put("call_id", cid).put("seq", seq and 0xFFFF)
                    .put("pcm", Base64.encodeToString(buf, Base64.NO_WRAP)))
                sent.incrementAndGet()
                seq++
                // Nunca mais rápido que o tempo real, mesmo com um microfone que não bloqueia.
                val wait = start + seq * FRAME_MS - SystemClock.uptimeMillis()
                // After 50 frames the target time is start + 1000 ms. An early read sleeps the
                // difference; when behind, there is no sleep and no catch-up.
                if (wait > 0) Thread.sleep(wait)
            }
        } catch (_: Exception) {
        } finally {
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
        }
    }

    private fun playback(session: Long) {
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Exception) { return }
        try {
            track.play()
            while (live(session)) {
                // The 20 ms timeout makes the loop re-check live at least that often while the
                // queue is empty.
                val f = queue.pollFirst(FRAME_MS, TimeUnit.MILLISECONDS) ?: continue
                // Example: a frame queued at 1000 ms and taken at 1600 ms is 600 ms old, above
                // 500, so it is dropped.
                if (f.sessionId != session || SystemClock.elapsedRealtime() - f.enqueuedAtElapsedMs > MAX_AGE_MS) continue
                rxRms = rms(f.pcmBytes)
                // A blocking write paces this loop to the playback rate.
                track.write(ByteBuffer.wrap(f.pcmBytes), f.pcmBytes.size, AudioTrack.WRITE_BLOCKING)
            }
        } catch (_: Exception) {
        } finally {
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    private fun telemetry(session: Long) {
        while (live(session)) {
            try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
            // Re-checked after the sleep so that nothing is posted once the call has ended.
            if (live(session)) EventBus.postAudioTelemetry(sent.get(), received.get(), txRms, rxRms)
        }
    }

    private fun tone(buf: ByteArray, seq: Int) {
        val samples = FRAME_BYTES / 2
        for (i in 0 until samples) {
            // The sample index seq*320+i keeps the sine phase continuous across frames; amplitude
            // is 8000, written little-endian.
            val v = (sin(2 * PI * 440 * (seq * samples + i) / RATE) * 8000).toInt()
            buf[2 * i] = v.toByte(); buf[2 * i + 1] = (v shr 8).toByte()
        }
    }

    private fun rms(buf: ByteArray): Int {
        var sum = 0.0
        for (i in 0 until buf.size / 2) {
            // Little-endian decode: the low byte is masked and the signed high byte shifts in its
            // sign, so bytes 0x00, 0xFF give -256.
            val s = (buf[2 * i].toInt() and 0xFF) or (buf[2 * i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        // The size guard avoids dividing by zero; an odd trailing byte is ignored.
        return if (buf.size < 2) 0 else sqrt(sum / (buf.size / 2)).toInt()
    }

    // ---- mensagens de voz (chamadas pela ChatActivity, na thread principal)

    private val main = Handler(Looper.getMainLooper())
    private var voicePlayer: MediaPlayer? = null
    private var voiceMediaId = ""
    private var voiceProgress: (() -> Unit)? = null

    /**
     * Reposts itself every 100 ms while the player is playing, and stops once it is not.
     */
    private val voiceTick = object : Runnable {
        override fun run() {
            voiceProgress?.invoke()
            if (voicePlayer?.isPlaying == true) main.postDelayed(this, 100)
        }
    }

    /** Começa ou retoma esta nota (parando qualquer outra); [onProgress] na thread principal a cada ~100 ms e no fim. */
    fun playVoiceNote(ctx: Context, mediaId: String, file: File, startFraction: Float = 0f, onProgress: () -> Unit) {
        var p = voicePlayer
        // The same media id reuses the prepared player, so playback resumes from its current
        // position.
        if (p == null || voiceMediaId != mediaId) {
            stopVoiceNote()
            p = MediaPlayer()
            try {
                p.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                p.setDataSource(file.path)
                p.prepare()
            } catch (_: Exception) {
                // Arquivo ilegível: nada toca e o retrato segue vazio.
                p.release()
                return
            }
            // Rewinding to 0 on completion makes the next play start over; progress gets one last
            // callback.
            p.setOnCompletionListener { mp ->
                main.removeCallbacks(voiceTick)
                mp.seekTo(0)
                voiceProgress?.invoke()
            }
            voicePlayer = p
            voiceMediaId = mediaId
        }
        // The callback is replaced even when the player is reused.
        voiceProgress = onProgress
        // For example, 0.5 of an 8000 ms note seeks to 4000 ms; 0 skips the seek, keeping a
        // resumed position.
        if (startFraction > 0f) p.seekTo((startFraction.coerceIn(0f, 1f) * p.duration).toInt())
        p.start()
        // Removing before posting keeps a single tick chain.
        main.removeCallbacks(voiceTick)
        main.post(voiceTick)
    }

    fun pauseVoiceNote() {
        voicePlayer?.takeIf { it.isPlaying }?.pause()
        main.removeCallbacks(voiceTick)
        // Gives the UI one update reflecting the paused state.
        voiceProgress?.invoke()
    }

    private fun stopVoiceNote() {
        main.removeCallbacks(voiceTick)
        voicePlayer?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        voicePlayer = null
        voiceMediaId = ""
    }

    fun getVoicePlaybackSnapshot(mediaId: String): VoicePlaybackSnapshot? {
        val p = voicePlayer ?: return null
        // An empty id never matches, even though voiceMediaId is reset to "".
        if (mediaId.isEmpty() || mediaId != voiceMediaId) return null
        return VoicePlaybackSnapshot(mediaId, p.currentPosition, p.duration, p.isPlaying)
    }

    fun seekVoiceNotePlayback(mediaId: String, fraction: Float) {
        val p = voicePlayer ?: return
        if (mediaId != voiceMediaId) return
        // The fraction is clamped, so 1.5 seeks to the end and -1 seeks to the start.
        p.seekTo((fraction.coerceIn(0f, 1f) * p.duration).toInt())
    }
}

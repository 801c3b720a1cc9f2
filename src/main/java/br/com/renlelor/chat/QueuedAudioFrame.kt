/*
 * Carries one PCM audio chunk with its session id and enqueue time.
 */
package br.com.renlelor.chat

internal data class QueuedAudioFrame(
    val sessionId: Long,
    val enqueuedAtElapsedMs: Long,
    val pcmBytes: ByteArray,
)

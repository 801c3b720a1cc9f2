package br.com.renlelor.chat

import java.io.File

class VoiceNoteUploadTask(
    @JvmField val note: RecordedVoiceNote?,
    @JvmField val filename: String?,
    @JvmField val path: String?,
    @JvmField val mimeType: String?,
    @JvmField val mediaData: String?,
    @JvmField val isGroup: Boolean,
    @JvmField val senderId: String?,
    @JvmField val receiverId: String?,
    @JvmField val content: String?,
    @JvmField val time: String?,
    @JvmField val tempMessageId: String?,
    @JvmField val serverUrl: String?,
    @JvmField val authToken: String?,
    @JvmField val file: File?,
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val durationMs: Long
) : Runnable {
    /**
     * Seventeen values, eleven of them String?. A reordering among those still compiles, so the
     * call must match the target's parameters one for one. durationMs is copied at creation.
     */
    override fun run() {
        ChatActivity.uploadVoiceNote(note, filename, path, mimeType, mediaData, isGroup, senderId, receiverId, content, time, tempMessageId, serverUrl, authToken, file, activity, message, durationMs)
    }
}

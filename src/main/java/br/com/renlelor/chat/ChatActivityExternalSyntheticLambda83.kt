package br.com.renlelor.chat

import java.io.File

class `ChatActivity$$ExternalSyntheticLambda83`(
    @JvmField val note: RecordedVoiceNote?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val mimeType: String?,
    @JvmField val extra: String?,
    @JvmField val isSent: Boolean,
    @JvmField val sender: String?,
    @JvmField val groupName: String?,
    @JvmField val text: String?,
    @JvmField val time: String?,
    @JvmField val tag: String?,
    @JvmField val url: String?,
    @JvmField val key: String?,
    @JvmField val file: File?,
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val duration: Long
) : Runnable {
    /**
     * Seventeen values, eleven of them String?. A reordering among those still compiles, so the
     * call must match the target's parameters one for one. duration is copied at creation.
     */
    override fun run() {
        ChatActivity.`$r8$lambda$U2aQOXeuj6wskKK_SyI_DPGdr54`(note, name, path, mimeType, extra, isSent, sender, groupName, text, time, tag, url, key, file, activity, message, duration)
    }
}

package br.com.renlelor.chat

class `ChatActivity$$ExternalSyntheticLambda176`(
    @JvmField val activity: ChatActivity?,
    @JvmField val path: String?,
    @JvmField val name: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?
) : Runnable {
    /**
     * Runs with the file details fixed at construction and takes no further input.
     */
    override fun run() {
        ChatActivity.`$r8$lambda$LGRvIK1rYGTWL7Uc7I19Cuymjwc`(activity, path, name, size, mimeType)
    }
}

package br.com.renlelor.chat

class `ChatActivity$$ExternalSyntheticLambda209`(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val isGroup: Boolean,
    @JvmField val caption: String?,
    @JvmField val url: String?,
    @JvmField val tag: String?,
    @JvmField val text: String?
) : Runnable {
    /**
     * isGroup and size are copied when this Runnable is created, so later changes to the source
     * values do not reach this call.
     */
    override fun run() {
        ChatActivity.`$r8$lambda$I_pNFcGycO8A8jNdbBdaLked7Xg`(activity, name, path, size, mimeType, isGroup, caption, url, tag, text)
    }
}

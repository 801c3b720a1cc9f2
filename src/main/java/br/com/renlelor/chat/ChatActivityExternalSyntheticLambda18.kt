package br.com.renlelor.chat

import java.io.File

/**
 * callback and onDone are only passed on, never invoked here, so whether and when they run is up
 * to the called method.
 */
class `ChatActivity$$ExternalSyntheticLambda18`(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val callback: Function1<*, *>?,
    @JvmField val file: File?,
    @JvmField val caption: String?,
    @JvmField val url: String?,
    @JvmField val tag: String?,
    @JvmField val time: Long,
    @JvmField val onDone: Function0<*>?
) : Runnable {
    override fun run() {
        ChatActivity.`$r8$lambda$_rNRNIH5ImicGr6WPHl4E02W_BQ`(activity, name, path, size, mimeType, callback, file, caption, url, tag, time, onDone)
    }
}

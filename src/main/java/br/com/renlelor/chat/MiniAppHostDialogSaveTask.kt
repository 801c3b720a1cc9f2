/*
 * Packs the file, its name, the request id, params and the session values into one object, so the
 * save can be handed to anything that accepts a Runnable and run later.
 */
package br.com.renlelor.chat

import java.io.File

import org.json.JSONObject

/**
 * Runnable that forwards its captured arguments to
 * [MiniAppHostDialog.persistAndNotify].
 */
class MiniAppHostDialogSaveTask(
    private val file: File,
    private val name: String,
    private val host: MiniAppHostDialog,
    private val rpcId: Any?,
    private val params: JSONObject,
    private val appId: String,
    private val versionSha: String,
    private val generation: Long,
    private val userId: String,
    private val authToken: String,
    private val launchId: String,
    private val meta: JSONObject,
) : Runnable {
    /**
     * Nothing is checked or copied here. params and meta are passed by reference, so changes made
     * to them before run executes are what persistAndNotify sees.
     */
    override fun run() {
        MiniAppHostDialog.persistAndNotify(
            file,
            name,
            host,
            rpcId,
            params,
            appId,
            versionSha,
            generation,
            userId,
            authToken,
            launchId,
            meta,
        )
    }
}

/*
 * Keeps every value the capture button needs and, on each press, passes them with the clicked view
 * to captureClick. captured is a BooleanRef shared by reference, so a value captureClick sets in
 * it is seen by every other holder of the same reference.
 */
package br.com.renlelor.chat

import android.app.Dialog
import android.view.TextureView
import android.view.View

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Capture-button click handler; forwards to [MiniAppHostDialog.captureClick].
 */
class CaptureClickListener(
    private val captured: Ref.BooleanRef,
    private val camDlg: Dialog,
    private val host: MiniAppHostDialog,
    private val rpcId: Any?,
    private val params: JSONObject,
    private val appToken: String,
    private val userId: String,
    private val authToken: String,
    private val appId: String,
    private val launchId: String,
    private val generation: Long,
    private val versionSha: String,
    private val preview: TextureView,
) : View.OnClickListener {
    /**
     * The argument order must match captureClick's parameter list exactly, because six
     * neighbouring arguments are Strings and a swap would still compile.
     */
    override fun onClick(view: View) {
        MiniAppHostDialog.captureClick(
            captured, camDlg, host, rpcId, params, appToken, userId,
            authToken, appId, launchId, generation, versionSha, preview,
            view,
        )
    }
}

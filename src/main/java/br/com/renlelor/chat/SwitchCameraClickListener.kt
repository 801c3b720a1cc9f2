/*
 * Holds the camera dialog, preview, shared facing holder and session values, and passes them with
 * the clicked view to switchCameraClick on each tap. Whatever that call writes into currentFacing
 * stays visible to other holders of the same IntRef.
 */
package br.com.renlelor.chat

import android.app.Dialog
import android.view.TextureView
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Switch-camera click handler; forwards to [MiniAppHostDialog.switchCameraClick].
 */
class SwitchCameraClickListener(
    private val host: MiniAppHostDialog,
    private val camDlg: Dialog,
    private val currentFacing: Ref.IntRef,
    private val preview: TextureView,
    private val userId: String,
    private val authToken: String,
    private val generation: Long,
    private val appId: String,
    private val versionSha: String,
    private val launchId: String,
    private val appToken: String,
) : View.OnClickListener {
    /**
     * The parameter order must match switchCameraClick exactly, because six of these arguments are
     * Strings and a swap would compile without error.
     */
    override fun onClick(view: View) {
        MiniAppHostDialog.switchCameraClick(
            host, camDlg, currentFacing, preview, userId, authToken,
            generation, appId, versionSha, launchId, appToken, view,
        )
    }
}

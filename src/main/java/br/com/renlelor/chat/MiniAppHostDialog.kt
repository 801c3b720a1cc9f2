// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.app.Activity
import android.app.Dialog
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Hosts one mini app in an isolated WebView with its JSON-RPC bridge, consent and camera
 * (MiniApps-Links-Google.md §2.1). `visualVariant` FULL is full screen, SPLIT a bottom sheet.
 */
class MiniAppHostDialog(
    context: Activity,
    miniAppId: String,
    chatId: String = "",
    initialMiniAppName: String = "Mini App",
    localUserName: String = "",
    initialStartParam: String = "",
    launchMode: String = "direct",
    sheetHeightDp: Int = 560,
    usingAppSource: String? = null,
    visualVariant: String = "FULL",
    versionSha: String = ""
) : Dialog(context) {

    val resolvedAppId: String get() = TODO("scaffold")
    val retainedAppToken: String get() = TODO("scaffold")
    val retainedLaunchId: String get() = TODO("scaffold")

    /** Epoch ms. */
    val retainedTokenExpiresAt: Long get() = TODO("scaffold")

    /** Callers synchronize on it. */
    val retainedLaunchScopes: MutableSet<String> get() = TODO("scaffold")

    /** Callers synchronize on it. */
    val grantedScopes: MutableSet<String> get() = TODO("scaffold")

    /** elapsedRealtime of the last user activation; -1 once consumed, 0 after the next ACTION_UP. */
    var lastUserGestureElapsedMs: Long = 0L

    fun isSessionStillValid(): Boolean = TODO("scaffold")

    fun sendJsonRpcResponse(id: Any?, result: JSONObject): Unit = TODO("scaffold")

    fun sendJsonRpcError(id: Any?, code: Int, message: String): Unit = TODO("scaffold")

    fun recordNativeUserActivation(): Unit = TODO("scaffold")

    fun dispatchMiniAppActionAsync(
        action: String,
        payload: JSONObject,
        idempotencyKey: String,
        rpcId: Any?,
        userConfirmed: Boolean
    ): Unit = TODO("scaffold")

    companion object {
        fun captureClick(
            captured: Ref.BooleanRef,
            camDlg: Dialog,
            host: MiniAppHostDialog,
            rpcId: Any?,
            params: JSONObject,
            appToken: String,
            userId: String,
            authToken: String,
            appId: String,
            launchId: String,
            generation: Long,
            versionSha: String,
            preview: TextureView,
            view: View
        ): Unit = TODO("scaffold")

        fun persistAndNotify(
            file: File,
            name: String,
            host: MiniAppHostDialog,
            rpcId: Any?,
            params: JSONObject,
            appId: String,
            versionSha: String,
            generation: Long,
            userId: String,
            authToken: String,
            launchId: String,
            meta: JSONObject
        ): Unit = TODO("scaffold")

        fun startPreviewOnSurface(
            host: MiniAppHostDialog,
            camDlg: Dialog,
            currentFacing: Ref.IntRef,
            userId: String,
            authToken: String,
            generation: Long,
            appId: String,
            versionSha: String,
            launchId: String,
            appToken: String,
            surface: SurfaceTexture
        ): Unit = TODO("scaffold")

        fun releaseCameraSafely(host: MiniAppHostDialog, camDlg: Dialog): Unit = TODO("scaffold")

        fun switchCameraClick(
            host: MiniAppHostDialog,
            camDlg: Dialog,
            currentFacing: Ref.IntRef,
            preview: TextureView,
            userId: String,
            authToken: String,
            generation: Long,
            appId: String,
            versionSha: String,
            launchId: String,
            appToken: String,
            view: View
        ): Unit = TODO("scaffold")
    }
}

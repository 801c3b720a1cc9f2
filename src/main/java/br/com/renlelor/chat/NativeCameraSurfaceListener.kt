/*
 * Ties the camera to the life of the preview TextureView's surface: a preview is started only once
 * a SurfaceTexture exists, and the camera is released when that texture is destroyed.
 * currentFacing is a shared IntRef, so a value written through any other holder of that reference
 * is read at the next start.
 */
package br.com.renlelor.chat

import android.app.Dialog
import android.graphics.SurfaceTexture
import android.view.TextureView

import kotlin.jvm.internal.Ref

/**
 * Surface listener for the native camera capture dialog: starts the preview
 * once the surface is available and releases the camera when it is destroyed.
 */
class NativeCameraSurfaceListener(
    private val host: MiniAppHostDialog,
    private val camDlg: Dialog,
    private val currentFacing: Ref.IntRef,
    private val userId: String,
    private val authToken: String,
    private val generation: Long,
    private val appId: String,
    private val versionSha: String,
    private val launchId: String,
    private val appToken: String,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // width and height are not passed on; startPreviewOnSurface receives only the surface and
        // the session values.
        MiniAppHostDialog.startPreviewOnSurface(
            host, camDlg, currentFacing, userId, authToken,
            generation, appId, versionSha, launchId,
            appToken, surface,
        )
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) { /* no-op */ }

    /**
     * The camera release call runs before the return. Returning true lets TextureView release the
     * SurfaceTexture itself after this callback.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        MiniAppHostDialog.releaseCameraSafely(host, camDlg)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { /* no-op */ }
}

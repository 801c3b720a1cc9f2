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
    private val dialog: MiniAppHostDialog,
    private val camDlg: Dialog,
    private val currentFacing: Ref.IntRef,
    private val modalUserId: String,
    private val modalAuthToken: String,
    private val modalGeneration: Long,
    private val modalAppId: String,
    private val modalVersionSha: String,
    private val modalLaunchId: String,
    private val modalAppToken: String,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // The preview needs a live SurfaceTexture, so it starts only from this callback.
        MiniAppHostDialog.startPreviewOnSurface(
            dialog, camDlg, currentFacing, modalUserId, modalAuthToken,
            modalGeneration, modalAppId, modalVersionSha, modalLaunchId,
            modalAppToken, surface,
        )
    }

    /**
     * Size changes do not restart or reconfigure the preview.
     */
    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) { /* no-op */ }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        MiniAppHostDialog.releaseCameraSafely(dialog, camDlg)
        // Returning true lets TextureView release the SurfaceTexture right away, so the camera is
        // released first to stop it drawing into a freed surface.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { /* no-op */ }
}

package br.com.renlelor.chat

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Toque simples alterna as barras; toque duplo alterna entre ajuste à tela e zoom de 2.4x.

class ZoomableImageTapListener(
    private val chromeVisible: Ref.BooleanRef,
    private val topBarRef: Ref.ObjectRef<LinearLayout?>,
    private val bottomBarRef: Ref.ObjectRef<LinearLayout?>,
    private val zoomView: ZoomableImageView
) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        ChatActivity.showFullScreenImageDialogToggleChrome(
            chromeVisible, topBarRef, bottomBarRef)
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // The 1.15 threshold treats nearly unzoomed images as fitted, so a double tap on them
        // zooms in instead.
        if (zoomView.currentScale > 1.15f) {
            zoomView.fitImageToScreen()
        } else {
            val target = 2.4f
            // The factor is relative to the current scale. For example, from 1.0 the matrix grows
            // 2.4x around the tapped point.
            val factor = target / zoomView.currentScale
            zoomView.currentScale = target
            zoomView.workMatrix.postScale(factor, factor, e.x, e.y)
            zoomView.imageMatrix = zoomView.workMatrix
        }
        return true
    }
}

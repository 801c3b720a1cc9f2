package br.com.renlelor.chat

import android.view.ScaleGestureDetector

// Zoom por pinça, limitado entre minScale e maxScale.

class ZoomableImageScaleListener(
    private val zoomView: ZoomableImageView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val factor  = detector.scaleFactor
        val newScale = (zoomView.currentScale * factor).coerceIn(zoomView.minScale, zoomView.maxScale)
        // This is the ratio left after clamping. For example, at 3.5 with a factor of 1.5 the
        // scale caps at 4, so the matrix grows by about 1.14.
        val applied  = newScale / zoomView.currentScale
        zoomView.currentScale = newScale
        zoomView.workMatrix.postScale(applied, applied, detector.focusX, detector.focusY)
        zoomView.imageMatrix = zoomView.workMatrix
        return true
    }
}

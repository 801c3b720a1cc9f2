package br.com.renlelor.chat

import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

// ─── ZoomableImageView ────────────────────────────────────────────────────────
// ImageView com zoom por pinça, toque duplo e arrasto quando ampliada.

class ZoomableImageView(
    activity: ChatActivity,

    chromeVisible: Ref.BooleanRef,
    topBarRef: Ref.ObjectRef<LinearLayout?>,
    bottomBarRef: Ref.ObjectRef<LinearLayout?>
) : ImageView(activity) {

    private var lastTouchX  = 0f
    private var lastTouchY  = 0f
    private var isDragging  = false
    val workMatrix = Matrix()
    private val matrixVals  = FloatArray(9)

    /**
     * The scale is relative to the fitted image, so 1 means fitted to the view rather than the
     * drawable's pixels.
     */
    var currentScale = 1f
    var minScale     = 1f
    var maxScale     = 4f

    private val scaleDetector = ScaleGestureDetector(context,
        ZoomableImageScaleListener(this))
    private val tapDetector = GestureDetector(context,
        ZoomableImageTapListener(chromeVisible, topBarRef, bottomBarRef, this))

    // Centraliza a imagem ajustada à view, mantendo a proporção.
    fun fitImageToScreen() {
        val d = drawable ?: return
        val vw = width.toFloat(); val vh = height.toFloat()
        val dw = d.intrinsicWidth.toFloat(); val dh = d.intrinsicHeight.toFloat()
        // Nothing happens until the view is laid out and the drawable reports a size.
        // onSizeChanged calls this again.
        if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
        workMatrix.reset()
        val fitScale = min(vw / dw, vh / dh)
        workMatrix.postScale(fitScale, fitScale)
        // Centers the leftover space. For example, a 1000x500 image in a 500x800 view scales by
        // 0.5 and shifts down 275.
        workMatrix.postTranslate((vw - dw * fitScale) * 0.5f, (vh - dh * fitScale) * 0.5f)
        currentScale = 1f; minScale = 1f; maxScale = 4f
        scaleType = ScaleType.MATRIX
        imageMatrix = workMatrix
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImageToScreen()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors get the event before the drag logic, so isInProgress reflects this event.
        tapDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x; lastTouchY = event.y; isDragging = false
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays becomes the drag anchor.
                val stays = if (event.actionIndex == 0) 1 else 0
                lastTouchX = event.getX(stays); lastTouchY = event.getY(stays)
            }
            MotionEvent.ACTION_MOVE -> {
                // Drags apply only while zoomed and not pinching. Moves of 2 px or less keep the
                // old anchor, so small jitter adds up until it passes.
                if (!scaleDetector.isInProgress && currentScale > 1.02f) {
                    val dx = event.x - lastTouchX; val dy = event.y - lastTouchY
                    if (abs(dx) > 2f || abs(dy) > 2f) {
                        isDragging = true
                        workMatrix.getValues(matrixVals)
                        workMatrix.postTranslate(dx, dy)
                        imageMatrix = workMatrix
                        lastTouchX = event.x; lastTouchY = event.y
                    }
                }
            }
        }
        // The event is always consumed so the detectors keep receiving the whole gesture.
        return true
    }
}

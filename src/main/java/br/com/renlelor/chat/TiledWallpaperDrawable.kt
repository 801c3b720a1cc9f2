/*
 * Drawable that fills its whole bounds with a caller-supplied Paint, such as one carrying a tiled
 * shader.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Fills its bounds with the given shader paint. */
class TiledWallpaperDrawable(
    private val shaderPaint: Paint,
) : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, shaderPaint)
    }

    /**
     * Alpha and colour filter are written onto the Paint object itself, so any other holder of the
     * same Paint sees the change too.
     */
    override fun setAlpha(alpha: Int) {
        shaderPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shaderPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE
}

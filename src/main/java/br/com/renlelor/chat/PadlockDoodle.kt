package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Draws a padlock centred near the origin in the accent paint: a rounded body, a half-circle
 * shackle and a keyhole dot.
 */
internal class PadlockDoodle(
    private val u: Float,
    private val strokeAccent: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        canvas.drawRoundRect(RectF(-9f * u, -2f * u, 9f * u, 11f * u), 3.5f * u, 3.5f * u, strokeAccent)
        // Starting at 180° and sweeping 180° draws the upper half; its bottom at y = 0 overlaps
        // the body top at -2u.
        canvas.drawArc(RectF(-5.5f * u, -10f * u, 5.5f * u, 0f * u), 180f, 180f, false, strokeAccent)
        canvas.drawCircle(0f, 4.5f * u, 1.6f * u, strokeAccent)
    }
}

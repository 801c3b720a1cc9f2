package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Draws an open ring of radius 10u with strokePrimary and a small accent dot in its gap.
 */
internal class OpenRingWithDotDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
    private val strokeAccent: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        // Starting at 45° and sweeping 250° leaves a gap from 295° to 45°; the dot at (7u, -5u)
        // sits at about 325°.
        canvas.drawArc(RectF(-10f * u, -10f * u, 10f * u, 10f * u), 45f, 250f, false, strokePrimary)
        canvas.drawCircle(7f * u, -5f * u, 1.5f * u, strokeAccent)
    }
}

/*
 * Draws a circle of radius 8u centred 2u below the origin with strokePrimary, plus a small accent
 * oval above it.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

internal class AppleDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
    private val strokeAccent: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        canvas.drawCircle(0f, 2f * u, 8f * u, strokePrimary)
        canvas.drawOval(RectF(0f, -10f * u, 7f * u, -6f * u), strokeAccent)
    }
}

/*
 * Draws a microphone outline centred on the origin: a capsule body, a cradle arc, a stem and a
 * base, all scaled by u.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

internal class MicrophoneDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        canvas.drawRoundRect(RectF(-4.5f * u, -10f * u, 4.5f * u, 2f * u), 4.5f * u, 4.5f * u, strokePrimary)
        // Starting at 0° and sweeping 180° draws the lower half, since Android angles run
        // clockwise from the positive x axis.
        canvas.drawArc(RectF(-8f * u, -6f * u, 8f * u, 6f * u), 0f, 180f, false, strokePrimary)
        canvas.drawLine(0f, 6f * u, 0f, 10f * u, strokePrimary)
        canvas.drawLine(-4f * u, 10f * u, 4f * u, 10f * u, strokePrimary)
    }
}

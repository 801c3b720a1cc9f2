/*
 * Draws a camera outline around the canvas origin with strokePrimary: a 24u by 16u rounded body, a
 * 4.5u-radius lens and a bar above it, so u sets the size.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class CameraDoodle(private val u: Float, private val strokePrimary: Paint) : (Canvas) -> Unit {
    override fun invoke(c: Canvas) {
        val r = RectF(-12f * u, -7f * u, 12f * u, 9f * u)
        c.drawRoundRect(r, 4f * u, 4f * u, strokePrimary)
        c.drawCircle(0f, 1f * u, 4.5f * u, strokePrimary)
        c.drawLine(-4f * u, -10f * u, 4f * u, -10f * u, strokePrimary)
    }
}

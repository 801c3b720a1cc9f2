/*
 * Draws a heart outline with strokeAccent from four cubic curves: from the bottom tip (0, 8u) over
 * the left lobe top (-4u, -9u) to the centre notch (0, -4u), then mirrored back to the tip.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

class HeartDoodle(private val strokeAccent: Paint, private val u: Float) : (Canvas) -> Unit {
    override fun invoke(c: Canvas) {
        // Coração
        val p = Path()
        p.moveTo(0f, 8f * u)
        p.cubicTo(-12f * u, 0f, -10f * u, -9f * u, -4f * u, -9f * u)
        p.cubicTo(-1f * u, -9f * u, 0f, -6f * u, 0f, -4f * u)
        p.cubicTo(0f, -6f * u, 1f * u, -9f * u, 4f * u, -9f * u)
        p.cubicTo(10f * u, -9f * u, 12f * u, 0f, 0f, 8f * u)
        c.drawPath(p, strokeAccent)
    }
}

/*
 * Draws a rounded chat bubble centred on the origin with a tail and two text lines, all scaled by
 * u.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

internal class ChatBubbleDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        canvas.drawRoundRect(RectF(-13f * u, -10f * u, 13f * u, 8f * u), 6f * u, 6f * u, strokePrimary)
        // These two lines form the tail, running from (-6u, 8u) on the bubble's bottom edge down
        // to (-10u, 13u) and back up to (-1u, 8u).
        canvas.drawLine(-6f * u, 8f * u, -10f * u, 13f * u, strokePrimary)
        canvas.drawLine(-10f * u, 13f * u, -1f * u, 8f * u, strokePrimary)
        canvas.drawLine(-7f * u, -3f * u, 7f * u, -3f * u, strokePrimary)
        canvas.drawLine(-7f * u, 2f * u, 3f * u, 2f * u, strokePrimary)
    }
}

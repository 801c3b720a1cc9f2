package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Draws two note heads as ovals, each with a vertical stem, and a beam across the stem tops, all
 * scaled by u.
 */
internal class MusicNotesDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        canvas.drawOval(RectF(-9f * u, 4f * u, -3f * u, 9f * u), strokePrimary)
        canvas.drawOval(RectF(2f * u, 2f * u, 8f * u, 7f * u), strokePrimary)
        canvas.drawLine(-3f * u, 6f * u, -3f * u, -8f * u, strokePrimary)
        canvas.drawLine(8f * u, 4f * u, 8f * u, -10f * u, strokePrimary)
        // The beam slopes from (-3u, -8u) to (8u, -10u), the top of each stem.
        canvas.drawLine(-3f * u, -8f * u, 8f * u, -10f * u, strokePrimary)
    }
}

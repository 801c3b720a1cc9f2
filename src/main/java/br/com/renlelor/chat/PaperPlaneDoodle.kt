package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Builds a new closed four-point path on every draw and strokes it as a paper plane, then adds a
 * fold line from the nose at (12u, -10u) to (-2u, 4u).
 */
internal class PaperPlaneDoodle(
    private val strokeAccent: Paint,
    private val u: Float,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        val path: Path = Path()
        path.moveTo(-12f * u, 2f * u)
        path.lineTo(12f * u, -10f * u)
        path.lineTo(3f * u, 11f * u)
        path.lineTo(-2f * u, 4f * u)
        path.close()
        canvas.drawPath(path, strokeAccent)
        canvas.drawLine(12f * u, -10f * u, -2f * u, 4f * u, strokeAccent)
    }
}

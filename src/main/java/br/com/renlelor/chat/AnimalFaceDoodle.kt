/*
 * Draws an outlined face centred on the canvas origin: a rounded head, two ear arcs, two eye arcs
 * and a rounded nose. Every coordinate is multiplied by u, so the caller positions it by
 * translating the canvas.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

internal class AnimalFaceDoodle(
    private val u: Float,
    private val strokePrimary: Paint,
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        // The head spans x from -12u to 12u and y from -9u to 10u; with u = 2 that is a 48 by 38
        // pixel box.
        canvas.drawRoundRect(RectF(-12f * u, -9f * u, 12f * u, 10f * u), 9f * u, 9f * u, strokePrimary)
        canvas.drawArc(RectF(-11f * u, -14f * u, -5f * u, -7f * u), 160f, 220f, false, strokePrimary)
        canvas.drawArc(RectF(5f * u, -14f * u, 11f * u, -7f * u), 160f, 220f, false, strokePrimary)
        canvas.drawArc(RectF(-7f * u, -3f * u, -2f * u, 1f * u), 200f, 140f, false, strokePrimary)
        canvas.drawArc(RectF(2f * u, -3f * u, 7f * u, 1f * u), 200f, 140f, false, strokePrimary)
        canvas.drawRoundRect(RectF(-4f * u, 0f * u, 4f * u, 6f * u), 3f * u, 3f * u, strokePrimary)
    }
}

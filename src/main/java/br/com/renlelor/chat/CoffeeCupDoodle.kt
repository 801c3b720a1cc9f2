/*
 * Draws a coffee cup outline around the canvas origin with strokeAccent, sized by u: a 16u by 12u
 * rounded cup, a half-arc handle on the right and two steam strokes.
 */
package br.com.renlelor.chat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class CoffeeCupDoodle(private val u: Float, private val strokeAccent: Paint) : (Canvas) -> Unit {
    override fun invoke(c: Canvas) {
        // Xicara
        val r = RectF(-9f * u, -3f * u, 7f * u, 9f * u)
        c.drawRoundRect(r, 4f * u, 4f * u, strokeAccent)
        // Alça
        c.drawArc(RectF(6f * u, -1f * u, 12f * u, 6f * u), -90f, 180f, false, strokeAccent)
        // Vapor
        c.drawLine(-4f * u, -6f * u, -3f * u, -10f * u, strokeAccent)
        c.drawLine(2f * u, -6f * u, 3f * u, -10f * u, strokeAccent)
    }
}

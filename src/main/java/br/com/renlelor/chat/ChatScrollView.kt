/*
 * Scroll view that waits for the next layout before scrolling, so a target is applied after the
 * child has its new height. A bottom request wins over a saved offset.
 */
package br.com.renlelor.chat

import android.content.Context
import android.widget.ScrollView

class ChatScrollView(context: Context) : ScrollView(context) {
    private var pendingBottom = false
    private var pendingY: Int? = null

    fun positionAtBottom() {
        pendingBottom = true
        pendingY = null
        requestLayout()
        invalidate()
    }

    fun preservePosition(y: Int) {
        // A pending bottom request is not replaced by an offset.
        if (!pendingBottom) pendingY = y
        requestLayout()
    }

    fun isAtBottom(tolerance: Int = 4): Boolean =
        pendingBottom || scrollY >= bottomY() - tolerance

    private fun bottomY(): Int {
        val child = getChildAt(0)
        // Scroll range is the child height minus the inner visible height, or 0 when the content
        // fits.
        val fullHeight = (child?.height ?: 0) - (height - paddingTop - paddingBottom)
        return fullHeight.coerceAtLeast(0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val target = when {
            pendingBottom -> bottomY()
            pendingY != null -> pendingY
            else -> null
        }
        if (target != null) scrollTo(0, target)
        // Both requests are cleared so each is applied once.
        pendingBottom = false
        pendingY = null
    }
}

/*
 * Makes the owning MiniAppHostDialog aware of real user input before normal WebView handling runs.
 * Each override first records activation where the input qualifies, then always calls the
 * superclass, so the page still receives the event unchanged. The dialog's
 * lastUserGestureElapsedMs field is read, and in one case written, directly from here.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView

/**
 * Per-mini-app WebView that records native user activation on the host
 * dialog from touches, activating key presses and accessibility clicks.
 */
class IsolatedWebView(
    private val dialog: MiniAppHostDialog,
    activity: Activity,
) : WebView(activity) {

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            dialog.recordNativeUserActivation()
        } else if (action == MotionEvent.ACTION_UP) {
            // On a finger lift, a negative lastUserGestureElapsedMs is only reset to 0 and is not
            // recorded as activation. A value of 0 or more leads to a fresh recording.
            if (dialog.lastUserGestureElapsedMs < 0L) {
                dialog.lastUserGestureElapsedMs = 0L
            } else {
                dialog.recordNativeUserActivation()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only the first ACTION_DOWN of a press counts: repeatCount 0 excludes auto-repeat while a
        // key is held, and key-up events are ignored. So one press of Enter records once.
        if (event != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> dialog.recordNativeUserActivation()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            dialog.recordNativeUserActivation()
        }
        return super.performAccessibilityAction(action, arguments)
    }
}

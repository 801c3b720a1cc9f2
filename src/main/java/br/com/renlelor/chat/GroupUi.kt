package br.com.renlelor.chat

import android.view.View
import android.view.ViewGroup

object GroupUi {
    /** Liga ou desliga [root] e todas as views dentro dele. */
    fun enable(root: View, enabled: Boolean) {
        root.isEnabled = enabled
        if (root is ViewGroup) for (i in 0 until root.childCount) enable(root.getChildAt(i), enabled)
    }
}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.view.View

object GroupUi {
    /** Sets isEnabled on [root] and all its descendants; a plain setter. */
    fun enable(root: View, enabled: Boolean): Unit = TODO("scaffold")
}

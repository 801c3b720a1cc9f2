// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.content.Context

/** Unread totals for the widget, the launcher badge and EventBus (Services-Calls-Manifest.md §5). */
object BadgeHelper {

    fun getPersistedOrMemoryTotal(ctx: Context): Int = TODO("scaffold")

    /** Best effort; never throws. */
    fun updateHomeShortcutBadge(ctx: Context, total: Int): Unit = TODO("scaffold")

    /** Blocking; run on a worker thread. */
    fun fetchFromServer(ctx: Context, snap: SessionSnapshot): Unit = TODO("scaffold")

    fun clearChatUnread(ctx: Context, chatId: String, myId: String): Unit = TODO("scaffold")
}

package br.com.renlelor.chat

import android.content.Context
import android.content.Intent

/**
 * BadgeHelper - total de não lidas para o widget, o selo do ícone e o EventBus.
 * - O total fica em Prefs (unread_total); o detalhe por conversa só em memória, por conta.
 */
object BadgeHelper {

    @Volatile private var owner = ""
    @Volatile private var byChat: Map<String, Int> = emptyMap()
    @Volatile private var memoryTotal = -1

    fun getPersistedOrMemoryTotal(ctx: Context): Int =
        if (memoryTotal >= 0 && owner == Prefs.getUserId(ctx)) memoryTotal else Prefs.getUnreadTotal(ctx)

    /** Best effort; never throws. */
    fun updateHomeShortcutBadge(ctx: Context, total: Int) {
        // Launchers that show a count on the icon listen for this broadcast; the others ignore it.
        try {
            ctx.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", total)
                .putExtra("badge_count_package_name", ctx.packageName)
                .putExtra("badge_count_class_name", MainActivity::class.java.name))
        } catch (_: Throwable) {
        }
    }

    /** Blocking; run on a worker thread. */
    fun fetchFromServer(ctx: Context, snap: SessionSnapshot) {
        if (!SessionHealth.matches(ctx, snap)) return
        val json = NetworkClient.fetchBadgeHttp(snap.serverUrl, snap.token)
        val counts = json.optJSONObject("by_chat")
        val map = counts?.keys()?.asSequence()?.associateWith { counts.optInt(it, 0) } ?: emptyMap()
        // A resposta só vale se a conta não mudou durante o pedido.
        synchronized(Prefs) {
            if (SessionHealth.matches(ctx, snap)) publish(ctx, snap.userId, json.optInt("total", map.values.sum()), map)
        }
    }

    fun clearChatUnread(ctx: Context, chatId: String, myId: String): Unit = synchronized(Prefs) {
        // Sem o detalhe desta conta não há o que tirar; o próximo `badge` do servidor acerta.
        if (owner != myId || Prefs.getUserId(ctx) != myId || chatId !in byChat) return
        val rest = byChat - chatId
        publish(ctx, myId, rest.values.sum(), rest)
    }

    /** Guarda o total e o detalhe, e atualiza widget, selo do ícone e telas. */
    fun publish(ctx: Context, myId: String, total: Int, counts: Map<String, Int>) {
        owner = myId
        byChat = counts
        memoryTotal = total.coerceAtLeast(0)
        Prefs.setUnreadTotal(ctx, total)
        RenlelorHomeIconWidgetProvider.updateAllWidgets(ctx, memoryTotal)
        updateHomeShortcutBadge(ctx, memoryTotal)
        EventBus.postBadgeUpdated(memoryTotal, counts)
    }
}

/*
 * Keeps a per-user cache of chat messages in a local SQLite table, plus two kinds of marker in
 * SharedPreferences: a set of deleted message IDs per user, and a clear cutoff time with a hidden
 * flag per conversation. The write paths (saveMessage, saveMessages, replaceTempMessage) check the
 * deleted-ID set before inserting, so a message deleted here is not written back by a later sync.
 * saveMessage and saveMessages also check the cutoff and unhide a hidden conversation when they
 * store a newer message. The one SQLiteOpenHelper is created lazily on first use and shared.
 * Database work catches every exception and returns false, 0, null or an empty list instead.
 */
package br.com.renlelor.chat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Cache local de mensagens por usuário, persistido em SQLite no dispositivo Android.
 *
 * Estrutura:
 *   - local_messages: mensagens completas
 *   - SharedPreferences DELETED_CHATS_PREFS: cutoff timestamp e flag de ocultação por conversa
 *   - SharedPreferences PREFS_DELETED_MSGS: IDs de mensagens apagadas por usuário
 */
object LocalMessageStore {

    private const val DB_NAME            = "renlelor_local_messages.db"
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on devices that already have the
     * file, with the stored version as oldVersion.
     */
    private const val DB_VERSION         = 4
    private const val DELETED_CHATS_PREFS = "renlelor_deleted_chats_prefs"
    private const val PREFS_DELETED_MSGS  = "renlelor_deleted_msg_ids"

    /**
     * Volatile so the double-checked lock in db() sees a helper that another thread has fully
     * built.
     */
    @Volatile private var helper: Helper? = null

    /**
     * Double-checked locking: the common path reads helper without locking, and only the first
     * callers synchronize, so at most one Helper is built. It is built from applicationContext, so
     * the shared helper does not hold on to the caller's context.
     */
    private fun db(ctx: Context): SQLiteDatabase {
        val h = helper ?: synchronized(this) {
            helper ?: Helper(ctx.applicationContext).also { helper = it }
        }
        // Reads also use the writable handle, so every method shares one connection type.
        return h.writableDatabase
    }

    /**
     * Membership check in the set stored under "deleted_<myUserId>". Any exception yields false,
     * which means the message is treated as not deleted.
     */
    fun isMessageDeleted(ctx: Context, myUserId: String, msgId: String): Boolean {
        if (myUserId.isEmpty() || msgId.isEmpty()) return false
        return try {
            ctx.getSharedPreferences(PREFS_DELETED_MSGS, Context.MODE_PRIVATE)
                .getStringSet("deleted_$myUserId", emptySet())?.contains(msgId) == true
        } catch (e: Exception) {
            false
        }
    }

    /** Marca os IDs como apagados (para não serem salvos de novo) e remove as mensagens do SQLite. */
    fun deleteMessages(ctx: Context, myUserId: String, messageIds: Collection<String>): Int {
        if (myUserId.isEmpty() || messageIds.isEmpty()) return 0
        // Normalises input. For example, [" a ", "a", ""] becomes ["a"], so each ID is marked and
        // deleted once.
        val cleanIds = messageIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (cleanIds.isEmpty()) return 0

        // The marker is written before the rows are removed, and a failure here is swallowed, so
        // the SQLite delete still runs. apply() writes the change to disk in the background.
        try {
            val prefs = ctx.getSharedPreferences(PREFS_DELETED_MSGS, Context.MODE_PRIVATE)
            // Copied into a new HashSet because the set that getStringSet returns must not be
            // modified in place.
            val current = HashSet(prefs.getStringSet("deleted_$myUserId", emptySet()) ?: emptySet())
            current.addAll(cleanIds)
            prefs.edit().putStringSet("deleted_$myUserId", current).apply()
        } catch (e: Exception) {
        }

        var removed = 0
        try {
            val database = db(ctx)
            // All deletes run in one transaction, so they commit together or not at all.
            database.beginTransaction()
            try {
                cleanIds.forEach { messageId ->
                    removed += database.delete(
                        "local_messages",
                        "my_user_id = ? AND id = ?",
                        arrayOf(myUserId, messageId),
                    )
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } catch (e: Exception) {
        }
        // Counts only rows that existed. IDs with no stored row add 0 but are still marked as
        // deleted.
        return removed
    }

    // ── Cutoff de conversas apagadas ──────────────────────────────────────

    /** Hora limite (epoch ms) da última limpeza manual desta conversa, ou 0. */
    fun getConversationClearedAt(ctx: Context, myUserId: String, peerUserId: String): Long {
        // 0 means the conversation was never cleared. The save methods apply the cutoff only when
        // the value is greater than 0.
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return 0L
        val prefs = ctx.getSharedPreferences(DELETED_CHATS_PREFS, Context.MODE_PRIVATE)
        return prefs.getLong("cleared_at_${myUserId}_${peerUserId}", 0L)
    }

    /** Retorna true se o usuário limpou e não reabriu esta conversa ainda. */
    fun isConversationHidden(ctx: Context, myUserId: String, peerUserId: String): Boolean {
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return false
        val prefs = ctx.getSharedPreferences(DELETED_CHATS_PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean("hidden_${myUserId}_${peerUserId}", false)
    }

    /** Reexibe a conversa (ex: nova mensagem recebida). */
    fun unhideConversation(ctx: Context, myUserId: String, peerUserId: String) {
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return
        val prefs = ctx.getSharedPreferences(DELETED_CHATS_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean("hidden_${myUserId}_${peerUserId}", false).apply()
    }

    /** Remove cutoff e hidden do SharedPreferences sem tocar no SQLite. */
    fun clearConversationCutoff(ctx: Context, myUserId: String, peerUserId: String) {
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return
        val prefs = ctx.getSharedPreferences(DELETED_CHATS_PREFS, Context.MODE_PRIVATE)
        // Dropping the cutoff lets messages older than the last clear be saved again. Rows already
        // removed from SQLite are not restored.
        prefs.edit()
            .remove("cleared_at_${myUserId}_${peerUserId}")
            .putBoolean("hidden_${myUserId}_${peerUserId}", false)
            .apply()
    }

    /**
     * Apagar conversa por mim: corta o histórico local e remove mensagens locais.
     * Com hideFromList, a conversa é marcada como oculta.
     * A próxima mensagem salva chama unhideConversation() e exibe o contato de volta.
     */
    fun deleteConversationLocally(
        ctx: Context,
        myUserId: String,
        peerUserId: String,
        hideFromList: Boolean = true,
        serverLatestCreatedAt: Long = 0L
    ): Int {
        // The cutoff and the hidden flag share the key formats used by getConversationClearedAt
        // and isConversationHidden ("cleared_at_<me>_<peer>", "hidden_<me>_<peer>").
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return 0
        // Cutoff = MAIOR entre: agora, última mensagem local e última mensagem do servidor.
        // Garante que mensagens ainda não sincronizadas localmente NÃO burlem a limpeza.
        val latestLocal = getLastMessageWithPeer(ctx, myUserId, peerUserId)?.createdAt ?: 0L
        // Example: now = 1000, newest local createdAt = 1500, serverLatestCreatedAt = 1200, so
        // clearedAt = 1500. Later saves then drop any message with createdAt ≤ 1500 for this peer.
        val clearedAt = maxOf(System.currentTimeMillis(), latestLocal, serverLatestCreatedAt)
        val prefs = ctx.getSharedPreferences(DELETED_CHATS_PREFS, Context.MODE_PRIVATE)
        // The preferences are written before the delete. If the SQLite delete fails, the cutoff
        // still stops the old history from being saved again.
        prefs.edit()
            .putLong("cleared_at_${myUserId}_$peerUserId", clearedAt)
            .putBoolean("hidden_${myUserId}_$peerUserId", hideFromList)
            .apply()
        var removed = 0
        try {
            // Deletes every row of this peer for this user. The return value is the number of rows
            // removed, or 0 if the delete threw.
            removed = db(ctx).delete(
                "local_messages",
                "my_user_id = ? AND peer_user_id = ?",
                arrayOf(myUserId, peerUserId)
            )
        } catch (e: Exception) {
        }
        return removed
    }

    // ── Peer IDs ──────────────────────────────────────────────────────────

    /** Lista os peer_user_ids únicos com que este usuário já teve conversa, exceto os ocultos. */
    fun getDistinctPeerIds(ctx: Context, myUserId: String): List<String> {
        if (myUserId.isEmpty()) return emptyList()
        val result = mutableListOf<String>()
        try {
            // The query returns every peer, and each one is checked against the hidden flag in
            // SharedPreferences, one lookup per row.
            db(ctx).rawQuery(
                "SELECT DISTINCT peer_user_id FROM local_messages WHERE my_user_id = ?",
                arrayOf(myUserId)
            ).use { c ->
                while (c.moveToNext()) {
                    // A null or empty peer value is skipped, not returned.
                    val peer = c.getString(0) ?: ""
                    if (peer.isNotEmpty() && !isConversationHidden(ctx, myUserId, peer)) result.add(peer)
                }
            }
        } catch (e: Exception) {
        }
        return result
    }

    // ── Duplicatas / sync ─────────────────────────────────────────────────

    /** Verifica se uma mensagem já está armazenada (por ID). */
    fun hasMessage(ctx: Context, myUserId: String, msgId: String): Boolean {
        if (myUserId.isEmpty() || msgId.isEmpty()) return false
        return try {
            // Uses the (my_user_id, id) primary key. The result is true when the cursor has at
            // least one row.
            db(ctx).rawQuery(
                "SELECT 1 FROM local_messages WHERE my_user_id = ? AND id = ? LIMIT 1",
                arrayOf(myUserId, msgId)
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    /** Troca uma mensagem temporária pelo registro salvo no servidor. */
    fun replaceTempMessage(ctx: Context, myUserId: String, tempId: String, savedMsg: ChatMessage) {
        // The temp delete and the insert share one transaction, so the list never shows both rows
        // or neither because of a half-finished swap.
        if (myUserId.isEmpty()) return
        try {
            val database = db(ctx)
            database.beginTransaction()
            try {
                // The temp row is removed even when savedMsg is then skipped as deleted, so a
                // deleted message leaves no placeholder behind.
                if (tempId.isNotEmpty()) {
                    database.delete(
                        "local_messages",
                        "my_user_id = ? AND id = ?",
                        arrayOf(myUserId, tempId),
                    )
                }
                // Only the deleted-ID set is checked here. The conversation cutoff and hidden flag
                // are not consulted on this path.
                if (savedMsg.id.isNotEmpty() && !isMessageDeleted(ctx, myUserId, savedMsg.id)) {
                    // Same peer rule as the save methods: the group ID wins; otherwise the other
                    // party. Example: me = u1, sender u1, receiver u2, no group, so peer = u2. If
                    // u2 sends to me, peer = u2 as well.
                    val peerId = when {
                        savedMsg.groupId.isNotEmpty() -> savedMsg.groupId
                        savedMsg.senderId == myUserId -> savedMsg.receiverId
                        else -> savedMsg.senderId
                    }
                    if (peerId.isNotEmpty()) {
                        // CONFLICT_REPLACE overwrites any row with the same (my_user_id, id), so
                        // saving the same message twice updates it instead of duplicating it.
                        database.insertWithOnConflict(
                            "local_messages", null,
                            toContentValues(myUserId, peerId, savedMsg),
                            SQLiteDatabase.CONFLICT_REPLACE,
                        )
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    // ── Escrita ───────────────────────────────────────────────────────────

    fun saveMessage(ctx: Context, myUserId: String, msg: ChatMessage): Boolean {
        // Returns false only for unusable input or a database error.
        if (myUserId.isEmpty() || msg.id.isEmpty()) return false
        // Returns true for a deleted message: it counts as handled, not as a failure, and nothing
        // is written.
        if (isMessageDeleted(ctx, myUserId, msg.id)) return true
        val peerId = when {
            msg.groupId.isNotEmpty() -> msg.groupId
            msg.senderId == myUserId -> msg.receiverId
            else -> msg.senderId
        }
        if (peerId.isEmpty()) return false
        val clearedAt = getConversationClearedAt(ctx, myUserId, peerId)
        // Example: with clearedAt = 1500, a message at 1500 is dropped (true, not stored) and one
        // at 1501 is stored.
        if (clearedAt > 0 && msg.createdAt <= clearedAt) return true
        // Storing a message that is newer than the cutoff brings a hidden conversation back into
        // the list. This is the unhide path described on deleteConversationLocally.
        if (isConversationHidden(ctx, myUserId, peerId)) unhideConversation(ctx, myUserId, peerId)
        return try {
            val database = db(ctx)
            // Removes the optimistic row stored under its temp ID, so the sent message appears
            // once under its server ID. This runs without a transaction, unlike
            // replaceTempMessage.
            if (msg.tempId.isNotEmpty() && msg.tempId != msg.id) {
                database.delete("local_messages", "my_user_id = ? AND id = ?", arrayOf(myUserId, msg.tempId))
            }
            val result = database.insertWithOnConflict(
                "local_messages", null,
                toContentValues(myUserId, peerId, msg),
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // insertWithOnConflict returns -1 when the insert fails.
            result != -1L
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Batch form of saveMessage with the same filters, applied message by message. Skipped
     * messages are dropped silently, and the inserts share one transaction. Each message still
     * reads SharedPreferences for the deleted set, cutoff and hidden flag.
     */
    fun saveMessages(ctx: Context, myUserId: String, msgs: List<ChatMessage>) {
        if (myUserId.isEmpty() || msgs.isEmpty()) return
        try {
            val database = db(ctx)
            database.beginTransaction()
            try {
                for (msg in msgs) {
                    if (msg.id.isEmpty()) continue
                    if (isMessageDeleted(ctx, myUserId, msg.id)) continue
                    val peerId = when {
                        msg.groupId.isNotEmpty() -> msg.groupId
                        msg.senderId == myUserId -> msg.receiverId
                        else -> msg.senderId
                    }
                    if (peerId.isEmpty()) continue
                    val clearedAt = getConversationClearedAt(ctx, myUserId, peerId)
                    if (clearedAt > 0 && msg.createdAt <= clearedAt) continue
                    if (isConversationHidden(ctx, myUserId, peerId)) unhideConversation(ctx, myUserId, peerId)
                    if (msg.tempId.isNotEmpty() && msg.tempId != msg.id) {
                        database.delete("local_messages", "my_user_id = ? AND id = ?", arrayOf(myUserId, msg.tempId))
                    }
                    database.insertWithOnConflict(
                        "local_messages", null,
                        toContentValues(myUserId, peerId, msg),
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Two modes. With explicit IDs, each row gets newStatus, whatever the value. With no IDs, only
     * a "read" status for a non-empty peer is applied. Any other combination changes nothing.
     */
    fun updateStatus(ctx: Context, myUserId: String, messageIds: List<String>, peerId: String, newStatus: String) {
        if (myUserId.isEmpty()) return
        try {
            val database = db(ctx)
            val values = ContentValues().apply { put("status", newStatus) }
            if (messageIds.isNotEmpty()) {
                for (id in messageIds) {
                    database.update("local_messages", values, "id = ? AND my_user_id = ?", arrayOf(id, myUserId))
                }
            } else if (peerId.isNotEmpty() && newStatus == "read") {
                // Marks as read every message this user sent in the conversation that is not read
                // yet. Rows already "read" are left alone.
                database.update(
                    "local_messages", values,
                    "my_user_id = ? AND peer_user_id = ? AND sender_id = ? AND status != 'read'",
                    arrayOf(myUserId, peerId, myUserId)
                )
            }
        } catch (e: Exception) {
        }
    }

    // ── Leitura ───────────────────────────────────────────────────────────

    fun getConversation(ctx: Context, myUserId: String, peerUserId: String, limit: Int = 300): List<ChatMessage> {
        // The inner query takes the newest `limit` rows and the outer one puts them back in
        // ascending order. Example: 500 stored and limit 300 gives the latest 300, oldest first.
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return emptyList()
        val result = mutableListOf<ChatMessage>()
        try {
            db(ctx).rawQuery(
                """
                SELECT * FROM (
                    SELECT * FROM local_messages
                    WHERE my_user_id = ? AND peer_user_id = ?
                    ORDER BY created_at DESC
                    LIMIT ?
                ) ORDER BY created_at ASC
                """.trimIndent(),
                arrayOf(myUserId, peerUserId, limit.toString())
            ).use { c -> while (c.moveToNext()) result.add(cursorToMessage(c)) }
        } catch (e: Exception) {
        }
        return result
    }

    /** Mensagem mais recente com este contato/grupo. */
    fun getLastMessageWithPeer(ctx: Context, myUserId: String, peerUserId: String): ChatMessage? {
        // Also used by deleteConversationLocally to find the newest local createdAt for the
        // cutoff.
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return null
        return try {
            db(ctx).rawQuery(
                """
                SELECT * FROM local_messages
                WHERE my_user_id = ? AND peer_user_id = ?
                ORDER BY created_at DESC
                LIMIT 1
                """.trimIndent(),
                arrayOf(myUserId, peerUserId)
            ).use { c -> if (c.moveToFirst()) cursorToMessage(c) else null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Searches only text messages across all of this user's conversations, newest first. The query
     * is wrapped as %q% and not escaped, so any % or _ typed by the user acts as a LIKE wildcard.
     * SQLite LIKE ignores case only for ASCII letters by default.
     */
    fun searchMessages(ctx: Context, myUserId: String, query: String, limit: Int = 50): List<ChatMessage> {
        val q = query.trim()
        if (myUserId.isEmpty() || q.isEmpty()) return emptyList()
        val result = mutableListOf<ChatMessage>()
        try {
            db(ctx).rawQuery(
                "SELECT * FROM local_messages\n" +
                "WHERE my_user_id = ?\n" +
                "  AND msg_type = 'text'\n" +
                "  AND content LIKE ?\n" +
                "ORDER BY created_at DESC\n" +
                "LIMIT ?",
                arrayOf(myUserId, "%$q%", limit.toString())
            ).use { c -> while (c.moveToNext()) result.add(cursorToMessage(c)) }
        } catch (e: Exception) {
        }
        return result
    }

    // ── Helpers internos ──────────────────────────────────────────────────

    private fun toContentValues(myUserId: String, peerId: String, msg: ChatMessage) = ContentValues().apply {
        put("id",              msg.id)
        put("my_user_id",      myUserId)
        put("peer_user_id",    peerId)
        put("sender_id",       msg.senderId)
        put("sender_name",     msg.senderName)
        put("sender_phone",    msg.senderPhone)
        put("receiver_id",     msg.receiverId)
        put("receiver_name",   msg.receiverName)
        put("content",         msg.content)
        put("msg_type",        msg.msgType)
        put("media_data",      msg.mediaData)
        put("media_id",        msg.mediaId)
        put("status",          msg.status)
        put("created_at",      msg.createdAt)
        put("reply_to",        msg.replyTo)
        put("reply_to_sender", msg.replyToSender)
        put("reply_to_content",msg.replyToContent)
        put("group_id",        msg.groupId)
        put("group_name",      msg.groupName)
    }

    /**
     * Returns "" when the column is missing from the cursor or holds NULL. Unlike
     * getColumnIndexOrThrow, it never throws.
     */
    private fun optColumn(cursor: Cursor, name: String): String {
        val index = cursor.getColumnIndex(name)
        if (index < 0 || cursor.isNull(index)) return ""
        return cursor.getString(index) ?: ""
    }

    /**
     * Core columns are required and throw if absent, which the callers' catch turns into an empty
     * or partial result. The reply and group columns go through optColumn. A null msg_type or
     * status falls back to "text" or "sent".
     */
    private fun cursorToMessage(c: Cursor) = ChatMessage(
        id             = c.getString(c.getColumnIndexOrThrow("id")) ?: "",
        senderId       = c.getString(c.getColumnIndexOrThrow("sender_id")) ?: "",
        senderName     = c.getString(c.getColumnIndexOrThrow("sender_name")) ?: "",
        senderPhone    = c.getString(c.getColumnIndexOrThrow("sender_phone")) ?: "",
        receiverId     = c.getString(c.getColumnIndexOrThrow("receiver_id")) ?: "",
        receiverName   = c.getString(c.getColumnIndexOrThrow("receiver_name")) ?: "",
        content        = c.getString(c.getColumnIndexOrThrow("content")) ?: "",
        msgType        = c.getString(c.getColumnIndexOrThrow("msg_type")) ?: "text",
        mediaData      = c.getString(c.getColumnIndexOrThrow("media_data")) ?: "",
        status         = c.getString(c.getColumnIndexOrThrow("status")) ?: "sent",
        createdAt      = c.getLong(c.getColumnIndexOrThrow("created_at")),
        mediaId        = c.getString(c.getColumnIndexOrThrow("media_id")) ?: "",
        replyTo        = optColumn(c, "reply_to"),
        replyToSender  = optColumn(c, "reply_to_sender"),
        replyToContent = optColumn(c, "reply_to_content"),
        groupId        = optColumn(c, "group_id"),
        groupName      = optColumn(c, "group_name")
    )

    // ── SQLiteOpenHelper ─────────────────────────────────────────────────

    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        // The composite key scopes message IDs to each local user: the same id stored for two
        // users is two separate rows.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS local_messages (
                    id TEXT NOT NULL,
                    my_user_id TEXT NOT NULL,
                    peer_user_id TEXT NOT NULL,
                    sender_id TEXT NOT NULL,
                    sender_name TEXT NOT NULL DEFAULT '',
                    sender_phone TEXT NOT NULL DEFAULT '',
                    receiver_id TEXT NOT NULL,
                    receiver_name TEXT NOT NULL DEFAULT '',
                    content TEXT NOT NULL DEFAULT '',
                    msg_type TEXT NOT NULL DEFAULT 'text',
                    media_data TEXT NOT NULL DEFAULT '',
                    media_id TEXT NOT NULL DEFAULT '',
                    status TEXT NOT NULL DEFAULT 'sent',
                    created_at INTEGER NOT NULL DEFAULT 0,
                    reply_to TEXT NOT NULL DEFAULT '',
                    reply_to_sender TEXT NOT NULL DEFAULT '',
                    reply_to_content TEXT NOT NULL DEFAULT '',
                    group_id TEXT NOT NULL DEFAULT '',
                    group_name TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY (my_user_id, id)
                )
            """.trimIndent())
            // Matches the conversation queries (user, peer, created_at). The second index serves
            // per-user scans ordered by time, such as search.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_local_conv ON local_messages(my_user_id, peer_user_id, created_at ASC)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_local_search ON local_messages(my_user_id, created_at DESC)")
        }

        // Each ADD COLUMN is tried one by one. The error raised when a column already exists is
        // swallowed, so this step can run on any older version.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            listOf("reply_to", "reply_to_sender", "reply_to_content", "group_id", "group_name").forEach { col ->
                try {
                    db.execSQL("ALTER TABLE local_messages ADD COLUMN $col TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) {
                }
            }
            // Tables older than version 3 are rebuilt: renamed aside, recreated with the current
            // schema and primary key, then copied back. INSERT OR IGNORE keeps the first row and
            // drops the rest when rows share the same (my_user_id, id).
            if (oldVersion < 3) {
                try {
                    db.execSQL("ALTER TABLE local_messages RENAME TO local_messages_v2_old")
                    onCreate(db)
                    db.execSQL("""
                        INSERT OR IGNORE INTO local_messages (
                            id, my_user_id, peer_user_id, sender_id, sender_name, sender_phone,
                            receiver_id, receiver_name, content, msg_type, media_data, media_id,
                            status, created_at, reply_to, reply_to_sender, reply_to_content,
                            group_id, group_name
                        )
                        SELECT
                            id, my_user_id, peer_user_id, sender_id, sender_name, sender_phone,
                            receiver_id, receiver_name, content, msg_type, media_data, media_id,
                            status, created_at, reply_to, reply_to_sender, reply_to_content,
                            group_id, group_name
                        FROM local_messages_v2_old
                    """.trimIndent())
                    db.execSQL("DROP TABLE IF EXISTS local_messages_v2_old")
                } catch (e: Exception) {
                    // On failure, onCreate makes sure a table exists. CREATE TABLE IF NOT EXISTS
                    // leaves an existing one as it is.
                    onCreate(db)
                }
            } else {
                // For version 3 and up, this only makes sure the table and indexes exist. Both use
                // IF NOT EXISTS.
                onCreate(db)
            }
        }
    }
}

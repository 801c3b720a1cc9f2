/*
 * Keeps at most one pending group-creation request per server and user, stored as JSON in private
 * SharedPreferences, so it can be read back, replaced or removed.
 */
package br.com.renlelor.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

class PendingGroupCreation(context: Context, server: String, userId: String) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("pending_group_creation", Context.MODE_PRIVATE)
    /**
     * Saving again for the same server and user overwrites the earlier request.
     */
    private val key = "$server|$userId"

    fun load(): GroupCreationRequest? =
        prefs.getString(key, null)?.let { GroupCreationRequest.fromJson(JSONObject(it)) }

    @Throws(JSONException::class)
    fun save(request: GroupCreationRequest) {
        // Commit writes synchronously, so a failed write surfaces here as an exception.
        if (!prefs.edit().putString(key, request.toJson().toString()).commit()) {
            throw IllegalStateException("Não foi possível guardar a tentativa de criação.")
        }
    }

    fun clear() {
        prefs.edit().remove(key).commit()
    }
}

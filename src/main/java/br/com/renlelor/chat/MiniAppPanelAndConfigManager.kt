/*
 * Keeps per-user, per-app mini app state in one private SharedPreferences store and builds the
 * dialogs that list, open and configure those apps. The stored values are keyed by user id and app
 * id: a newest-first known-apps JSON list, granted scopes with a separate camera flag, a server
 * sub, a cookie jar and a company name. Network calls run on plain background threads. Each thread
 * first snapshots the user id, token and account generation, then checks them with isSessionValid
 * before it uses a result, so a reply meant for an earlier account is dropped. The hub dialog
 * switches between a catalog tab and a permissions tab. Both tabs refresh the local store from the
 * server and redraw from it. Consent edits go either through a revision-checked save or through a
 * revoke that also wipes the app's local data.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.text.Normalizer
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * MiniAppPanelAndConfigManager is a Kotlin object containing API calls and dialog builders
 * dedicated to MapoChat Mini App Panels (Paineis) and Permissions Configuration (Configuracoes de Permissoes).
 */
object MiniAppPanelAndConfigManager {

    /**
     * Log tag used only by recordKnownApp's warning; no other catch block in this object logs
     * anything.
     */
    private const val TAG = "RenlelorMiniAppPanel"

    // SharedPreferences file holding the local mini app data
    internal const val PREF_STORE = "renlelor_miniapp_local_store"

    // Scopes that may be sent to the server when saving consent
    private val SERVER_SCOPES: List<String> = listOf("profile", "storage", "actions", "message", "chat_read", "camera")
    /**
     * Serves as the default scope set and the fixed display order. recordKnownApp stores it when
     * no scopes are passed, getKnownApps falls back to it when an entry has none, and
     * showSingleAppConfigDialog filters by it, so a scope missing from this list never gets a
     * checkbox.
     */
    private val ALL_CONFIG_SCOPES: List<String> = listOf("profile", "storage", "actions", "message", "chat_read", "camera")

    /** Mini app entry shown in the panels and permission lists */
    data class MiniAppEntry(
        val appId: String,
        val name: String,
        val description: String,
        val ownerId: String,
        val ownerName: String,
        val versionSha: String,
        val declaredScopes: List<String>,
        val isMine: Boolean = false
    )

    /**
     * SECURITY: Validates if current session is still active and unchanged.
     */
    internal fun isSessionValid(
        act: Activity,
        expectedUserId: String,
        expectedToken: String,
        expectedGen: Long
    ): Boolean {
        // A finishing or destroyed activity yields false, so background callbacks stop before
        // touching its views; callers treat false as a signal to drop their result without any
        // message.
        if (act.isFinishing || act.isDestroyed) return false
        // Empty expected values fail at once, so work started without a logged-in user never
        // passes the check.
        if (expectedUserId.isEmpty() || expectedToken.isEmpty()) return false
        // The user id, token and generation are read under the same Prefs lock that callers use
        // for their generation snapshot, giving one consistent view. Both sides are trimmed, so "
        // abc" matches "abc". Any change of user, token or generation counter since the snapshot
        // makes the result false.
        synchronized(Prefs) {
            val currentUid = Prefs.getUserId(act)?.trim().orEmpty()
            val currentToken = Prefs.getAuthToken(act).trim()
            return currentUid == expectedUserId.trim() && 
                   currentToken == expectedToken.trim() && 
                   Prefs.accountSwitchGeneration == expectedGen
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  JSON + SCOPES UTILITY FUNCTIONS
    // ════════════════════════════════════════════════════════════════════════════════

    internal fun parseJsonStringList(arr: JSONArray?): List<String> {
        // A null array gives an empty list, so callers can pass optJSONArray results straight in
        // without checking.
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val raw = arr.optString(i, "")
            // Each item is trimmed and lower-cased before the emptiness and duplicate checks.
            val token = raw.trim().lowercase()
            // Duplicates keep their first position: [" Camera", "camera", "", "profile"] becomes
            // [camera, profile].
            if (token.isNotEmpty() && !out.contains(token)) out.add(token)
        }
        return out
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  LOCAL STORAGE OPERATIONS (Permissions, Tokens, and Auth subs)
    // ════════════════════════════════════════════════════════════════════════════════

    /** Records an app in the local known-apps list, newest first */
    @Synchronized
    fun recordKnownApp(
        context: Context,
        userId: String,
        appId: String,
        name: String,
        description: String = "",
        ownerId: String = "",
        ownerName: String = "",
        versionSha: String = "",
        scopes: Collection<String> = ALL_CONFIG_SCOPES
    ) {
        // Both ids are required because they build the per-user key and the match used to remove
        // older copies; an empty id makes the call a no-op.
        if (userId.isEmpty() || appId.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val key = "known_apps_$userId"
            // A missing key reads as "[]", and a stored value that no longer parses is replaced by
            // an empty list rather than aborting the write.
            val existing = prefs.getString(key, "[]") ?: "[]"

            val jsonArray = try {
                JSONArray(existing)
            } catch (e: Exception) {
                JSONArray()
            }

            val updated = JSONArray()
            // A blank name or owner name gets a display default here, so readers of the list
            // rarely see empty labels.
            val newObj = JSONObject().apply {
                put("app_id", appId)
                put("name", name.ifEmpty { "Mini App" })
                put("description", description)
                put("owner_id", ownerId)
                put("owner_name", ownerName.ifEmpty { "Painel MapoChat" })
                put("version_sha", versionSha)
                val ja = JSONArray()
                scopes.forEach { ja.put(it) }
                put("scopes", ja)
                put("updated_at", System.currentTimeMillis())
            }
            // The new entry goes first, which keeps the array ordered newest to oldest for
            // getKnownApps.
            updated.put(newObj)

            // Keep at most 60 of the previous entries
            for (i in 0 until jsonArray.length().coerceAtMost(60)) {
                val old = jsonArray.optJSONObject(i)
                // An older copy of the same app_id is skipped, so recording an app again moves it
                // to the front instead of duplicating it. The cap of 60 applies before this
                // filter. For example, 70 stored entries where index 5 is this app give the new
                // entry plus 59 others; without a match the list grows to at most 61.
                if (old != null && old.optString("app_id") != appId) {
                    updated.put(old)
                }
            }
            // @Synchronized on the object serializes this read-modify-write with removeKnownApp,
            // so two background threads recording apps do not drop each other's entries.
            prefs.edit().putString(key, updated.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "recordKnownApp note: ${e.message}")
        }
    }

    /** Removes an app from the local known-apps list */
    @Synchronized
    fun removeKnownApp(context: Context, userId: String, appId: String) {
        // Needs both ids for the same reasons as recordKnownApp.
        if (userId.isEmpty() || appId.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val key = "known_apps_$userId"
            val existing = prefs.getString(key, "[]") ?: "[]"
            // Unlike recordKnownApp, a stored value that fails to parse throws here, and the empty
            // catch abandons the removal, leaving the stored list as it was.
            val jsonArray = JSONArray(existing)
            val updated = JSONArray()
            // Every entry with this app_id is dropped. The consent, cookie, sub and photo keys of
            // the app are not touched here; clearAllLocalForApp handles those.
            for (i in 0 until jsonArray.length()) {
                val o = jsonArray.optJSONObject(i)
                if (o != null && o.optString("app_id") != appId) {
                    updated.put(o)
                }
            }
            prefs.edit().putString(key, updated.toString()).apply()
        } catch (e: Exception) { }
    }

    /** Retrieves locally known mini apps */
    fun getKnownApps(context: Context, userId: String): List<MiniAppEntry> {
        if (userId.isEmpty()) return emptyList()
        // mutableMapOf keeps insertion order, so the result follows the stored newest-first order.
        // A repeated app_id replaces the value but keeps its first position.
        val results = mutableMapOf<String, MiniAppEntry>()
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val key = "known_apps_$userId"
            // A parse failure anywhere lands in the empty catch, which returns whatever was
            // collected so far, possibly nothing.
            val arr = JSONArray(prefs.getString(key, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val appId = o.optString("app_id", "").trim()
                if (appId.isEmpty()) continue
                val scopes = mutableListOf<String>()
                val sArr = o.optJSONArray("scopes")
                if (sArr != null) {
                    for (j in 0 until sArr.length()) {
                        val s = sArr.optString(j, "").trim()
                        if (s.isNotEmpty()) scopes.add(s)
                    }
                }
                val existing = results[appId]
                // Values from an earlier entry with the same id are used only when a key is
                // absent. An entry with no stored scopes is shown as declaring all of
                // ALL_CONFIG_SCOPES, and isMine compares the stored owner_id with the viewing
                // user.
                results[appId] = MiniAppEntry(
                    appId = appId,
                    name = o.optString("name", existing?.name ?: "Mini App"),
                    description = o.optString("description", existing?.description ?: ""),
                    ownerId = o.optString("owner_id", existing?.ownerId ?: ""),
                    ownerName = o.optString("owner_name", existing?.ownerName ?: "Painel MapoChat"),
                    versionSha = o.optString("version_sha", existing?.versionSha ?: ""),
                    declaredScopes = scopes.ifEmpty { ALL_CONFIG_SCOPES },
                    isMine = o.optString("owner_id") == userId
                )
            }
        } catch (e: Exception) { }
        return results.values.toList()
    }

    /** Gets saved granted scopes of a mini app */
    fun getLocalGrantedScopes(context: Context, userId: String, appId: String): Set<String> {
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            // The key is consent_<userId>_<appId>, and there is no check for empty ids; an empty
            // user id simply reads the key consent__<appId>.
            val rawStr = prefs.getString("consent_${userId}_$appId", "")
            // With no saved consent list the result is empty even if the camera flag is set,
            // because the flag is consulted only after a list exists.
            if (rawStr.isNullOrEmpty()) return emptySet()
            val arr = JSONArray(rawStr)
            val res = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "").trim().lowercase()
                if (s.isNotEmpty()) res.add(s)
            }
            // The separate camera_ok flag adds camera even when the list lacks it;
            // saveLocalGrantedScopes writes the list and the flag together.
            if (prefs.getBoolean("camera_ok_${userId}_$appId", false)) res.add("camera")
            return res
        } catch (e: Exception) {
            return emptySet()
        }
    }

    /** Replaces saved local granted scopes fully */
    fun saveLocalGrantedScopes(
        context: Context,
        userId: String,
        appId: String,
        scopes: Collection<String>
    ) {
        // The call overwrites rather than merges. Passing an empty collection removes every local
        // grant and clears the camera flag, which is how the server syncs mark apps that have no
        // consent.
        try {
            val arr = JSONArray()
            // Scopes are stored as given, with no trimming or lower-casing; getLocalGrantedScopes
            // normalizes them when reading.
            for (s in scopes) arr.put(s)
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            // Both keys are written in one editor apply, so the list and the flag change together.
            // contains is case-sensitive, so only the exact string camera sets the flag.
            prefs.edit()
                .putString("consent_${userId}_$appId", arr.toString())
                .putBoolean("camera_ok_${userId}_$appId", scopes.contains("camera"))
                .apply()
        } catch (e: Exception) { }
    }

    /** Retrieves saved auth sub (cookie user scope). */
    fun getSavedUserSub(context: Context, userId: String, appId: String): String {
        return try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            // Returns an empty string when nothing is saved; getOrCreateAppCookieUserId treats
            // that as having no sub.
            prefs.getString("sub_${userId}_$appId", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Saves auth sub (cookie user scope). */
    fun saveUserSub(context: Context, userId: String, appId: String, sub: String) {
        // An empty sub never overwrites a saved one, so a server reply without a sub keeps the
        // earlier value.
        if (sub.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            prefs.edit().putString("sub_${userId}_$appId", sub).apply()
        } catch (e: Exception) { }
    }

    /** Normalizes company names or app identifiers for stable keys (lower-case, stripped diacritics) */
    fun normalizeCompanyOrAppKey(raw: String): String {
        // Example: "  São   Paulo " is trimmed and lower-cased to "são   paulo". NFD splits ã into
        // a plus a combining tilde, the regex removes the mark, and each whitespace run becomes a
        // single space, giving "sao paulo".
        val base = raw.trim().lowercase()
        val nfd = Normalizer.normalize(base, Normalizer.Form.NFD)
        val noAccents = nfd.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        return noAccents.replace(Regex("\\s+"), " ").trim()
    }

    /** Gets local saved company name of a given user's session */
    fun getSavedCompanyName(context: Context, userId: String): String {
        // An empty user id returns empty, matching saveCompanyName, which refuses to write for it.
        // The stored value is trimmed again on read.
        if (userId.isEmpty()) return ""
        return try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val key = "company_name_$userId"
            val saved = prefs.getString(key, "") ?: ""
            saved.trim()
        } catch (e: Exception) {
            ""
        }
    }

    /** Saves company name of the session user locally */
    fun saveCompanyName(context: Context, userId: String, companyName: String) {
        if (userId.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val key = "company_name_$userId"
            // The name is trimmed before storing; an empty name is stored as an empty string
            // instead of removing the key.
            prefs.edit().putString(key, companyName.trim()).apply()
        } catch (e: Exception) {}
    }

    /** Checks in the background whether the contact has published Mini Apps; reports on the UI thread */
    fun checkContactHasMiniAppsAsync(
        activity: Activity,
        contactId: String,
        contactName: String,
        chatMessages: List<ChatMessage>,
        onResult: (Boolean) -> Unit
    ) {
        // Snapshots the contact id, user id, token and account generation before any work, so the
        // check on the UI thread can discard a result that belongs to an earlier account.
        val cleanContactId = contactId.trim()
        val expectedUserId = (Prefs.getUserId(activity) ?: "").trim()
        val authToken = Prefs.getAuthToken(activity).trim()
        val genSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }
        // Missing input reports false at once, still through runOnUiThread, so onResult is invoked
        // on the UI thread here as well.
        if (cleanContactId.isEmpty() || expectedUserId.isEmpty() || authToken.isEmpty()) {
            activity.runOnUiThread { onResult(false) }
            return
        }
        // The server URL is read on the calling thread; the thread below uses only captured values
        // and the activity.
        val serverUrl = Prefs.getServerUrl(activity)
        Thread({
            var hasApps = false
            try {
                val res = NetworkClient.getMiniAppCatalogHttp(serverUrl, cleanContactId, authToken)
                // The catalog may list apps under apps or owner_apps. Each item may wrap the app
                // in an app object or be the app itself, and the id comes from app_id, then id.
                val arr = res?.optJSONArray("apps") ?: res?.optJSONArray("owner_apps")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val itemObj = arr.optJSONObject(i) ?: continue
                        val appObj = itemObj.optJSONObject("app") ?: itemObj
                        val appId = appObj.optString("app_id", appObj.optString("id", ""))
                        if (appId.trim().isNotEmpty()) {
                            // The first item with a non-blank id is enough, so the loop stops
                            // there; network or JSON errors leave hasApps false.
                            hasApps = true
                            break
                        }
                    }
                }
            } catch (e: Exception) { }
            // If the session changed in the meantime, onResult is skipped entirely rather than
            // called with false.
            activity.runOnUiThread {
                if (isSessionValid(activity, expectedUserId, authToken, genSnapshot)) {
                    onResult(hasApps)
                }
            }
        }, "RenlelorCheckContactMiniApps").start()
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  ZBX COOKIE JAR API (zbx.cookie JSON object)
    // ════════════════════════════════════════════════════════════════════════════════

    /** Loads zbx.cookie jar from this device locally */
    fun getCookieJar(context: Context, userId: String, appId: String): JSONObject {
        return try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            val s = prefs.getString("cookie_${userId}_$appId", "") ?: ""
            // Prefers the dedicated cookie_ key. Only when that is empty does it read a zbx.cookie
            // object nested in the storage_ value. Any JSON error yields a new empty object, so
            // callers always get a jar they can modify.
            if (s.isNotEmpty()) {
                JSONObject(s)
            } else {
                // Fall back to the zbx.cookie entry in the app storage
                val oldStorage = prefs.getString("storage_${userId}_$appId", "{}") ?: "{}"
                val oldObj = JSONObject(oldStorage)
                oldObj.optJSONObject("zbx.cookie") ?: JSONObject()
            }
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /** Saves zbx.cookie back to local preferences */
    fun saveCookieJar(context: Context, userId: String, appId: String, jar: JSONObject) {
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            // Always writes the cookie_ key, so after the first save the storage_ fallback in
            // getCookieJar is no longer reached for this app.
            prefs.edit().putString("cookie_${userId}_$appId", jar.toString()).apply()
        } catch (e: Exception) { }
    }

    /** Returns the initialized stable browser cookie user id ("zbx_ck_...") */
    @Throws(JSONException::class)
    fun getOrCreateAppCookieUserId(context: Context, userId: String, appId: String, serverSub: String): String {
        val jar = getCookieJar(context, userId, appId)
        // An existing id is taken from app_uid, then user_id, then uid; a blank value counts as
        // missing.
        val existing = jar.optString("app_uid", jar.optString("user_id", jar.optString("uid", ""))).trim()
        if (existing.isNotEmpty()) return existing

        // Create a stable guest cookie uid based on the server sub or the saved sub
        val baseUid = if (serverSub.isNotEmpty()) serverSub else getSavedUserSub(context, userId, appId)
        if (baseUid.isNotEmpty()) {
            // Example: the sub "abcdefghijklmnopqrst" gives "zbx_ck_abcdefghijklmn", using its
            // first 14 characters; a shorter sub is used whole. The same sub always yields the
            // same id.
            val stableId = "zbx_ck_" + baseUid.take(14)
            jar.put("app_uid", stableId)
            jar.put("created_at", System.currentTimeMillis())
            // Persisting right away makes later calls return this stored id even if the sub
            // changes afterwards. jar.put may throw JSONException, which the function declares.
            saveCookieJar(context, userId, appId, jar)
            return stableId
        }
        // With no sub at all nothing is stored, so the next call tries again.
        return ""
    }

    /** Clears all cookies and auth keys of an app locally */
    fun clearAllLocalForApp(context: Context, userId: String, appId: String) {
        try {
            val prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
            // Removes the consent, storage, cookie, sub, camera flag and photo index keys for this
            // user and app in one apply. The known-apps entry and the company name stay.
            prefs.edit()
                .remove("consent_${userId}_$appId")
                .remove("storage_${userId}_$appId")
                .remove("cookie_${userId}_$appId")
                .remove("sub_${userId}_$appId")
                .remove("camera_ok_${userId}_$appId")
                .remove("photos_idx_${userId}_$appId")
                .apply()

            // Delete this app's saved photos
            val subDir = userId.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifEmpty { "u" }
            val appDir = appId.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifEmpty { "default" }
            val targetDir = File(context.filesDir, "miniapp_photos/$subDir/$appDir")
            // Only the direct files in the folder are deleted, and the folder itself is kept.
            // listFiles returns null for a missing folder, which skips the loop.
            targetDir.listFiles()?.forEach { try { it.delete() } catch (_: Exception) {} }
        } catch (e: Exception) { }
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  PANELS AND CONFIG DIALOG UI RENDERING
    // ════════════════════════════════════════════════════════════════════════════════

    /** Opens Mini Apps Hub dialog rendering list of apps from current context Contact (Paineis) AND owned permissions (Configuracoes) */
    fun showPanelHubDialog(
        activity: Activity,
        initialTab: Int = 0, // 0: Paineis, 1: Configuracoes
        contactId: String = "",
        contactName: String = "",
        chatMessages: List<ChatMessage> = emptyList(),
        onOpenMiniApp: (appId: String, appName: String, startParam: String, visualVariant: String) -> Unit,
        onSendMiniAppCardToChat: ((contactId: String, title: String) -> Unit)? = null
    ) {
        // Reads the session once; these values are passed to the tab renderer below rather than
        // read again on each tab switch.
        val userId = (Prefs.getUserId(activity) ?: "")
        val token = Prefs.getAuthToken(activity)
        val serverUrl = Prefs.getServerUrl(activity)
        // Without a login only a toast is shown and no dialog is built.
        if (userId.isEmpty() || token.isEmpty()) {
            Toast.makeText(activity, "Faça login para acessar os Painéis de Mini Apps.", Toast.LENGTH_SHORT).show()
            return
        }

        // 1. Discover Mini Apps embedded in the current chat list messages!
        for (msg in chatMessages) {
            // Picks messages typed mcp_app, or any message whose mediaData merely contains the
            // text "app_id". Data that is not JSON throws, and the catch skips that message.
            if (msg.msgType == "mcp_app" || msg.mediaData.contains("\"app_id\"")) {
                try {
                    val o = JSONObject(msg.mediaData)
                    val appId = o.optString("app_id", "")
                    val appName = o.optString("name", o.optString("title", "Mini App"))
                    // owner_id falls back to the sender. The owner name is Meu Painel for the
                    // user's own apps, otherwise the contact name or a generic label.
                    val ownerId = o.optString("owner_id", msg.senderId)
                    val ownerName = if (ownerId == userId) "Meu Painel" else (contactName.ifEmpty { "Painel do Contato" })
                    val version = o.optString("version_sha", "")

                    if (appId.isNotEmpty()) {
                        // No scopes are passed, so the entry records ALL_CONFIG_SCOPES. This runs
                        // on the UI thread before the dialog is built, so the Permissões list
                        // already includes these apps.
                        recordKnownApp(activity, userId, appId, appName, "", ownerId, ownerName, version)
                    }
                } catch (e: Exception) { }
            }
        }

        val density = activity.resources.displayMetrics.density
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the rounded GradientDrawable on root show its
        // corners.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val bg = android.graphics.drawable.GradientDrawable()
        bg.cornerRadius = 20f * density
        bg.setColor(Color.parseColor("#0B141A"))
        // The stroke is 1.5dp in pixels but never below 1; at density 0.5 it would truncate to 0
        // and is raised to 1.
        bg.setStroke((1.5f * density).toInt().coerceAtLeast(1), Color.parseColor("#00A884"))
        root.background = bg
        val pad = (14 * density).toInt()
        val padV = (12 * density).toInt()
        root.setPadding(pad, padV, pad, padV)

        // Header: Title and Close button
        val hdr = LinearLayout(activity)
        hdr.orientation = LinearLayout.HORIZONTAL
        hdr.gravity = Gravity.CENTER_VERTICAL

        val hdrTextCol = LinearLayout(activity)
        hdrTextCol.orientation = LinearLayout.VERTICAL

        val titleTv = TextView(activity).apply {
            text = "🧩 Mini Apps & Permissões"
            setTextColor(Color.WHITE)
            textSize = 15.5f
            typeface = Typeface.DEFAULT_BOLD
        }
        val subTv = TextView(activity).apply {
            text = "Abra um Mini App ou gerencie suas permissões e cookies"
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 11f
        }
        hdrTextCol.addView(titleTv)
        hdrTextCol.addView(subTv)
        // Zero width with weight 1 makes the title column take all the space left of the close
        // button.
        hdr.addView(hdrTextCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val closeBtn = TextView(activity).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt())
            val s = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.parseColor("#1F2C34"))
            }
            background = s
            setOnClickListener { dlg.dismiss() }
        }
        hdr.addView(closeBtn)
        root.addView(hdr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = (10 * density).toInt()
        })

        // Tab Row: Paineis | Configuracoes
        val tabs = LinearLayout(activity)
        tabs.orientation = LinearLayout.HORIZONTAL
        val tabsBg = android.graphics.drawable.GradientDrawable()
        tabsBg.cornerRadius = 12f * density
        tabsBg.setColor(Color.parseColor("#111B21"))
        tabs.background = tabsBg
        val tpad = (4 * density).toInt()
        tabs.setPadding(tpad, tpad, tpad, tpad)

        val tabPanels = TextView(activity)
        val tabConfig = TextView(activity)

        // Body Container
        val body = android.widget.ScrollView(activity)
        body.isFillViewport = true
        val bodyCol = LinearLayout(activity)
        bodyCol.orientation = LinearLayout.VERTICAL
        body.addView(bodyCol)

        // Any initialTab below 1 selects Paineis (0) and anything else selects Permissões (1), so
        // -2 gives 0 and 7 gives 1.
        val currentActiveTab = Ref.IntRef().apply { element = if (initialTab < 1) 0 else 1 }
        // switchPanelHubTab calls renderCurrentTab, so this must be assigned before the first
        // switchPanelHubTab call below.
        val renderCurrentTab = Ref.ObjectRef<() -> Unit>()
        // The render object receives the very holder it is stored in, together with the shared tab
        // index, the body column and both tab views.
        renderCurrentTab.element = MiniAppHubRender(bodyCol, currentActiveTab, activity, userId, token, serverUrl, contactId, contactName,
            tabPanels, tabConfig, renderCurrentTab, density, dlg, onOpenMiniApp)

        // Both tab clicks go through switchPanelHubTab, which updates the shared index, restyles
        // both tabs and calls the stored render function.
        tabPanels.setOnClickListener { switchPanelHubTab(currentActiveTab, tabPanels, tabConfig, renderCurrentTab, density, 0) }
        tabConfig.setOnClickListener { switchPanelHubTab(currentActiveTab, tabPanels, tabConfig, renderCurrentTab, density, 1) }
        tabs.addView(tabPanels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tabs.addView(tabConfig, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = (10 * density).toInt()
        })

        // The body height is fixed at 76% of the screen height, so 2000 px gives 1520 px; with
        // isFillViewport set, the ScrollView handles longer content.
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.76f).toInt()))

        // Apply active styling
        switchPanelHubTab(currentActiveTab, tabPanels, tabConfig, renderCurrentTab, density, currentActiveTab.element)

        // By this point switchPanelHubTab has already styled the tabs and rendered the initial tab
        // into bodyCol.
        dlg.setContentView(root)
        dlg.show()
        // The width is set after show() to 95% of the screen width, so 1080 px gives 1026 px, and
        // the height wraps the content.
        dlg.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.95f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  TAB RENDER METHODS (Paineis and Configuracoes)
    // ════════════════════════════════════════════════════════════════════════════════

    /** Renders apps dynamically grouped in Paineis Tab (fetches current contact + my catalog) */
    internal fun renderPanelsTab(
        activity: Activity,
        container: LinearLayout,
        userId: String,
        token: String,
        serverUrl: String,
        contactId: String,
        contactName: String,
        onSwitchToCreateTab: () -> Unit,
        onSwitchToConfigTab: () -> Unit,
        onOpenApp: (appId: String, appName: String, startParam: String, visualVariant: String) -> Unit,
        onSendCardToChat: ((contactId: String, appName: String) -> Unit)?,
        onRefresh: () -> Unit
    ) {
        // The generation snapshot is taken on the calling thread; together with the userId and
        // token parameters it forms the session check used below.
        val density = activity.resources.displayMetrics.density
        val genSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }

        // The tab gets its own wrapper inside container so populatePanelsUi can clear just this
        // content, starting with the loader.
        val wrapper = LinearLayout(activity)
        wrapper.orientation = LinearLayout.VERTICAL
        container.addView(wrapper)

        val loaderTv = TextView(activity).apply {
            text = "⏳ Buscando Mini Apps disponíveis..."
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding((12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt())
        }
        wrapper.addView(loaderTv)

        // Run a background thread to retrieve catalog lists
        Thread({
            // Keyed by app id and insertion-ordered. Contact apps go in first, and step 2 never
            // replaces an id that is already present.
            val myApps = mutableMapOf<String, MiniAppEntry>()
            try {
                // 1. Fetch engaged contact catalog
                if (contactId.isNotEmpty()) {
                    val res = NetworkClient.getMiniAppCatalogHttp(serverUrl, contactId, token)
                    // Checked right after each network call, so nothing is written to the store
                    // for an account that has since switched.
                    if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread
                    
                    val ownerObj = res?.optJSONObject("owner")
                    val arr = res?.optJSONArray("apps") ?: res?.optJSONArray("owner_apps")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val itemObj = arr.optJSONObject(i) ?: continue
                            val appObj = itemObj.optJSONObject("app") ?: itemObj
                            val appId = appObj.optString("app_id", appObj.optString("id", "")).trim()
                            if (appId.isEmpty()) continue

                            // An owner given on the item wins over the owner given for the whole
                            // response.
                            val itemOwnerObj = itemObj.optJSONObject("owner") ?: ownerObj
                            val declaredArr = itemObj.optJSONArray("declared") ?: appObj.optJSONArray("scopes")
                            val declared = if (declaredArr != null) parseJsonStringList(declaredArr) else emptyList()

                            val grantObj = itemObj.optJSONObject("grant")
                            // An item without a grant clears the local grants and the camera flag
                            // for that app, so its card shows it as not yet authorized.
                            if (grantObj == null) {
                                saveLocalGrantedScopes(activity, userId, appId, emptyList())
                            } else {
                                val granted = parseJsonStringList(grantObj.optJSONArray("scopes"))
                                saveLocalGrantedScopes(activity, userId, appId, granted)
                            }

                            // The owner id comes from app.owner_id, then the owner's user_id, then
                            // the contact id. The owner name comes from company_name, then name,
                            // then contactName, then Mini App, and empty strings count as missing.
                            val ownerId = itemOwnerObj?.optString("user_id", contactId) ?: contactId
                            val realOwnerId = appObj.optString("owner_id", ownerId)
                            val realOwnerName = itemOwnerObj?.optString("company_name", "")?.takeIf { it.isNotEmpty() }
                                ?: itemOwnerObj?.optString("name", "")?.takeIf { it.isNotEmpty() }
                                ?: contactName.ifEmpty { "Mini App" }

                            // versionSha is read from current_version here, while the chat-message
                            // scan in showPanelHubDialog reads version_sha.
                            val entry = MiniAppEntry(
                                appId = appId,
                                name = appObj.optString("name", "Mini App"),
                                description = appObj.optString("description", ""),
                                ownerId = realOwnerId,
                                ownerName = realOwnerName,
                                versionSha = appObj.optString("current_version", ""),
                                declaredScopes = declared,
                                isMine = (realOwnerId == userId)
                            )
                            myApps[appId] = entry

                            // Each app is also recorded as known, with its declared scopes, so the
                            // Permissões tab lists it. An empty declared list is stored empty and
                            // later read back as ALL_CONFIG_SCOPES.
                            recordKnownApp(activity, userId, entry.appId, entry.name, entry.description, entry.ownerId, entry.ownerName, entry.versionSha, entry.declaredScopes)
                        }
                    }
                }

                // 2. Fetch my own listed apps catalog
                if (contactId.isEmpty() || contactId == userId) {
                    // Own apps are fetched only when no contact is open or when the contact is the
                    // user; otherwise this step is skipped.
                    val myArr = NetworkClient.listMyMiniAppsHttp(serverUrl, authToken = token)
                    if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread
                    for (i in 0 until myArr.length()) {
                        val o = myArr.optJSONObject(i) ?: continue
                        val appObj = o.optJSONObject("app") ?: o
                        val appId = appObj.optString("app_id", appObj.optString("id", "")).trim()
                        if (appId.isEmpty()) continue

                        val declaredArr = o.optJSONArray("declared") ?: appObj.optJSONArray("scopes")
                        val declared = if (declaredArr != null) parseJsonStringList(declaredArr) else emptyList()

                        // Entries from this list are always marked isMine. They use the user's
                        // display name, falling back to Você, and a missing owner_id defaults to
                        // the user.
                        val entry = MiniAppEntry(
                            appId = appId,
                            name = appObj.optString("name", "Meu Mini App"),
                            description = appObj.optString("description", ""),
                            ownerId = appObj.optString("owner_id", userId),
                            ownerName = Prefs.getUserName(activity).ifEmpty { "Você" },
                            versionSha = appObj.optString("current_version", ""),
                            declaredScopes = declared,
                            isMine = true
                        )
                        // When both lists carry the same id, the contact-catalog entry stays in
                        // the list, though this entry's data is still recorded as known below.
                        if (!myApps.containsKey(appId)) {
                            myApps[appId] = entry
                        }
                        recordKnownApp(activity, userId, entry.appId, entry.name, entry.description, entry.ownerId, entry.ownerName, entry.versionSha, entry.declaredScopes)
                    }
                }
            } catch (e: Exception) { }

            // An exception in either step is swallowed, so whatever was collected before it is
            // still shown.
            val finalAppList = myApps.values.toList()
            activity.runOnUiThread {
                // Checked again on the UI thread because the activity may have closed or the
                // account changed between the fetch and this post.
                if (!isSessionValid(activity, userId, token, genSnapshot)) return@runOnUiThread
                populatePanelsUi(wrapper, activity, contactId, userId, contactName, token, serverUrl, onOpenApp, onRefresh, density, finalAppList)
            }
        }, "RenlelorFetchPanels").start()
    }

    private fun populatePanelsUi(
        container: LinearLayout,
        activity: Activity,
        contactId: String,
        userId: String,
        contactName: String,
        token: String,
        serverUrl: String,
        onOpenApp: (appId: String, appName: String, startParam: String, visualVariant: String) -> Unit,
        onRefresh: () -> Unit,
        density: Float,
        entries: List<MiniAppEntry>
    ) {
        // Clears the loader, or an earlier list, from the wrapper before drawing.
        container.removeAllViews()
        if (entries.isEmpty()) {
            val empty = TextView(activity).apply {
                text = "Nenhum Mini App publicado para esta conversa no momento."
                setTextColor(Color.parseColor("#8696A0"))
                textSize = 13.5f
                gravity = Gravity.CENTER
                setPadding((14 * density).toInt(), (28 * density).toInt(), (14 * density).toInt(), (28 * density).toInt())
            }
            container.addView(empty)
            return
        }

        // Filter and Group items
        val myItems = entries.filter { it.isMine || it.ownerId == userId }
        // Contact items exist only when a contact other than the user is open. Own-list apps are
        // fetched only without such a contact, and contact apps owned by the user land in myItems,
        // so each entry falls into exactly one group.
        val contactItems = if (contactId.isNotEmpty() && contactId != userId) entries.filter { it.ownerId == contactId } else emptyList()
        // contains relies on data-class equality, which compares every field of the entry.
        val globalItems = entries.filter { !myItems.contains(it) && !contactItems.contains(it) }

        // Section 1: Pinned contact section
        if (contactItems.isNotEmpty()) {
            // With no contact name and two items, the title reads "📌 Mini Apps de Contato Atual •
            // 2 app(s)".
            addPanelSectionHeader(activity, container, "📌 Mini Apps de ${contactName.ifEmpty { "Contato Atual" }} • ${contactItems.size} app(s)",
                "Toque em Abrir no Chat ou Tela Cheia para usar")
            for (e in contactItems) {
                val card = buildAppCardView(activity, userId, token, serverUrl, e, onOpenApp, null, onRefresh)
                val clp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() }
                container.addView(card, clp)
            }
        }

        // Section 2: My Applications Section
        if (myItems.isNotEmpty()) {
            addPanelSectionHeader(activity, container, "👤 Meus Mini Apps • ${myItems.size} app(s)",
                "Mini Apps publicados nesta conta")
            for (e in myItems) {
                val card = buildAppCardView(activity, userId, token, serverUrl, e, onOpenApp, null, onRefresh)
                val clp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() }
                container.addView(card, clp)
            }
        }

        // Section 3: Remaining apps grouped by owner
        val grouped = globalItems.groupBy { it.ownerName.ifEmpty { "Mini Apps MapoChat" } }
        // groupBy keeps groups in order of first appearance; entries with a blank owner name are
        // collected under Mini Apps MapoChat.
        for ((ownerGroupName, groupItems) in grouped) {
            addPanelSectionHeader(activity, container, "🌟 $ownerGroupName • ${groupItems.size} app(s)",
                "Mini Apps interativos disponíveis")
            for (e in groupItems) {
                val card = buildAppCardView(activity, userId, token, serverUrl, e, onOpenApp, null, onRefresh)
                val clp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() }
                container.addView(card, clp)
            }
        }
    }

    private fun addPanelSectionHeader(activity: Activity, container: LinearLayout, title: String, subtitle: String) {
        val density = activity.resources.displayMetrics.density
        // Adds a title and subtitle block straight to the container; the caller then appends the
        // cards of that section after it.
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding((4 * density).toInt(), (6 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())

        val t = TextView(activity).apply {
            text = title
            setTextColor(Color.parseColor("#00E5B0"))
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
        }
        val s = TextView(activity).apply {
            text = subtitle
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 10.5f
        }
        box.addView(t)
        box.addView(s)
        container.addView(box)
    }

    private fun buildAppCardView(
        activity: Activity,
        userId: String,
        token: String,
        serverUrl: String,
        entry: MiniAppEntry,
        onOpenApp: (appId: String, appName: String, startParam: String, visualVariant: String) -> Unit,
        onSendCardToChat: ((contactId: String, appName: String) -> Unit)?,
        onRefresh: () -> Unit
    ): View {
        val density = activity.resources.displayMetrics.density
        // Reads grants from the local store only; renderPanelsTab has just written them from the
        // catalog, so the badge reflects the last fetch. Any granted scope counts as access.
        val granted = getLocalGrantedScopes(activity, userId, entry.appId)
        val hasAccess = granted.isNotEmpty()

        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        val cardBg = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = 14f * density
            setColor(Color.parseColor("#111B21"))
            // The stroke width is 1 raw pixel, not scaled by density, and its color follows
            // hasAccess.
            setStroke(1, if (hasAccess) Color.parseColor("#00A884") else Color.parseColor("#222E35"))
        }
        card.background = cardBg
        val p = (12 * density).toInt()
        val pv = (10 * density).toInt()
        card.setPadding(p, pv, p, pv)

        val cardTop = LinearLayout(activity)
        cardTop.orientation = LinearLayout.HORIZONTAL
        cardTop.gravity = Gravity.CENTER_VERTICAL

        val nameTv = TextView(activity).apply {
            text = entry.name
            setTextColor(Color.WHITE)
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        cardTop.addView(nameTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val badgeTv = TextView(activity).apply {
            // Authorized cards show a green label; the others show a yellow note that the app asks
            // on its first use.
            text = if (hasAccess) "✅ Autorizado" else "🔒 Pede na 1ª vez"
            setTextColor(if (hasAccess) Color.parseColor("#25D366") else Color.parseColor("#FFD279"))
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            val bp = (7 * density).toInt()
            val bpv = (3 * density).toInt()
            setPadding(bp, bpv, bp, bpv)
            val bgBadge = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 8f * density
                setColor(Color.parseColor("#1F2C34"))
            }
            background = bgBadge
        }
        cardTop.addView(badgeTv)
        card.addView(cardTop)

        // The description row is added only when there is text, so cards without one are shorter.
        if (entry.description.isNotEmpty()) {
            val descTv = TextView(activity).apply {
                text = entry.description
                setTextColor(Color.parseColor("#AEBAC1"))
                textSize = 11.5f
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(0, (3 * density).toInt(), 0, (4 * density).toInt())
            }
            card.addView(descTv)
        }

        val creatorTv = TextView(activity).apply {
            text = entry.ownerName.ifEmpty { "Mini App" }
            setTextColor(Color.parseColor("#53BDEB"))
            textSize = 10.5f
            setPadding(0, 0, 0, (6 * density).toInt())
        }
        card.addView(creatorTv)

        // Action buttons inside card
        val btnRow = LinearLayout(activity)
        btnRow.orientation = LinearLayout.HORIZONTAL
        btnRow.gravity = Gravity.CENTER_VERTICAL

        // Each chip gets a click object built from the callback and the entry, and makeActionChip
        // invokes it on tap.
        val btnOpen = makeActionChip(activity, density, "📱 Abrir no Chat", "#00A884", "#061411", AppCardSplitClick(onOpenApp, entry))
        val bOp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bOp.rightMargin = (6 * density).toInt()
        btnRow.addView(btnOpen, bOp)

        val btnFull = makeActionChip(activity, density, "⛶ Tela Cheia", "#1F2C34", "#00E5B0", AppCardFullClick(onOpenApp, entry))
        val bFl = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bFl.rightMargin = (6 * density).toInt()
        btnRow.addView(btnFull, bFl)

        // Only the permissions chip receives the session values and onRefresh in addition to the
        // entry.
        val btnConf = makeActionChip(activity, density, "⚙️ Permissões", "#202C33", "#E9EDEF",
            AppCardConfigClick(activity, userId, token, serverUrl, entry, onRefresh))
        btnRow.addView(btnConf)

        card.addView(btnRow)

        return card
    }

    private fun makeActionChip(activity: Activity, density: Float, label: String, colorBg: String, colorFg: String, action: () -> Unit): TextView {
        // Colors are hex strings passed to Color.parseColor, which throws on a malformed value.
        // Padding is 9dp horizontally and 6dp vertically, both scaled by density.
        return TextView(activity).apply {
            text = label
            setTextColor(Color.parseColor(colorFg))
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            val hp = (9 * density).toInt()
            val vp = (6 * density).toInt()
            setPadding(hp, vp, hp, vp)
            val gd = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 10f * density
                setColor(Color.parseColor(colorBg))
            }
            background = gd
            setOnClickListener { action() }
        }
    }

    /** Renders Permissions Config list of all anteriormente concedidos */
    internal fun renderConfigAppsTab(
        activity: Activity,
        container: LinearLayout,
        userId: String,
        token: String,
        serverUrl: String,
        onOpenApp: (appId: String, appName: String) -> Unit,
        onRefresh: () -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        val pad = (10 * density).toInt()
        // The generation snapshot is taken on the UI thread before the background sync, and every
        // later render of this tab compares against it.
        val genSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }

        // Top explain banner
        val infoBanner = LinearLayout(activity)
        infoBanner.orientation = LinearLayout.VERTICAL
        val bannerBg = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = 12f * density
            setColor(Color.parseColor("#16232B"))
            setStroke(1, Color.parseColor("#53BDEB"))
        }
        infoBanner.background = bannerBg
        infoBanner.setPadding(pad, pad, pad, pad)

        val b1 = TextView(activity).apply {
            text = "⚙️ Permissões dos Mini Apps"
            setTextColor(Color.WHITE)
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
        }
        val b2 = TextView(activity).apply {
            text = "Quando você abre um Mini App pela primeira vez, ele pede permissão uma única vez. Aqui você pode alterar ou cancelar as permissões quando quiser."
            setTextColor(Color.parseColor("#AEBAC1"))
            textSize = 11.5f
            setPadding(0, (4 * density).toInt(), 0, 0)
        }
        infoBanner.addView(b1)
        infoBanner.addView(b2)
        container.addView(infoBanner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = pad })

        // appsCol is the only part redrawn later; the banner above is built once.
        val appsCol = LinearLayout(activity)
        appsCol.orientation = LinearLayout.VERTICAL
        container.addView(appsCol)

        // Take initial local instantly rendering, then run server sync
        KnownAppRowsRenderTask(userId, token, activity, serverUrl, genSnapshot, appsCol, density, onRefresh, onOpenApp).run()

        // The sync starts after the local render, so the list appears at once and the server pass
        // then corrects the grants and redraws.
        Thread({
            try {
                val consentsObj = NetworkClient.listMiniAppConsentsHttp(serverUrl, token)
                if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread
                // If the response has no consents array, local grants stay as they are and the
                // list is simply drawn again.
                val serverConsents = consentsObj?.optJSONArray("consents")

                if (serverConsents != null) {
                    val serverAppIds = mutableSetOf<String>()
                    for (i in 0 until serverConsents.length()) {
                        val itemObj = serverConsents.optJSONObject(i) ?: continue
                        // Items without an app object or an id are skipped and never enter
                        // serverAppIds, so their local grants are cleared below, like those of any
                        // app the server did not list.
                        val appObj = itemObj.optJSONObject("app") ?: continue
                        val itemOwner = itemObj.optJSONObject("owner")
                        val appId = appObj.optString("app_id", appObj.optString("id", "")).trim()
                        if (appId.isEmpty()) continue

                        serverAppIds.add(appId)
                        val declaredArr = itemObj.optJSONArray("declared") ?: appObj.optJSONArray("scopes")
                        val declared = if (declaredArr != null) parseJsonStringList(declaredArr) else emptyList()
                        
                        val grantObj = itemObj.optJSONObject("grant")
                        val currentGranted = parseJsonStringList(grantObj?.optJSONArray("scopes"))
                        
                        val serverSub = itemObj.optString("sub", "").trim()
                        // The sub is saved only when it is non-empty, so an earlier value is kept
                        // otherwise.
                        if (serverSub.isNotEmpty()) saveUserSub(activity, userId, appId, serverSub)

                        // Save grants to local store match authoritative server state
                        saveLocalGrantedScopes(activity, userId, appId, currentGranted)

                        // Maintain catalog registry up to date
                        val name = appObj.optString("name", "Mini App")
                        val desc = appObj.optString("description", "")
                        val ownerId = itemOwner?.optString("user_id", "") ?: ""
                        val realOwnerId = appObj.optString("owner_id", ownerId)
                        // The owner name prefers a non-empty company_name, then name, defaulting
                        // to Mini App when that key is absent or there is no owner object.
                        val ownerName = itemOwner?.optString("company_name", "")?.takeIf { it.isNotEmpty() } ?: itemOwner?.optString("name", "Mini App") ?: "Mini App"
                        val version = appObj.optString("current_version", "")
                        // Recording puts each app at the front of the known list, so server order
                        // A, B, C ends up as C, B, A at the top.
                        recordKnownApp(activity, userId, appId, name, desc, realOwnerId, ownerName, version, declared)
                    }

                    // Clear local grants of known apps without a server consent
                    val cachedApps = getKnownApps(activity, userId)
                    for (itemApp in cachedApps) {
                        if (!serverAppIds.contains(itemApp.appId)) {
                            saveLocalGrantedScopes(activity, userId, itemApp.appId, emptyList())
                        }
                    }
                }

                // The second render is posted to the UI thread. An exception anywhere in the sync
                // skips it, leaving the local render on screen.
                activity.runOnUiThread(KnownAppRowsRenderTask(userId, token, activity, serverUrl, genSnapshot, appsCol, density, onRefresh, onOpenApp))
            } catch (e: Exception) { }
        }, "RenlelorFetchConsentsList").start()
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  SINGLE APP CONFIGURATION DIALOGS (Alterar/Revogar Permissions) 
    // ════════════════════════════════════════════════════════════════════════════════

    /** Opens a dialog to change permissions of an individual mini app */
    fun showSingleAppConfigDialog(
        activity: Activity,
        userId: String,
        token: String,
        serverUrl: String,
        entry: MiniAppEntry,
        onUpdated: () -> Unit
    ) {
        // Stops on a stale session before starting the thread; the snapshot taken here travels
        // into the dialog and the save.
        val genSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }
        if (!isSessionValid(activity, userId, token, genSnapshot)) return
        
        Thread({
            // Re-fetch current grant scopes from server
            val consentObj = NetworkClient.getMiniAppConsentHttp(serverUrl, entry.appId, "", token)
            // Checked after the fetch. The failure toast for a null reply still goes through a
            // second check on the UI thread.
            if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread
            if (consentObj == null) {
                activity.runOnUiThread {
                    if (!isSessionValid(activity, userId, token, genSnapshot)) return@runOnUiThread
                    Toast.makeText(activity, "Não foi possível carregar as permissões deste Mini App agora.", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            // The revision defaults to 0 when absent and is sent back unchanged with the save; a
            // 409 reply to that save reloads this dialog.
            val currentRevision = consentObj.optInt("revision", 0)
            val declaredArr = consentObj.optJSONArray("declared")
            val serverDeclared = parseJsonStringList(declaredArr).toSet()
            val grantObj = consentObj.optJSONObject("grant")
            val currentGranted = parseJsonStringList(grantObj?.optJSONArray("scopes")).toSet()
            val currentDeclined = parseJsonStringList(grantObj?.optJSONArray("declined")).toSet()

            // Example: declared [camera, profile], granted [profile] and declined [storage] give
            // decided {profile, storage} and a universe of {camera, profile, storage}.
            val decidedScopes = currentGranted + currentDeclined
            val previouslyDecidedSet = decidedScopes.toSet()
            val displayUniverse = (serverDeclared.toList() + decidedScopes.toList()).toSet()
            // Filtering ALL_CONFIG_SCOPES orders the universe of that example as [profile,
            // storage, camera] and drops any scope outside that list.
            val orderedUniverse = ALL_CONFIG_SCOPES.filter { displayUniverse.contains(it) }

            // Save last fetched grant state to local store to sync
            saveLocalGrantedScopes(activity, userId, entry.appId, currentGranted)

            // The dialog is built on the UI thread through a task object holding every value it
            // needs; previouslyDecidedSet is carried along for the save step.
            activity.runOnUiThread(SingleAppConfigDialogTask(activity, userId, token, genSnapshot, orderedUniverse, entry, currentGranted.toList(), serverUrl, currentRevision, onUpdated, previouslyDecidedSet))
        }, "RenlelorLoadAppConsent").start()
    }

    private fun showSingleAppConfigDialogUi(
        activity: Activity,
        userId: String,
        token: String,
        genSnapshot: Long,
        orderedUniverse: List<String>,
        entry: MiniAppEntry,
        currentGranted: List<String>,
        serverUrl: String,
        currentRevision: Int,
        onUpdated: () -> Unit,
        previouslyDecidedSet: Set<String>
    ) {
        val density = activity.resources.displayMetrics.density
        val dialogLayout = LinearLayout(activity)
        dialogLayout.orientation = LinearLayout.VERTICAL
        val daPad = (18 * density).toInt()
        val dbPad = (12 * density).toInt()
        dialogLayout.setPadding(daPad, dbPad, daPad, (8 * density).toInt())
        dialogLayout.setBackgroundColor(Color.parseColor("#111B21"))

        val descTv = TextView(activity).apply {
            // When nothing is declared or decided, no checkboxes are shown and Salvar sends two
            // empty lists.
            text = if (orderedUniverse.isEmpty()) {
                "Mini App de ${entry.ownerName.ifEmpty { "MapoChat" }}\n\nEste app não pede permissões."
            } else {
                "Mini App de ${entry.ownerName.ifEmpty { "MapoChat" }}\n\nMarque o que você autoriza este Mini App a fazer:"
            }
            setTextColor(Color.parseColor("#D9FDD3"))
            textSize = 13.5f
            setPadding(0, 0, 0, (8 * density).toInt())
        }
        dialogLayout.addView(descTv)

        val friendlyNames = mapOf(
            "profile" to "👤 Ver seu nome neste Mini App",
            "storage" to "💾 Lembrar suas preferências neste app",
            "actions" to "⚡ Enviar comandos e pedidos",
            "message" to "💬 Preparar mensagens na conversa",
            "chat_read" to "👀 Ler as mensagens desta conversa",
            "camera" to "📸 Usar a câmera para tirar fotos"
        )

        // A LinkedHashMap keeps the checkboxes in universe order; the save handler reads isChecked
        // from it.
        val checkViews = LinkedHashMap<String, CheckBox>()
        for (s in orderedUniverse) {
            // Every universe scope comes from ALL_CONFIG_SCOPES, and each of those has a label in
            // friendlyNames.
            val lbl = friendlyNames[s] ?: "Permissão: $s"
            val cb = CheckBox(activity)
            cb.text = lbl
            cb.setTextColor(Color.WHITE)
            cb.textSize = 14f
            // Boxes start checked only for granted scopes; declined and undecided scopes start
            // unchecked.
            cb.isChecked = currentGranted.contains(s)
            checkViews[s] = cb
            dialogLayout.addView(cb)
        }

        val noteTv = TextView(activity).apply {
            text = "💡 Desmarcar tudo e tocar em Salvar desativa as permissões sem apagar seus dados salvos. Para apagar também os dados salvos, use \"Revogar e apagar dados\"."
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 11.5f
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        dialogLayout.addView(noteTv)

        // AlertDialog buttons dismiss the dialog by default, and the save and revoke actions
        // continue on background threads.
        val builder = AlertDialog.Builder(activity)
            .setTitle("⚙️ Permissões: ${entry.name}")
            .setView(dialogLayout)
            .setPositiveButton("✅ Salvar", ConsentSaveClickListener(activity, userId, token, genSnapshot, checkViews, orderedUniverse, serverUrl, entry, currentRevision, onUpdated, previouslyDecidedSet))
            .setNeutralButton("🗑️ Revogar e apagar dados") { _, _ ->
                if (!isSessionValid(activity, userId, token, genSnapshot)) return@setNeutralButton
                // After its own session check, the neutral button revokes on the server and clears
                // all local data for the app, unlike saving with nothing checked.
                revokeAppAuthorizationAsync(activity, userId, token, serverUrl, entry.appId, entry.name, onUpdated)
            }
            .setNegativeButton("Fechar", null)

        builder.show()
    }

    /** PUT Consent with atomic CAS revision! */
    private fun putAppConsentCasAsync(
        activity: Activity,
        userId: String,
        token: String,
        expectedGen: Long,
        serverUrl: String,
        entry: MiniAppEntry,
        chosenScopes: List<String>,
        declinedScopes: List<String>,
        expectedRevision: Int,
        onDone: () -> Unit
    ) {
        Thread({
            try {
                // Checked on the background thread as well, since time may pass between the click
                // and this run.
                if (!isSessionValid(activity, userId, token, expectedGen)) return@Thread
                // Scopes outside SERVER_SCOPES are dropped from both lists before sending.
                val filteredChosen = chosenScopes.filter { SERVER_SCOPES.contains(it) }
                val filteredDeclined = declinedScopes.filter { SERVER_SCOPES.contains(it) }
                val res = NetworkClient.putMiniAppConsentHttp(serverUrl, entry.appId, filteredChosen, filteredDeclined, expectedRevision, token)
                
                val grantObj = res.optJSONObject("grant")
                // Local grants are set from the grant the server returns, not from the checked
                // boxes, so a scope the server refuses stays ungranted locally.
                val grantedScopes = parseJsonStringList(grantObj?.optJSONArray("scopes"))
                if (!isSessionValid(activity, userId, token, expectedGen)) return@Thread

                saveLocalGrantedScopes(activity, userId, entry.appId, grantedScopes)

                activity.runOnUiThread {
                    if (!isSessionValid(activity, userId, token, expectedGen)) return@runOnUiThread
                    Toast.makeText(activity, "✅ Permissões salvas para \"${entry.name}\"!", Toast.LENGTH_SHORT).show()
                    // onDone runs only after a successful save and a final session check.
                    onDone()
                }
            } catch (e: Exception) {
                // Errors are told apart by searching the exception message for HTTP status text;
                // any other message, including a null one, gets the generic toast.
                val msg = e.message ?: ""
                activity.runOnUiThread {
                    if (!isSessionValid(activity, userId, token, expectedGen)) return@runOnUiThread
                    // A conflict shows a long toast and then starts the whole load again with
                    // onDone carried over, so the user edits fresh boxes. 404 and 400 only show a
                    // toast and leave the local store untouched.
                    if (msg.contains("HTTP 409")) {
                        Toast.makeText(
                            activity, 
                            "As permissões mudaram em outra tela. Confira os dados atualizados e tente novamente.", 
                            Toast.LENGTH_LONG
                        ).show()
                        
                        // Reload the latest consent state from the server
                        showSingleAppConfigDialog(activity, userId, token, serverUrl, entry, onDone)
                    } else if (msg.contains("HTTP 404")) {
                        Toast.makeText(activity, "Mini App não encontrado ou removido pelo autor (404).", Toast.LENGTH_LONG).show()
                    } else if (msg.contains("HTTP 400")) {
                        Toast.makeText(activity, "As permissões desta versão mudaram no servidor. Reabra a janela de permissões.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "Não foi possível salvar as permissões agora.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, "RenlelorPutConsentCas").start()
    }

    /** Revoke/Cancel permissions immediately */
    fun revokeAppAuthorizationAsync(
        activity: Activity,
        userId: String,
        token: String,
        serverUrl: String,
        appId: String,
        appName: String,
        onDone: () -> Unit
    ) {
        // The generation snapshot is taken on the calling thread, before the thread starts.
        val genSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }
        Thread({
            try {
                if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread
                // If this call throws, local data is kept and only the error toast appears.
                NetworkClient.revokeMiniAppConsentHttp(serverUrl, appId, token)
                if (!isSessionValid(activity, userId, token, genSnapshot)) return@Thread

                // Local data is cleared only after the server revoke returned and the session
                // still holds.
                clearAllLocalForApp(activity, userId, appId)

                activity.runOnUiThread {
                    if (!isSessionValid(activity, userId, token, genSnapshot)) return@runOnUiThread
                    Toast.makeText(activity, "🚫 Permissões e dados de \"$appName\" apagados!", Toast.LENGTH_SHORT).show()
                    onDone()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (!isSessionValid(activity, userId, token, genSnapshot)) return@runOnUiThread
                    Toast.makeText(activity, "Não foi possível cancelar as permissões agora.", Toast.LENGTH_LONG).show()
                }
            }
        }, "RenlelorConfigRevoke").start()
    }
    
    /** Small indicator helper for main chat toolbar button visibility; always hidden */
    fun shouldShowMainMiniAppButton(context: Context, userId: String): Boolean {
        // The parameters are ignored, and the result does not depend on the store.
        return false
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  HUB TABS AND SCHEDULED RENDERS (MiniAppHubRender, KnownAppRowsRenderTask, SingleAppConfigDialogTask)
    // ════════════════════════════════════════════════════════════════════════════════

    private fun styleHubTab(btn: TextView, label: String, active: Boolean, density: Float) {
        // Sets the label, padding and colors on every call, so the same two views can be restyled
        // when the active tab changes: the active tab gets dark text on a bright pill, the
        // inactive one light text on a transparent background.
        btn.text = label
        btn.gravity = Gravity.CENTER
        btn.textSize = 12f
        btn.typeface = Typeface.DEFAULT_BOLD
        btn.setPadding((10 * density).toInt(), (8 * density).toInt(), (10 * density).toInt(), (8 * density).toInt())
        btn.setTextColor(if (active) Color.parseColor("#0B141A") else Color.parseColor("#E9EDEF"))
        val s = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = 9f * density
            setColor(if (active) Color.parseColor("#00E5B0") else Color.TRANSPARENT)
        }
        btn.background = s
    }

    /** Selects a hub tab (0: Mini Apps, 1 or more: Permissões), restyles both tabs and renders it */
    internal fun switchPanelHubTab(
        currentTab: Ref.IntRef,
        tabPanelsBtn: TextView,
        tabConfigBtn: TextView,
        renderCurrentTab: Ref.ObjectRef<() -> Unit>,
        density: Float,
        tab: Int
    ) {
        // Clamps any index to 0 or 1, so 2 becomes 1 and -1 becomes 0.
        currentTab.element = if (tab >= 1) 1 else 0
        styleHubTab(tabPanelsBtn, "🧩 Mini Apps", currentTab.element == 0, density)
        styleHubTab(tabConfigBtn, "⚙️ Permissões", currentTab.element == 1, density)
        // The render runs synchronously on the calling thread after both tabs are restyled.
        renderCurrentTab.element()
    }

    /** Rebuilds the Permissões list from the locally known apps, unless the session changed */
    internal fun renderKnownAppRows(
        userId: String,
        token: String,
        activity: Activity,
        serverUrl: String,
        genSnapshot: Long,
        appsCol: LinearLayout,
        density: Float,
        onRefresh: () -> Unit,
        onOpenApp: (appId: String, appName: String) -> Unit
    ) {
        // Used both for the immediate local render and after the server sync; with a stale session
        // the rows already on screen stay untouched.
        if (!isSessionValid(activity, userId, token, genSnapshot)) return
        val pad = (10 * density).toInt()
        // Lists every known app, with or without grants; the empty text appears only when the
        // known list itself is empty.
        val localList = getKnownApps(activity, userId)
        appsCol.removeAllViews()
        if (localList.isEmpty()) {
            val emptyTv = TextView(activity).apply {
                text = "Você ainda não concedeu permissões a nenhum Mini App."
                setTextColor(Color.parseColor("#8696A0"))
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding((12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt())
            }
            appsCol.addView(emptyTv)
            return
        }

        for (entry in localList) {
            val currentScopes = getLocalGrantedScopes(activity, userId, entry.appId)
            // A row is active when any local scope is granted, which sets its border, its status
            // label and whether the revoke button appears.
            val active = currentScopes.isNotEmpty()

            val rowCard = LinearLayout(activity)
            rowCard.orientation = LinearLayout.VERTICAL
            val rBg = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 14f * density
                setColor(Color.parseColor("#111B21"))
                setStroke(1, if (active) Color.parseColor("#25D366") else Color.parseColor("#2A3942"))
            }
            rowCard.background = rBg
            val rp = (12 * density).toInt()
            val rpv = (10 * density).toInt()
            rowCard.setPadding(rp, rpv, rp, rpv)

            // appName label
            val rHead = LinearLayout(activity)
            rHead.orientation = LinearLayout.HORIZONTAL
            rHead.gravity = Gravity.CENTER_VERTICAL

            val nTv = TextView(activity).apply {
                text = entry.name
                setTextColor(Color.WHITE)
                textSize = 13.5f
                typeface = Typeface.DEFAULT_BOLD
            }
            rHead.addView(nTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val stTv = TextView(activity).apply {
                text = if (active) "✅ AUTORIZADO" else "🔒 SEM PERMISSÕES ATIVAS"
                setTextColor(if (active) Color.parseColor("#25D366") else Color.parseColor("#8696A0"))
                textSize = 10.5f
                typeface = Typeface.DEFAULT_BOLD
            }
            rHead.addView(stTv)
            rowCard.addView(rHead)

            val summaryStr = if (active) {
                // Scopes appear in stored order, so [profile, camera] reads "👤 Nome • 📸 Câmera";
                // an unknown scope shows its raw name.
                currentScopes.joinToString(" • ") { s ->
                    when (s) {
                        "profile" -> "👤 Nome"
                        "storage" -> "💾 Localstorage"
                        "actions" -> "⚡ Ações"
                        "message" -> "💬 Rascunhos"
                        "chat_read" -> "👀 Ler Chat"
                        "camera" -> "📸 Câmera"
                        else -> s
                    }
                }
            } else {
                "Sem permissões ativas no momento."
            }

            val summaryTv = TextView(activity).apply {
                text = summaryStr
                setTextColor(Color.parseColor("#8696A0"))
                textSize = 11f
                setPadding(0, (4 * density).toInt(), 0, (8 * density).toInt())
            }
            rowCard.addView(summaryTv)

            // Action buttons row for card
            val actRow = LinearLayout(activity)
            actRow.orientation = LinearLayout.HORIZONTAL

            val alterBtn = TextView(activity).apply {
                text = "⚙️ Alterar Permissões"
                setTextColor(Color.WHITE)
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                val bp = (6 * density).toInt()
                setPadding(pad, bp, pad, bp)
                val bb = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 10f * density
                    setColor(Color.parseColor("#1F2C34"))
                    setStroke(1, Color.parseColor("#53BDEB"))
                }
                background = bb
                setOnClickListener {
                    // Changing opens the single-app dialog, with onRefresh as its completion
                    // callback.
                    showSingleAppConfigDialog(activity, userId, token, serverUrl, entry, onRefresh)
                }
            }
            val alterP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            alterP.rightMargin = (6 * density).toInt()
            actRow.addView(alterBtn, alterP)

            // The revoke button is offered only for rows with active grants.
            if (active) {
                val revokeBtn = TextView(activity).apply {
                    text = "🗑️ Revogar e apagar dados"
                    setTextColor(Color.parseColor("#F15C6D"))
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    val bp = (6 * density).toInt()
                    setPadding(pad, bp, pad, bp)
                    val bb = android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 10f * density
                        setColor(Color.parseColor("#2A181D"))
                        setStroke(1, Color.parseColor("#F15C6D"))
                    }
                    background = bb
                    setOnClickListener {
                        revokeAppAuthorizationAsync(activity, userId, token, serverUrl, entry.appId, entry.name, onRefresh)
                    }
                }
                val rvp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                rvp.rightMargin = (6 * density).toInt()
                actRow.addView(revokeBtn, rvp)
            }

            val openBtn = TextView(activity).apply {
                text = "🚀 Abrir"
                setTextColor(Color.parseColor("#00E5B0"))
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                val bp = (6 * density).toInt()
                setPadding(pad, bp, pad, bp)
                val bb = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 10f * density
                    setColor(Color.parseColor("#1F2C34"))
                }
                background = bb
                setOnClickListener {
                    // Opening passes only the id and the name; this callback takes two arguments,
                    // unlike the four-argument one used by the panel cards.
                    onOpenApp(entry.appId, entry.name)
                }
            }
            actRow.addView(openBtn)

            rowCard.addView(actRow)
            appsCol.addView(rowCard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() })
        }
    }

    /** Shows the permissions dialog of one app with the consent just fetched, unless the session changed */
    internal fun showSingleAppConfigDialogIfValid(
        activity: Activity,
        userId: String,
        token: String,
        genSnapshot: Long,
        orderedUniverse: List<String>,
        entry: MiniAppEntry,
        currentGranted: List<String>,
        serverUrl: String,
        currentRevision: Int,
        onUpdated: () -> Unit,
        previouslyDecidedSet: Set<String>
    ) {
        // A second session check on the UI thread, because the activity can finish or the account
        // change between the background fetch and this post.
        if (!isSessionValid(activity, userId, token, genSnapshot)) return
        showSingleAppConfigDialogUi(activity, userId, token, genSnapshot, orderedUniverse, entry, currentGranted, serverUrl, currentRevision, onUpdated, previouslyDecidedSet)
    }

    /** "✅ Salvar" of the permissions dialog: saves the checked scopes with the revision it was opened at */
    internal fun handleConsentSaveClick(
        activity: Activity,
        userId: String,
        token: String,
        genSnapshot: Long,
        checkViews: LinkedHashMap<String, CheckBox>,
        orderedUniverse: List<String>,
        serverUrl: String,
        entry: MiniAppEntry,
        currentRevision: Int,
        onUpdated: () -> Unit,
        previouslyDecidedSet: Set<String>,
        dialog: DialogInterface,
        which: Int
    ) {
        if (!isSessionValid(activity, userId, token, genSnapshot)) return
        // Example: universe [profile, storage, camera], previously decided {profile, storage}, and
        // only camera checked give chosen [camera] and declined [profile, storage].
        val chosen = checkViews.filter { it.value.isChecked }.keys.toList()
        // Officially declined scopes = previously decided (granted ∪ declined in grant row) minus chosen
        val decl = orderedUniverse.filter { !chosen.contains(it) && previouslyDecidedSet.contains(it) }
        // The revision captured when the dialog opened is sent unchanged, so the save fails with a
        // conflict if the consent changed since then.
        putAppConsentCasAsync(activity, userId, token, genSnapshot, serverUrl, entry, chosen, decl, currentRevision, onUpdated)
    }
}

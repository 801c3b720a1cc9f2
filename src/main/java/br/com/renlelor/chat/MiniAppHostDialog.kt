/*
 * Shows one mini app in a dialog. A background thread fetches the app's record, consent and page
 * HTML; the UI thread then asks about still-pending scopes, and launch() loads the page under a
 * fresh launch id and app token. Page requests arrive through JsBridge and move to the UI thread.
 * handleRpc checks each request's scope and answers through deliver as a message event. Network
 * and photo work runs on named threads that capture the launch id and drop their answer once
 * onStop or a relaunch changes it. The camera runs in a second dialog whose listeners share the
 * facing and captured refs.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts one mini app: its page in an [IsolatedWebView] with the JSON-RPC 2.0 bridge
 * (page → `window.ZBXBridge.postMessage(json)`, host → a `message` event), the one-time consent
 * sheet, storage and cookies, profile, chat reading, messages/actions and the native camera.
 * `visualVariant` FULL is full screen, SPLIT a bottom sheet `sheetHeightDp` tall.
 * Every scoped call is checked against the consent stored for this account; an answer whose
 * launch or session has ended is dropped.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: one preview and one still, no Camera2 session needed
class MiniAppHostDialog(
    context: Activity,
    miniAppId: String,
    private val chatId: String = "",
    initialMiniAppName: String = "Mini App",
    localUserName: String = "",
    private val initialStartParam: String = "",
    private val launchMode: String = "direct",
    private val sheetHeightDp: Int = 560,
    private val usingAppSource: String? = null,
    private val visualVariant: String = "FULL",
    versionSha: String = ""
) : Dialog(context) {

    private val activity: Activity = context
    private val serverUrl = Prefs.getServerUrl(context)
    private val userId = Prefs.getUserId(context)?.trim().orEmpty()
    private val authToken = Prefs.getAuthToken(context).trim()
    /**
     * Server, user, token and account generation are read once, at construction, with the
     * generation read under the Prefs lock. isSessionStillValid compares this snapshot through the
     * panel's rule, so an account switch during a launch fails every later check.
     */
    private val generation = synchronized(Prefs) { Prefs.accountSwitchGeneration }
    /**
     * An empty localUserName falls back to the stored user name, which is what zbx/profile.get
     * returns as name.
     */
    private val userName = localUserName.ifEmpty { Prefs.getUserName(context) }
    private var appName = initialMiniAppName
    /**
     * Starts as the caller's versionSha. loadApp fills it from current_version only when it is
     * empty, and isSameLaunch later requires it to be unchanged.
     */
    private var version = versionSha
    private var pageHtml = ""
    private val web = IsolatedWebView(this, context)
    private val titleTv = TextView(context)
    private val statusTv = TextView(context)
    /**
     * Non-null only while a preview is open. startPreviewOnSurface sets it and releaseCameraSafely
     * clears it, so the dialog holds at most one Camera.
     */
    private var camera: Camera? = null

    /**
     * Starts as the trimmed id passed in and is replaced on the UI thread by the id the server
     * returns. Storage, cookie, photo and consent keys all use its current value.
     */
    var resolvedAppId: String = miniAppId.trim()
        private set
    /**
     * Random 32-hex-character token made by launch(). It is empty before launch and after onStop,
     * and camera code compares a snapshot of it to detect a launch that ended.
     */
    @Volatile var retainedAppToken: String = ""
        private set
    /**
     * UUID of the current launch, empty before launch and after onStop. Bridge messages and async
     * answers are handled only while their captured id still equals it.
     */
    @Volatile var retainedLaunchId: String = ""
        private set

    /** Epoch ms. */
    @Volatile var retainedTokenExpiresAt: Long = 0L
        private set

    /** Scopes granted when the page was launched. Callers synchronize on it. */
    val retainedLaunchScopes: MutableSet<String> = HashSet()

    /** Scopes still granted in the stored consent; only shrinks during a launch. Callers synchronize on it. */
    val grantedScopes: MutableSet<String> = HashSet()

    /** elapsedRealtime of the last user activation; -1 once consumed, 0 after the next ACTION_UP. */
    @Volatile var lastUserGestureElapsedMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val density = activity.resources.displayMetrics.density
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.parseColor("#0B141A"))

        val hdr = LinearLayout(activity)
        hdr.gravity = Gravity.CENTER_VERTICAL
        val pad = (12 * density).toInt()
        hdr.setPadding(pad, (8 * density).toInt(), pad, (8 * density).toInt())
        titleTv.text = "🧩 $appName"
        titleTv.setTextColor(Color.WHITE)
        titleTv.textSize = 15f
        titleTv.typeface = Typeface.DEFAULT_BOLD
        // Zero width with weight 1 lets the title take all the space the close button leaves.
        hdr.addView(titleTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val closeBtn = TextView(activity).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(pad, 0, 0, 0)
            setOnClickListener { dismiss() }
        }
        hdr.addView(closeBtn)
        root.addView(hdr)

        statusTv.text = "⏳ Abrindo Mini App..."
        statusTv.setTextColor(Color.parseColor("#8696A0"))
        statusTv.gravity = Gravity.CENTER
        statusTv.setPadding(pad, pad * 2, pad, pad * 2)
        root.addView(statusTv)

        // The page sees nothing of the device: no DOM storage, files or content URIs; storage goes through the bridge.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // Registers JsBridge as window.ZBXBridge. The WebView stays hidden until launch() swaps it
        // in for statusTv.
        web.addJavascriptInterface(JsBridge(), "ZBXBridge")
        web.visibility = View.GONE
        // Zero height with weight 1 fills whatever the header and status rows leave.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        if (visualVariant == "SPLIT") {
            // For SPLIT, the height is sheetHeightDp in pixels, pinned to the bottom edge; for
            // example, 560 dp at density 2.0 gives 1120 px.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (sheetHeightDp * density).toInt())
            window?.setGravity(Gravity.BOTTOM)
        } else {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Loads once show() has finished, so the session check sees the dialog showing.
        Handler(Looper.getMainLooper()).post { loadApp() }
    }

    override fun onStop() {
        super.onStop()
        // Ends the launch: pending camera, action and photo answers now fail or are dropped.
        retainedLaunchId = ""
        retainedAppToken = ""
        retainedTokenExpiresAt = 0L
        synchronized(retainedLaunchScopes) { retainedLaunchScopes.clear() }
        // The WebView is destroyed here, so this dialog cannot show a page again after it stops.
        web.destroy()
    }

    /** The panel's session rule, plus the dialog still showing. */
    fun isSessionStillValid(): Boolean =
        isShowing && MiniAppPanelAndConfigManager.isSessionValid(activity, userId, authToken, generation)

    /**
     * Compares every value that a camera or photo task captured at its start with the dialog's
     * current values. A relaunch, an account switch, an app id or version change, or an ended
     * launch (empty id) makes it false.
     */
    private fun isSameLaunch(uid: String, token: String, gen: Long, appId: String, versionSha: String, launchId: String): Boolean =
        isSessionStillValid() && uid == userId && token == authToken && gen == generation && appId == resolvedAppId &&
            versionSha == version && launchId.isNotEmpty() && launchId == retainedLaunchId

    /** A scope counts while it was granted at launch and is still in the stored consent (a revoke drops it). */
    private fun hasScope(scope: String): Boolean {
        // Runs on every scoped request, so a revoke in the stored consent takes effect on the next
        // call without a relaunch.
        if (!isSessionStillValid()) return false
        val stored = MiniAppPanelAndConfigManager.getLocalGrantedScopes(activity, userId, resolvedAppId)
        // retainAll only removes scopes, so a scope revoked and then granted again stays missing
        // until the next launch. For example, launched with {profile, camera} while the stored set
        // is now {profile}: camera is dropped and hasScope("camera") returns false.
        synchronized(grantedScopes) { grantedScopes.retainAll(stored) }
        return synchronized(retainedLaunchScopes) { retainedLaunchScopes.contains(scope) } &&
            synchronized(grantedScopes) { grantedScopes.contains(scope) }
    }

    /**
     * Stamps the current elapsedRealtime as a fresh activation, which consumeUserActivation
     * accepts for 5 s.
     */
    fun recordNativeUserActivation() {
        lastUserGestureElapsedMs = SystemClock.elapsedRealtime()
    }

    /** Camera, messages and actions need a touch of the last 5 s, used once. */
    private fun consumeUserActivation(): Boolean {
        // Both 0 (no touch yet) and -1 (already used) fail the first test. For example, a touch at
        // 10 000 ms and a request at 14 000 ms: 4 000 ≤ 5 000 passes and marks the touch used, so
        // a second request fails until the next touch.
        val t = lastUserGestureElapsedMs
        if (t <= 0L || SystemClock.elapsedRealtime() - t > 5000L) return false
        lastUserGestureElapsedMs = -1L
        return true
    }

    private fun showStatus(text: String) {
        // Safe to call from worker threads: the change is posted to the UI thread and skipped once
        // the dialog is gone.
        activity.runOnUiThread {
            if (!isShowing) return@runOnUiThread
            statusTv.text = text
            statusTv.visibility = View.VISIBLE
        }
    }

    // ── Load, consent, launch ──────────────────────────────────────────

    private fun loadApp() {
        // A dialog that has already closed starts no network work.
        if (!isSessionStillValid()) return
        Thread({
            try {
                val resp = NetworkClient.getMiniAppHttp(serverUrl, resolvedAppId, authToken)
                if (resp == null) {
                    showStatus("Mini App não encontrado.")
                    return@Thread
                }
                // Accepts the app either wrapped in an "app" object or as the whole response.
                val app = resp.optJSONObject("app") ?: resp
                val owner = resp.optJSONObject("owner")?.let { UserProfile.fromJson(it) }
                // Prefers app_id, then id, then the id passed in. A blank result also falls back
                // to the passed id.
                val appId = app.optString("app_id", app.optString("id", resolvedAppId)).trim().ifEmpty { resolvedAppId }
                // A caller-pinned version is kept; otherwise the server's current_version is used
                // for the consent and page fetches.
                val ver = version.ifEmpty { app.optString("current_version", "") }
                val name = app.optString("name", appName)
                val consent = NetworkClient.getMiniAppConsentHttp(serverUrl, appId, ver, authToken)
                // Declared scopes come from the consent response, or from the app's own scopes
                // list when there is no consent.
                val declared = MiniAppPanelAndConfigManager.parseJsonStringList(consent?.optJSONArray("declared") ?: app.optJSONArray("scopes"))
                val html = NetworkClient.getMiniAppPageHttp(serverUrl, appId, ver, authToken)
                // Checked again after the three network calls, because the dialog may have closed
                // or the account may have changed in the meantime.
                if (!isSessionStillValid()) return@Thread
                MiniAppPanelAndConfigManager.recordKnownApp(activity, userId, appId, name, app.optString("description", ""),
                    owner?.id ?: app.optString("owner_id", ""), owner?.name ?: "", ver, declared)
                // These fields are written only on the UI thread, which is also where handleRpc
                // and deliver read them.
                activity.runOnUiThread {
                    if (!isSessionStillValid()) return@runOnUiThread
                    resolvedAppId = appId
                    version = ver
                    appName = name
                    pageHtml = html
                    titleTv.text = "🧩 $name"
                    askConsentOnce(declared, consent, owner?.name ?: "")
                }
            } catch (e: Exception) {
                // Any thrown error, including one from the consent or page fetch, shows the parsed
                // server message, or a generic text when that message is empty.
                showStatus(NetworkClient.parseHttpError(e.message).third.ifEmpty { "Não foi possível abrir o Mini App agora." })
            }
        }, "RenlelorMiniAppLoad").start()
    }

    /** The consent sheet: only for declared scopes neither granted nor declined yet in this version. */
    private fun askConsentOnce(declared: List<String>, consent: JSONObject?, ownerName: String) {
        // When a consent record exists, its grant is taken as given and saved locally. Without
        // one, the locally stored grant is used and no sheet is shown.
        val grant = consent?.optJSONObject("grant")
        val granted = if (consent != null) MiniAppPanelAndConfigManager.parseJsonStringList(grant?.optJSONArray("scopes"))
            else MiniAppPanelAndConfigManager.getLocalGrantedScopes(activity, userId, resolvedAppId).toList()
        val declined = MiniAppPanelAndConfigManager.parseJsonStringList(grant?.optJSONArray("declined"))
        if (consent != null) MiniAppPanelAndConfigManager.saveLocalGrantedScopes(activity, userId, resolvedAppId, granted)
        // For example, declared [profile, camera, storage], granted [profile] and declined
        // [camera] give pending [storage], so only storage is asked about.
        val pending = declared.filter { !granted.contains(it) && !declined.contains(it) }
        // With nothing pending, or no consent record to update, the page launches straight away
        // with what is granted.
        if (consent == null || pending.isEmpty()) {
            launch(granted)
            return
        }
        // Allow moves every pending scope into granted; deny moves them into declined. Either
        // answer takes them out of pending on later opens.
        val decide = { allow: Boolean ->
            val g = if (allow) granted + pending else granted
            val d = if (allow) declined else declined + pending
            Thread({
                val saved = try {
                    // The PUT sends the consent revision read earlier. The scopes granted in the
                    // server's reply become the saved set.
                    MiniAppPanelAndConfigManager.parseJsonStringList(NetworkClient.putMiniAppConsentHttp(serverUrl, resolvedAppId, g, d, consent.optInt("revision", 0), authToken)
                        .optJSONObject("grant")?.optJSONArray("scopes"))
                } catch (e: Exception) {
                    // A failed save yields null, which keeps the earlier grant below.
                    null
                }
                activity.runOnUiThread {
                    if (!isSessionStillValid()) return@runOnUiThread
                    if (saved != null) {
                        MiniAppPanelAndConfigManager.saveLocalGrantedScopes(activity, userId, resolvedAppId, saved)
                    } else {
                        Toast.makeText(activity, "Não foi possível salvar as permissões agora.", Toast.LENGTH_SHORT).show()
                    }
                    // Launches with what the server saved, or with the previous grant after a
                    // failure, so pending scopes are never used without a successful save.
                    launch(saved ?: granted)
                }
            }, "RenlelorMiniAppConsent").start()
        }
        // The sheet cannot be cancelled, so one of the two buttons is the only way forward.
        AlertDialog.Builder(activity)
            .setTitle("🧩 $appName")
            .setMessage("Mini App de ${ownerName.ifEmpty { "MapoChat" }}\n\nEle pede para usar:\n" +
                pending.joinToString("\n") { "• " + ScopeSummaryLabel(it) } +
                "\n\nVocê só responde uma vez; depois pode mudar em ⚙️ Permissões.")
            .setCancelable(false)
            .setPositiveButton("Permitir") { _, _ -> decide(true) }
            .setNegativeButton("Agora não") { _, _ -> decide(false) }
            .show()
    }

    private fun launch(granted: Collection<String>) {
        // Both sets are reset to the same grant at each launch. From then on, hasScope needs a
        // scope in both.
        synchronized(grantedScopes) {
            grantedScopes.clear()
            grantedScopes.addAll(granted)
        }
        synchronized(retainedLaunchScopes) {
            retainedLaunchScopes.clear()
            retainedLaunchScopes.addAll(granted)
        }
        // A fresh launch id and token make answers from any earlier launch fail their checks.
        retainedLaunchId = UUID.randomUUID().toString()
        retainedAppToken = UUID.randomUUID().toString().replace("-", "")
        // The token expires 3 600 000 ms, one hour, from now.
        retainedTokenExpiresAt = System.currentTimeMillis() + 3_600_000L
        statusTv.visibility = View.GONE
        web.visibility = View.VISIBLE
        // The HTML is loaded as data with no base URL, not from the server address.
        web.loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", null)
    }

    // ── Bridge ──────────────────────────────────────────────────────────

    inner class JsBridge {
        /**
         * The WebView calls this on a thread other than the UI thread. The launch id read here is
         * compared again on the UI thread, so a message sent before onStop or a relaunch is
         * dropped.
         */
        @JavascriptInterface
        fun postMessage(json: String) {
            val launchId = retainedLaunchId
            activity.runOnUiThread { if (launchId.isNotEmpty() && launchId == retainedLaunchId) handleRpc(json) }
        }
    }

    fun sendJsonRpcResponse(id: Any?, result: JSONObject) {
        // A missing id is sent as JSON null, so the response still carries an id member.
        deliver(JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).put("result", result))
    }

    fun sendJsonRpcError(id: Any?, code: Int, message: String) {
        deliver(JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
            .put("error", JSONObject().put("code", code).put("message", message)))
    }

    private fun deliver(msg: JSONObject) {
        activity.runOnUiThread {
            // Nothing reaches a page whose launch or session has ended.
            if (retainedLaunchId.isEmpty() || !isSessionStillValid()) return@runOnUiThread
            // The message is inlined as a JSON object literal and raised as a window message
            // event.
            web.evaluateJavascript("window.dispatchEvent(new MessageEvent('message',{data:$msg}));", null)
        }
    }

    /**
     * Private preferences file that holds each app's storage object and photo index.
     */
    private fun prefs() = activity.getSharedPreferences(MiniAppPanelAndConfigManager.PREF_STORE, Context.MODE_PRIVATE)

    private fun handleRpc(json: String) {
        // Input that does not parse is dropped without a reply, since no id can be read from it.
        val req = try { JSONObject(json) } catch (e: Exception) { return }
        val id = req.opt("id")
        val method = req.optString("method", "")
        val params = req.optJSONObject("params") ?: JSONObject()
        // Maps each method to the scope it needs. A null scope means no check, as for
        // ui/initialize and unknown methods.
        val scope = when (method) {
            "zbx/profile.get" -> "profile"
            "zbx/storage.get", "zbx/storage.set", "zbx/cookie.get", "zbx/cookie.set" -> "storage"
            "zbx/chat.read" -> "chat_read"
            "ui/message" -> "message"
            "tools/call" -> "actions"
            "zbx/camera.capture", "zbx/camera.sendToChat" -> "camera"
            else -> null
        }
        if (scope != null && !hasScope(scope)) {
            // Error codes used: -32001 for a missing scope, -32602 for bad params, -32601 for an
            // unknown method and -32000 for other refusals.
            sendJsonRpcError(id, -32001, "Permissão \"$scope\" não concedida ou revogada")
            return
        }
        // One JSON object per user and app holds every storage key; for example, user u1 and app
        // a9 use storage_u1_a9.
        val storageKey = "storage_${userId}_$resolvedAppId"
        when (method) {
            "ui/initialize" -> sendJsonRpcResponse(id, JSONObject().put("appId", resolvedAppId).put("versionSha", version)
                .put("startParam", initialStartParam).put("launchId", retainedLaunchId).put("displayMode", visualVariant)
                .put("launchMode", launchMode).put("source", usingAppSource ?: "").put("chatId", chatId)
                .put("scopes", JSONArray(synchronized(retainedLaunchScopes) { retainedLaunchScopes.toList() })))
            "zbx/profile.get" -> sendJsonRpcResponse(id, JSONObject().put("name", userName)
                .put("sub", MiniAppPanelAndConfigManager.getSavedUserSub(activity, userId, resolvedAppId)))
            "zbx/storage.get" -> {
                val store = try { JSONObject(prefs().getString(storageKey, "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
                // A key that is not stored returns JSON null, not an error.
                sendJsonRpcResponse(id, JSONObject().put("value", store.opt(params.optString("key", "")) ?: JSONObject.NULL))
            }
            "zbx/storage.set" -> {
                val key = params.optString("key", "")
                // sendJsonRpcError returns Unit, so this return both answers the page and leaves
                // the branch.
                if (key.isEmpty()) return sendJsonRpcError(id, -32602, "Informe a chave")
                val store = try { JSONObject(prefs().getString(storageKey, "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
                // isNull is true for both a null and an absent value, so either one deletes the
                // key; any other value is stored as given.
                if (params.isNull("value")) store.remove(key) else store.put(key, params.opt("value"))
                // The reply is sent right after apply(), which updates the values in memory at
                // once and writes them to disk later.
                prefs().edit().putString(storageKey, store.toString()).apply()
                sendJsonRpcResponse(id, JSONObject().put("ok", true))
            }
            "zbx/cookie.get" -> {
                val uid = try {
                    // A failure to get the cookie user id answers with an empty uid instead of an
                    // error.
                    MiniAppPanelAndConfigManager.getOrCreateAppCookieUserId(activity, userId, resolvedAppId, "")
                } catch (e: Exception) { "" }
                sendJsonRpcResponse(id, JSONObject().put("uid", uid)
                    .put("cookies", MiniAppPanelAndConfigManager.getCookieJar(activity, userId, resolvedAppId)))
            }
            "zbx/cookie.set" -> {
                val name = params.optString("name", "")
                if (name.isEmpty()) return sendJsonRpcError(id, -32602, "Informe o nome do cookie")
                val jar = MiniAppPanelAndConfigManager.getCookieJar(activity, userId, resolvedAppId)
                // Uses the same rule as storage.set, where a null value deletes the entry, applied
                // to the cookie jar.
                if (params.isNull("value")) jar.remove(name) else jar.put(name, params.opt("value"))
                MiniAppPanelAndConfigManager.saveCookieJar(activity, userId, resolvedAppId, jar)
                sendJsonRpcResponse(id, JSONObject().put("ok", true))
            }
            "zbx/chat.read" -> {
                if (chatId.isEmpty()) return sendJsonRpcError(id, -32602, "Mini App aberto fora de uma conversa")
                val arr = JSONArray()
                // limit defaults to 50 and is clamped to 1..300; for example, 0 becomes 1 and 500
                // becomes 300.
                for (m in LocalMessageStore.getConversation(activity, userId, chatId, params.optInt("limit", 50).coerceIn(1, 300))) {
                    arr.put(JSONObject().put("id", m.id).put("sender_id", m.senderId).put("sender_name", m.senderName)
                        .put("content", m.content).put("msg_type", m.msgType).put("created_at", m.createdAt))
                }
                sendJsonRpcResponse(id, JSONObject().put("messages", arr))
            }
            "ui/message" -> {
                val text = params.optString("text", "").trim()
                // The text and the chat are checked before the activation is spent, so a bad
                // request does not use up the user's touch.
                if (text.isEmpty() || chatId.isEmpty()) return sendJsonRpcError(id, -32602, "Mensagem vazia ou Mini App fora de uma conversa")
                if (!consumeUserActivation()) return sendJsonRpcError(id, -32000, "Toque no Mini App para enviar")
                // Gets its own random UUID. send() runs only after the user taps Enviar.
                val send = UiMessageDispatchAction(this, params, UUID.randomUUID().toString(), id)
                // Both Cancelar and the back key answer the page with an error, so a refused send
                // is still answered.
                AlertDialog.Builder(activity)
                    .setTitle("💬 Enviar mensagem?")
                    .setMessage("\"$appName\" quer enviar nesta conversa:\n\n$text")
                    .setPositiveButton("Enviar") { _, _ -> send() }
                    .setNegativeButton("Cancelar") { _, _ -> sendJsonRpcError(id, -32000, "Envio cancelado") }
                    .setOnCancelListener { sendJsonRpcError(id, -32000, "Envio cancelado") }
                    .show()
            }
            "tools/call" -> {
                val name = params.optString("name", "").trim()
                if (name.isEmpty()) return sendJsonRpcError(id, -32602, "Informe a ação")
                if (!consumeUserActivation()) return sendJsonRpcError(id, -32000, "Toque no Mini App para continuar")
                // An idempotency key supplied by the page is passed through; otherwise each call
                // gets a new UUID.
                dispatchMiniAppActionAsync(name, params.optJSONObject("arguments") ?: JSONObject(),
                    params.optString("idempotencyKey", "").ifEmpty { UUID.randomUUID().toString() }, id, false)
            }
            "zbx/camera.capture" -> {
                // The activation is used before the permission check, so after granting camera
                // access the page needs a new touch to retry.
                if (!consumeUserActivation()) return sendJsonRpcError(id, -32000, "Toque no Mini App para abrir a câmera")
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                    return sendJsonRpcError(id, -32000, "Permita o uso da câmera e tente de novo")
                }
                openCamera(id, params)
            }
            "zbx/camera.sendToChat" -> sendPhotoToChat(id, params.optString("photoId", ""))
            else -> sendJsonRpcError(id, -32601, "Método desconhecido: $method")
        }
    }

    /** Sends a page's action (ui_message, or a tools/call) to the server and answers [rpcId] for this launch only. */
    fun dispatchMiniAppActionAsync(action: String, payload: JSONObject, idempotencyKey: String, rpcId: Any?, userConfirmed: Boolean) {
        // Launch id and app id are captured before the thread starts, tying the answer to the
        // launch that asked.
        val launchId = retainedLaunchId
        val appId = resolvedAppId
        Thread({
            val res = try {
                NetworkClient.dispatchMiniAppActionHttp(serverUrl, appId, launchId, chatId, action, payload, idempotencyKey, userConfirmed, authToken)
            } catch (e: Exception) {
                // The exception itself becomes the result, so a single value carries either
                // success or failure to the UI thread.
                e
            }
            activity.runOnUiThread {
                // An answer whose launch has ended or changed, or whose session is no longer
                // valid, is dropped.
                if (launchId.isEmpty() || launchId != retainedLaunchId || !isSessionStillValid()) return@runOnUiThread
                if (res is JSONObject) {
                    // messageId is the id of the message in the reply, or empty when there is
                    // none.
                    sendJsonRpcResponse(rpcId, JSONObject().put("ok", true).put("action", action)
                        .put("messageId", res.optJSONObject("message")?.optString("id", "") ?: ""))
                } else {
                    sendJsonRpcError(rpcId, -32000, NetworkClient.parseHttpError((res as Exception).message).third
                        .ifEmpty { "Não foi possível concluir a ação agora." })
                }
            }
        }, "RenlelorMiniAppAction").start()
    }

    // ── Camera and photos ───────────────────────────────────────────────

    private fun openCamera(rpcId: Any?, params: JSONObject) {
        // A separate full-screen dialog; closing it leaves the host open.
        val camDlg = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Shared with the surface and switch listeners. switchCameraClick flips it and
        // startPreviewOnSurface reads it.
        val facing = Ref.IntRef().apply { element = Camera.CameraInfo.CAMERA_FACING_BACK }
        // Shared by the capture click and the dismiss listener below. Closing without a photo
        // answers with an error, while a capture answers through its own path.
        val captured = Ref.BooleanRef()
        val appId = resolvedAppId
        // Token and launch id are snapshots that captureClick and the preview start compare with
        // the host's current values.
        val appToken = retainedAppToken
        val launchId = retainedLaunchId
        val preview = TextureView(activity)
        preview.surfaceTextureListener = NativeCameraSurfaceListener(this, camDlg, facing, userId, authToken, generation, appId, version, launchId, appToken)
        val density = activity.resources.displayMetrics.density
        val bar = LinearLayout(activity)
        bar.gravity = Gravity.CENTER
        bar.setPadding(0, 0, 0, (24 * density).toInt())
        fun button(label: String) = TextView(activity).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
            setBackgroundColor(Color.parseColor("#99000000"))
        }
        bar.addView(button("✕ Fechar").apply { setOnClickListener { camDlg.dismiss() } })
        bar.addView(button("📸 Capturar").apply {
            setOnClickListener(CaptureClickListener(captured, camDlg, this@MiniAppHostDialog, rpcId, params, appToken, userId, authToken, appId, launchId, generation, version, preview))
        })
        bar.addView(button("🔄 Trocar").apply {
            setOnClickListener(SwitchCameraClickListener(this@MiniAppHostDialog, camDlg, facing, preview, userId, authToken, generation, appId, version, launchId, appToken))
        })
        val frame = FrameLayout(activity)
        frame.setBackgroundColor(Color.BLACK)
        frame.addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        camDlg.setContentView(frame)
        // Every way of closing the camera dialog releases the camera first.
        camDlg.setOnDismissListener {
            releaseCameraSafely(this, camDlg)
            if (!captured.element) sendJsonRpcError(rpcId, -32000, "Câmera fechada sem foto")
        }
        camDlg.show()
    }

    private fun sendPhotoToChat(rpcId: Any?, photoId: String) {
        // The index lists the photo file names this app saved. The photoId must appear in it and
        // must exist as a file.
        val idx = try { JSONArray(prefs().getString("photos_idx_${userId}_$resolvedAppId", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val file = File(photoDir(activity, userId, resolvedAppId), photoId)
        // Only a photo this app took (listed in its index) can be sent.
        if (chatId.isEmpty() || !MiniAppPanelAndConfigManager.parseJsonStringList(idx).contains(photoId) || !file.isFile) {
            return sendJsonRpcError(rpcId, -32602, "Foto não encontrada ou Mini App fora de uma conversa")
        }
        // confirm receives the outcome, which is true only after both the upload and the message
        // send succeed.
        val confirm = CameraSendToChatConfirm(AtomicBoolean(false), this, resolvedAppId, retainedAppToken, retainedLaunchId, rpcId, photoId)
        AlertDialog.Builder(activity)
            .setTitle("📸 Enviar foto?")
            .setMessage("\"$appName\" quer enviar a foto que você tirou nesta conversa.")
            .setPositiveButton("Enviar") { _, _ ->
                Thread({
                    val ok = try {
                        // The file is uploaded as image/jpeg with photoId passed along. The
                        // returned media id and data are then sent to the chat as an "image"
                        // message.
                        val (mediaId, data) = NetworkClient.uploadEncryptedMediaHttp(serverUrl, file, "image/jpeg", photoId, authToken)
                        NetworkClient.sendMessageHttp(serverUrl, userId, chatId, "", "image", mediaId = mediaId, mediaData = data)
                        true
                    } catch (e: Exception) {
                        false
                    }
                    // The outcome is handed to confirm on the UI thread.
                    activity.runOnUiThread { confirm(ok) }
                }, "RenlelorMiniAppSendPhoto").start()
            }
            .setNegativeButton("Cancelar") { _, _ -> confirm(false) }
            .setOnCancelListener { confirm(false) }
            .show()
    }

    companion object {
        /**
         * Request code passed to requestPermissions for the camera.
         */
        private const val REQUEST_CAMERA = 7301

        private fun photoDir(ctx: Context, userId: String, appId: String): File {
            // Every character other than letters, digits, _ and - becomes _, so "a.b@c" gives
            // "a_b_c". An empty user id becomes "u" and an empty app id becomes "default".
            val subDir = userId.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifEmpty { "u" }
            val appDir = appId.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifEmpty { "default" }
            return File(ctx.filesDir, "miniapp_photos/$subDir/$appDir")
        }

        fun captureClick(
            captured: Ref.BooleanRef,
            camDlg: Dialog,
            host: MiniAppHostDialog,
            rpcId: Any?,
            params: JSONObject,
            appToken: String,
            userId: String,
            authToken: String,
            appId: String,
            launchId: String,
            generation: Long,
            versionSha: String,
            preview: TextureView,
            view: View
        ) {
            // Blocks a second tap. The flag is set before any work, which also stops the dismiss
            // listener from sending its own error.
            if (captured.element) return
            captured.element = true
            view.isEnabled = false
            // The photo is the preview frame currently on the TextureView, not a Camera still. It
            // is null when no frame is available.
            val bmp = preview.bitmap
            // A changed token means the launch ended or restarted after the camera opened.
            if (bmp == null || host.retainedAppToken != appToken) {
                host.sendJsonRpcError(rpcId, -32000, "Não foi possível capturar a foto")
                camDlg.dismiss()
                return
            }
            val dir = photoDir(host.activity, userId, appId)
            // The file is named from the current time in ms, for example foto_123.jpg.
            val name = "foto_${System.currentTimeMillis()}.jpg"
            Thread({
                val file = File(dir, name)
                try {
                    dir.mkdirs()
                    // Written as JPEG at quality 85. The metadata records the bitmap size and the
                    // length of the written file.
                    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    val meta = JSONObject().put("width", bmp.width).put("height", bmp.height).put("mime", "image/jpeg")
                        .put("size", file.length()).put("created_at", System.currentTimeMillis())
                    // Recording the photo is posted back to the UI thread with every captured
                    // value, so the launch can be checked again after the write.
                    host.activity.runOnUiThread(MiniAppHostDialogSaveTask(file, name, host, rpcId, params, appId, versionSha, generation, userId, authToken, launchId, meta))
                } catch (e: Exception) {
                    // A failed write removes any partial file and answers with an error.
                    file.delete()
                    host.sendJsonRpcError(rpcId, -32000, "Não foi possível salvar a foto")
                }
            }, "RenlelorMiniAppPhoto").start()
            // The camera is released and the dialog closed at once. The bitmap already holds the
            // frame, so the write does not need the camera.
            releaseCameraSafely(host, camDlg)
            camDlg.dismiss()
        }

        fun persistAndNotify(
            file: File,
            name: String,
            host: MiniAppHostDialog,
            rpcId: Any?,
            params: JSONObject,
            appId: String,
            versionSha: String,
            generation: Long,
            userId: String,
            authToken: String,
            launchId: String,
            meta: JSONObject
        ) {
            // The write took time, so the launch and the camera scope are checked again. On
            // failure the file is deleted, so no photo stays on disk without an index entry.
            if (!host.isSameLaunch(userId, authToken, generation, appId, versionSha, launchId) || !host.hasScope("camera")) {
                file.delete()
                host.sendJsonRpcError(rpcId, -32001, "Sessão encerrada ou permissão de câmera revogada")
                return
            }
            val key = "photos_idx_${userId}_$appId"
            val idx = try { JSONArray(host.prefs().getString(key, "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
            // Appends the name to the index that sendPhotoToChat checks.
            host.prefs().edit().putString(key, idx.put(name).toString()).apply()
            // Answers with a copy of meta plus ok and photoId, leaving meta itself unchanged.
            host.sendJsonRpcResponse(rpcId, JSONObject(meta.toString()).put("ok", true).put("photoId", name))
        }

        fun startPreviewOnSurface(
            host: MiniAppHostDialog,
            camDlg: Dialog,
            currentFacing: Ref.IntRef,
            userId: String,
            authToken: String,
            generation: Long,
            appId: String,
            versionSha: String,
            launchId: String,
            appToken: String,
            surface: SurfaceTexture
        ) {
            // The preview opens only for the same launch and token with the camera scope still
            // granted. Otherwise the camera dialog closes, and its dismiss listener answers the
            // page.
            if (!host.isSameLaunch(userId, authToken, generation, appId, versionSha, launchId) ||
                host.retainedAppToken != appToken || !host.hasScope("camera")) {
                camDlg.dismiss()
                return
            }
            // Any camera still held is released before another one is opened.
            releaseCameraSafely(host, camDlg)
            try {
                val info = Camera.CameraInfo()
                // Picks the first camera with the wanted facing, or camera 0 when none matches.
                val id = (0 until Camera.getNumberOfCameras())
                    .firstOrNull { Camera.getCameraInfo(it, info); info.facing == currentFacing.element } ?: 0
                val cam = Camera.open(id)
                host.camera = cam
                cam.setPreviewTexture(surface)
                cam.startPreview()
            } catch (e: Exception) {
                // A failure to open or start the camera, such as one in use or missing, shows a
                // toast and closes the dialog.
                Toast.makeText(host.activity, "Câmera indisponível neste aparelho.", Toast.LENGTH_SHORT).show()
                camDlg.dismiss()
            }
        }

        fun releaseCameraSafely(host: MiniAppHostDialog, camDlg: Dialog) {
            // Clears host.camera before stopping it, so a second call does nothing. Errors from
            // stop and release are ignored.
            val cam = host.camera ?: return
            host.camera = null
            try { cam.stopPreview() } catch (e: Exception) {}
            try { cam.release() } catch (e: Exception) {}
        }

        fun switchCameraClick(
            host: MiniAppHostDialog,
            camDlg: Dialog,
            currentFacing: Ref.IntRef,
            preview: TextureView,
            userId: String,
            authToken: String,
            generation: Long,
            appId: String,
            versionSha: String,
            launchId: String,
            appToken: String,
            view: View
        ) {
            // Flips between the back and front cameras.
            currentFacing.element = if (currentFacing.element == Camera.CameraInfo.CAMERA_FACING_BACK)
                Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            releaseCameraSafely(host, camDlg)
            // When there is no surface yet, only the facing changes and no preview is started
            // here.
            val surface = preview.surfaceTexture ?: return
            startPreviewOnSurface(host, camDlg, currentFacing, userId, authToken, generation, appId, versionSha, launchId, appToken, surface)
        }
    }
}

/*
 * Exercises the mini app hub, the host dialog and its JavaScript bridge end to end under
 * Robolectric, against the server at StandIn.url. Each test starts with an owner account that
 * publishes apps and an active "me" account that opens them. Consent is either granted up front
 * through grant or answered on the sheet that open waits for. Bridge calls go through rpc, which
 * posts a JSON-RPC 2.0 message to the ZBXBridge interface and parses the reply from the last
 * script the web view evaluated. Alerts and dialogs are located through Robolectric shadows, so
 * each helper relies on the newest dialog being the one under test.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Mini apps (issue 8, jobs 11-18): the hub, the host dialog and its bridge, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiniAppsTest {
    /**
     * Host activity for every dialog; created fresh per test in setUp.
     */
    private lateinit var act: Activity
    /**
     * Publisher account as (profile, token); its id doubles as the chat id that open and the hubs
     * use by default.
     */
    private lateinit var owner: Pair<UserProfile, String>
    /**
     * The signed-in account whose session is active; grants, inbox reads and bridge calls act as
     * this user.
     */
    private lateinit var me: Pair<UserProfile, String>
    /**
     * Shared request id counter; rpc pre-increments it, so the first id is 1, and capture sends
     * 900 plus the next value. If rpcId is 3, a capture sends 904 and the following rpc sends 5.
     */
    private var rpcId = 0

    @Before
    fun setUp() {
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Must run before the accounts are created, since registration and every later call use
        // StandIn.url.
        StandIn.pointAppAt(act)
        owner = account("Loja")
        me = account("Ana")
        // Makes "me" the current session, so hosts and hubs opened later act as this account.
        Prefs.activateAccountSession(act, me.first, me.second)
    }

    private fun account(name: String): Pair<UserProfile, String> {
        // The random eight-character suffix gives each call a distinct name, such as "Ana"
        // followed by it; the third element of the returned triple is ignored.
        val (u, t, _) = NetworkClient.registerUserWithToken(StandIn.url, "", "$name ${UUID.randomUUID().toString().take(8)}",
            "teste", emptyMap(), "", "", false, true)
        return u to t
    }

    /** Publishes an app from [who] through the stand-in's publish endpoint. */
    private fun publish(who: Pair<UserProfile, String>, name: String, vararg scopes: String): String {
        // The scopes go out in the order given, and the consent sheet and the stored grant in
        // job14 keep that order.
        val body = JSONObject().put("name", name).put("description", "Teste").put("scopes", JSONArray(scopes.toList()))
            .put("html", "<html><body>$name</body></html>").toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(StandIn.url + "/api/miniapps/apps").header("Authorization", "Bearer ${who.second}").post(body).build()
        // The response is closed by use after the app_id is read from its nested "app" object.
        NetworkClient.http.newCall(req).execute().use { return JSONObject(it.body!!.string()).getJSONObject("app").getString("app_id") }
    }

    private fun grant(appId: String, vararg scopes: String) {
        // Reads the current revision first, because the save is sent against that revision; job13
        // shows a stale one being refused.
        val rev = NetworkClient.getMiniAppConsentHttp(StandIn.url, appId, "", me.second)!!.getInt("revision")
        NetworkClient.putMiniAppConsentHttp(StandIn.url, appId, scopes.toList(), emptyList(), rev, me.second)
    }

    /**
     * Returns the granted scopes as compact JSON text, so tests compare strings such as
     * ["storage","camera"], order included.
     */
    private fun serverGrant(appId: String) =
        NetworkClient.getMiniAppConsentHttp(StandIn.url, appId, "", me.second)!!.getJSONObject("grant").getJSONArray("scopes").toString()

    /**
     * Flattens a view tree depth first, parent before its children, so find returns the first
     * matching TextView in that order.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun find(root: View, text: String) = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
    private fun click(d: Dialog, text: String) {
        // Waits for the label, since hub rows are filled in after the dialog is shown.
        awaitUi { find(d.window!!.decorView, text) != null }
        find(d.window!!.decorView, text)!!.performClick()
    }
    /**
     * When no alert exists yet, returns a new unshown dialog instead of null, so identity checks
     * in awaitUi conditions can be evaluated.
     */
    private fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: AlertDialog.Builder(act).create()
    private fun answerAlert(which: Int) = latestAlert().getButton(which).performClick()
    private fun web(d: Dialog) = views(d.window!!.decorView).filterIsInstance<IsolatedWebView>().single()
    /**
     * A single touch-down at (1,1) counts as the user's gesture; job15 shows a capture sent
     * without a new tap answered with -32000.
     */
    private fun tap(d: Dialog) = web(d).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    /** Opens the app as a chat does; answers the consent sheet with [allow] when it comes. */
    private fun open(appId: String, allow: Boolean? = true, chatId: String = owner.first.id): MiniAppHostDialog {
        // Records the current alert so the wait below only passes once a new consent sheet
        // appears, not an older one.
        val sheetBefore = ShadowAlertDialog.getLatestAlertDialog()
        val d = MiniAppHostDialog(act, appId, chatId = chatId)
        d.show()
        if (allow != null) {
            // With allow null no wait happens, which job14 uses to show that a second open asks
            // nothing.
            awaitUi { ShadowAlertDialog.getLatestAlertDialog() !== sheetBefore }
            answerAlert(if (allow) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
        }
        // A non-empty retainedLaunchId marks the launch as finished; returning earlier would let
        // rpc race the page load.
        awaitUi { d.retainedLaunchId.isNotEmpty() }
        return d
    }

    /** Calls the bridge the way the page does; [between] plays the user's part before the answer comes. */
    private fun rpc(d: MiniAppHostDialog, method: String, params: JSONObject = JSONObject(), between: () -> Unit = {}): JSONObject {
        // Each call gets a new id, so replies to earlier calls cannot satisfy this call's wait.
        val w = shadowOf(web(d))
        val id = ++rpcId
        (w.getJavascriptInterface("ZBXBridge") as MiniAppHostDialog.JsBridge)
            .postMessage(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
        // Runs while the request is pending, so a confirmation alert raised by the call can be
        // answered before the reply is awaited.
        between()
        // The trailing comma keeps id 5 from matching a reply for id 50.
        awaitUi { w.lastEvaluatedJavascript?.contains("\"id\":$id,") == true }
        // The reply is expected between "{data:" and the final "}));"; substringBeforeLast keeps
        // braces nested inside the payload.
        return JSONObject(w.lastEvaluatedJavascript.substringAfter("{data:").substringBeforeLast("}));"))
    }

    private fun ownerInbox() = NetworkClient.fetchMessagesHttp(StandIn.url, me.first.id, authToken = owner.second)

    @Test
    fun job11_settingsEntryOpensTheHubOnPermissoesAndTheAppFullScreen() {
        val appId = publish(owner, "Agenda", "storage")
        grant(appId, "storage")
        val section = LinearLayout(act)
        // The action is given the holder it is stored in, so it can be invoked again by reference;
        // calling element() builds the section the first time.
        val rebuild = Ref.ObjectRef<() -> Unit>()
        rebuild.element = PermsSectionRefreshAction(section, act, me.first.id, Ref.BooleanRef(), StandIn.url, rebuild) {}
        rebuild.element()
        awaitUi { find(section, "⚙️ Gerenciar Permissões de Mini Apps") != null }
        find(section, "⚙️ Gerenciar Permissões de Mini Apps")!!.performClick()
        val hub = ShadowDialog.getLatestDialog()
        click(hub, "🚀 Abrir")
        val host = ShadowDialog.getLatestDialog() as MiniAppHostDialog
        // A MATCH_PARENT height shows that the settings path opens the app full screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, host.window!!.attributes.height)
        awaitUi { host.retainedLaunchId.isNotEmpty() }
        assertTrue(shadowOf(web(host)).lastLoadDataWithBaseURL.data.contains("Agenda"))
        // The startParam tells the page it was opened from the configuration hub.
        assertEquals("config_open", rpc(host, "ui/initialize").getJSONObject("result").getString("startParam"))
    }

    @Test
    fun job12_miniAppsTabShowsContactMineAndEmptySections() {
        publish(owner, "Cardápio", "profile")
        // Each call opens a new hub and returns it as the latest dialog; the open callback is a
        // no-op because only the listing is checked.
        val hubFor = { contactId: String ->
            MiniAppPanelAndConfigManager.showPanelHubDialog(act, 0, contactId, "Loja", onOpenMiniApp = { _, _, _, _ -> })
            ShadowDialog.getLatestDialog()
        }
        var hub = hubFor(owner.first.id)
        awaitUi { find(hub.window!!.decorView, "📌 Mini Apps de Loja • 1 app(s)") != null }
        publish(me, "Meu Painel", "storage")
        // An empty contact id makes the hub list the user's own apps, here the one just published
        // by "me".
        hub = hubFor("")
        awaitUi { find(hub.window!!.decorView, "👤 Meus Mini Apps • 1 app(s)") != null }
        // A fresh account has published nothing, so that hub shows the empty-state text.
        hub = hubFor(account("Vazio").first.id)
        awaitUi { find(hub.window!!.decorView, "Nenhum Mini App publicado para esta conversa no momento.") != null }
    }

    @Test
    fun job12_aChatsHubOpensTheAppInThatChatAsASheetOrFullScreen() {
        val appId = publish(owner, "Balcão", "chat_read", "message")
        grant(appId, "chat_read", "message")
        // Stored locally so zbx/chat.read has a message to return.
        LocalMessageStore.saveMessage(act, me.first.id, ChatMessage("m1", owner.first.id, "Loja", "", me.first.id, "Ana", "Oi!", "text", "", "sent", 1L))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(act, ChatActivity::class.java)
            .putExtra("contact_id", owner.first.id).putExtra("contact_name", "Loja")).setup().get()
        // The button is found by its content description and only becomes visible after load,
        // hence the wait.
        val hubButton = views(chat.window.decorView).first { it.contentDescription == "Mini Apps" }
        awaitUi { hubButton.visibility == View.VISIBLE }
        // The same hub opens the app both ways, and each mode is checked with its own message
        // text.
        for ((button, mode) in listOf("📱 Abrir no Chat" to "SPLIT", "⛶ Tela Cheia" to "FULL")) {
            hubButton.performClick()
            click(ShadowDialog.getLatestDialog(), button)
            val d = ShadowDialog.getLatestDialog() as MiniAppHostDialog
            awaitUi { d.retainedLaunchId.isNotEmpty() }
            val init = rpc(d, "ui/initialize").getJSONObject("result")
            assertEquals(mode to owner.first.id, init.getString("displayMode") to init.getString("chatId"))
            // SPLIT height is 560 dp in pixels: density 1.0 gives 560 and 2.0 gives 1120.
            assertEquals(if (mode == "SPLIT") (560 * act.resources.displayMetrics.density).toInt() else ViewGroup.LayoutParams.MATCH_PARENT,
                d.window!!.attributes.height)
            assertEquals("Oi!", rpc(d, "zbx/chat.read").getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("content"))
            // ui/message needs a fresh gesture, so tap comes before each send.
            tap(d)
            rpc(d, "ui/message", JSONObject().put("text", "Mesa $mode")) { answerAlert(DialogInterface.BUTTON_POSITIVE) }
            awaitUi { ownerInbox().any { it.content == "Mesa $mode" } }
            // Dismissed so the next iteration's latest dialog is the new host.
            d.dismiss()
        }
    }

    @Test
    fun job13_permissoesTabChangesReloadsOnConflictRevokesAndOpens() {
        val appId = publish(owner, "Loja Virtual", "storage", "profile")
        grant(appId, "storage")
        val opened = mutableListOf<String>()
        MiniAppPanelAndConfigManager.showPanelHubDialog(act, 1, onOpenMiniApp = { id, _, start, variant -> opened += listOf(id, start, variant) })
        val hub = ShadowDialog.getLatestDialog()
        click(hub, "⚙️ Alterar Permissões")
        // Waits for the edit sheet to list the profile checkbox before keeping a reference to it.
        awaitUi { find(latestAlert().window!!.decorView, "👤 Ver seu nome neste Mini App") != null }
        val first = latestAlert()
        (find(first.window!!.decorView, "👤 Ver seu nome neste Mini App") as CheckBox).isChecked = true
        // Saving from here moves the revision on, so the sheet's save below is refused and the
        // sheet reloads.
        grant(appId, "storage") // another screen saves meanwhile: the revision moves on
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        // A different alert that is showing means the sheet was rebuilt after the conflict toast.
        awaitUi { latestAlert() !== first && latestAlert().isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("As permissões mudaram em outra tela"))
        (find(latestAlert().window!!.decorView, "👤 Ver seu nome neste Mini App") as CheckBox).isChecked = true
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        awaitUi { ShadowToast.getTextOfLatestToast() == "✅ Permissões salvas para \"Loja Virtual\"!" }
        // The second attempt keeps the box checked, so the grant now holds both scopes, profile
        // first.
        assertEquals("[\"profile\",\"storage\"]", serverGrant(appId))

        click(hub, "🗑️ Revogar e apagar dados")
        awaitUi { ShadowToast.getTextOfLatestToast().startsWith("🚫 Permissões e dados") }
        assertEquals("[]", serverGrant(appId))
        assertTrue(MiniAppPanelAndConfigManager.getLocalGrantedScopes(act, me.first.id, appId).isEmpty())
        click(hub, "🚀 Abrir")
        // The hub passes the app id, the "config_open" start parameter and the "SPLIT" variant to
        // the open callback.
        assertEquals(listOf(appId, "config_open", "SPLIT"), opened)
    }

    @Test
    fun job14_firstOpenAsksForConsentOnlyOnce() {
        val appId = publish(owner, "Fotos", "storage", "camera")
        val d = MiniAppHostDialog(act, appId)
        d.show()
        // No chat id is passed here; the wait passes once the consent sheet is showing.
        awaitUi { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val sheet = latestAlert()
        // The sheet lists the requested scopes in publish order, one bullet per scope.
        assertTrue(shadowOf(sheet).message.toString().contains("• 💾 Dados salvos\n• 📸 Câmera"))
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        awaitUi { d.retainedLaunchId.isNotEmpty() }
        // Accepting the sheet stores the grant on the server in the same order.
        assertEquals("[\"storage\",\"camera\"]", serverGrant(appId))
        d.dismiss()
        val again = open(appId, allow = null)
        // The same alert is still the latest, so the second open showed no consent sheet.
        assertSame(sheet, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("[\"storage\",\"camera\"]", rpc(again, "ui/initialize").getJSONObject("result").getJSONArray("scopes").toString())
    }

    /** Opens the camera from the page, as the user's tap allows, and starts the preview the way the surface does. */
    private fun openCamera(d: MiniAppHostDialog, id: Int): Pair<Dialog, TextureView> {
        // Grants the runtime permission and registers back camera 0 and front camera 1, so
        // switching is observable.
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        tap(d)
        (shadowOf(web(d)).getJavascriptInterface("ZBXBridge") as MiniAppHostDialog.JsBridge)
            .postMessage("{\"jsonrpc\":\"2.0\",\"id\":$id,\"method\":\"zbx/camera.capture\"}")
        val cam = ShadowDialog.getLatestDialog()
        val preview = views(cam.window!!.decorView).filterIsInstance<TextureView>().single()
        // Gives the preview a 64×48 size before the surface is attached.
        preview.layout(0, 0, 64, 48)
        val surface = SurfaceTexture(0)
        preview.setSurfaceTexture(surface)
        // Calls the listener by hand with the same size, which is what starts the preview.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 64, 48)
        return cam to preview
    }

    private fun capture(d: MiniAppHostDialog): JSONObject {
        // Capture ids use the 900 offset with the shared counter, so they stay apart from the ids
        // rpc uses.
        val (cam, _) = openCamera(d, 900 + ++rpcId)
        click(cam, "📸 Capturar")
        // Waits for the reply to this capture's own id, then parses it the way rpc does.
        awaitUi { shadowOf(web(d)).lastEvaluatedJavascript?.contains("\"id\":${900 + rpcId},") == true }
        return JSONObject(shadowOf(web(d)).lastEvaluatedJavascript.substringAfter("{data:").substringBeforeLast("}));"))
    }

    @Test
    fun job15_cameraSwitchesCapturesForThePageAndClosingAnswersAnError() {
        val d = open(publish(owner, "Câmera", "camera"))
        val (cam, _) = openCamera(d, 500)
        // The back camera, id 0, opens first; the switch button reopens with id 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        click(cam, "🔄 Trocar")
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        click(cam, "✕ Fechar")
        awaitUi { shadowOf(web(d)).lastEvaluatedJavascript?.contains("\"id\":500,") == true }
        // Closing without a capture answers the pending request 500 with error -32000.
        assertTrue(shadowOf(web(d)).lastEvaluatedJavascript.contains("\"code\":-32000"))

        val shot = capture(d).getJSONObject("result")
        assertTrue(shot.getBoolean("ok"))
        assertTrue(shot.getInt("width") > 0 && shot.getLong("size") > 0)
        // The photo is stored under filesDir with photoId as its file name.
        assertTrue(act.filesDir.walk().any { it.name == shot.getString("photoId") })
        assertEquals(-32000, rpc(d, "zbx/camera.capture").getJSONObject("error").getInt("code")) // no new tap
    }

    @Test
    fun job16_sendPhotoToChatAsksThenSendsOrDeclines() {
        val d = open(publish(owner, "Álbum", "camera"))
        val photoId = capture(d).getJSONObject("result").getString("photoId")
        // The confirmation is accepted while the call is pending; the photo then arrives in the
        // owner's conversation as an image with a media id.
        val sent = rpc(d, "zbx/camera.sendToChat", JSONObject().put("photoId", photoId)) { answerAlert(DialogInterface.BUTTON_POSITIVE) }
        assertEquals("sent", sent.getJSONObject("result").getString("status"))
        assertTrue(ownerInbox().any { it.msgType == "image" && it.mediaId.isNotEmpty() })
        val declined = rpc(d, "zbx/camera.sendToChat", JSONObject().put("photoId", photoId)) { answerAlert(DialogInterface.BUTTON_NEGATIVE) }
        assertEquals(-32000, declined.getJSONObject("error").getInt("code"))
        // An id containing a parent-directory step is refused with -32602, the JSON-RPC 2.0
        // invalid-params code.
        assertEquals(-32602, rpc(d, "zbx/camera.sendToChat", JSONObject().put("photoId", "../x")).getJSONObject("error").getInt("code"))
    }

    @Test
    fun job17_uiMessageAsksThenDispatchesAndActionsGoToTheOwner() {
        val d = open(publish(owner, "Pedidos", "message", "actions"))
        tap(d)
        val msg = rpc(d, "ui/message", JSONObject().put("text", "Quero 2 pizzas")) {
            assertTrue(shadowOf(latestAlert()).message.toString().contains("Quero 2 pizzas"))
            answerAlert(DialogInterface.BUTTON_POSITIVE)
        }
        assertTrue(msg.getJSONObject("result").getBoolean("ok"))
        tap(d)
        val act2 = rpc(d, "tools/call", JSONObject().put("name", "pedido").put("arguments", JSONObject().put("text", "Pedido #7")))
        assertTrue(act2.getJSONObject("result").getBoolean("ok"))
        // Both the ui/message text and the tools/call argument reach the owner as mcp_app
        // messages, in send order.
        val inbox = ownerInbox().filter { it.msgType == "mcp_app" }.map { it.content }
        assertEquals(listOf("Quero 2 pizzas", "Pedido #7"), inbox)
        tap(d)
        // Declining the confirmation answers the call with -32000 and sends nothing.
        assertEquals(-32000, rpc(d, "ui/message", JSONObject().put("text", "Não")) { answerAlert(DialogInterface.BUTTON_NEGATIVE) }
            .getJSONObject("error").getInt("code"))
    }

    @Test
    fun job18_storageCookieProfileAndChatReadObeyTheScopesAndARevokeEndsThem() {
        val appId = publish(owner, "Notas", "storage", "chat_read", "profile")
        grant(appId, "storage", "chat_read") // profile never granted: denied
        LocalMessageStore.saveMessage(act, me.first.id, ChatMessage("m1", owner.first.id, "Loja", "", me.first.id, "Ana", "Oi!", "text", "", "sent", 1L))
        // open waits for a consent sheet and declines it; storage and chat_read still work below,
        // so the earlier grant stays in force.
        val d = open(appId, allow = false)
        assertTrue(rpc(d, "zbx/storage.set", JSONObject().put("key", "tema").put("value", "escuro")).getJSONObject("result").getBoolean("ok"))
        assertEquals("escuro", rpc(d, "zbx/storage.get", JSONObject().put("key", "tema")).getJSONObject("result").getString("value"))
        rpc(d, "zbx/cookie.set", JSONObject().put("name", "sessao").put("value", "abc"))
        assertEquals("abc", rpc(d, "zbx/cookie.get").getJSONObject("result").getJSONObject("cookies").getString("sessao"))
        assertEquals("Oi!", rpc(d, "zbx/chat.read").getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("content"))
        // The ungranted profile scope is answered with -32001.
        assertEquals(-32001, rpc(d, "zbx/profile.get").getJSONObject("error").getInt("code"))

        // Revoked from the Permissões tab while the app is open.
        MiniAppPanelAndConfigManager.revokeAppAuthorizationAsync(act, me.first.id, me.second, StandIn.url, appId, "Notas") {}
        // Waits until the revoke has cleared the locally stored scopes.
        awaitUi { MiniAppPanelAndConfigManager.getLocalGrantedScopes(act, me.first.id, appId).isEmpty() }
        assertEquals(-32001, rpc(d, "zbx/storage.get", JSONObject().put("key", "tema")).getJSONObject("error").getInt("code"))
        // The open host's in-memory scopes are read under their own lock and must have dropped
        // storage too.
        assertFalse(synchronized(d.grantedScopes) { d.grantedScopes.contains("storage") })
    }

    @Test
    fun anAnswerForAnEndedSessionIsDropped() {
        val d = open(publish(owner, "Lenta", "actions"))
        val w = shadowOf(web(d))
        // Snapshot of the last evaluated script before the call, compared at the end.
        val before = w.lastEvaluatedJavascript
        tap(d)
        (w.getJavascriptInterface("ZBXBridge") as MiniAppHostDialog.JsBridge)
            .postMessage("{\"jsonrpc\":\"2.0\",\"id\":77,\"method\":\"tools/call\",\"params\":{\"name\":\"pedido\"}}")
        val other = account("Outra")
        // Switching accounts while the action is pending ends the host's session.
        Prefs.activateAccountSession(act, other.first, other.second) // account switch while the action is in flight
        // Once the owner's inbox shows the action, the server side has finished it.
        awaitUi { ownerInbox().any { it.content == "pedido" } }
        // The sleep and a main looper idle let any late reply be posted; an unchanged script shows
        // the answer was dropped.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, w.lastEvaluatedJavascript)
    }
}

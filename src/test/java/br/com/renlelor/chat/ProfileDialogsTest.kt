/*
 * Drives ProfileAndContactsHelper's profile, contact, account, device and group dialogs,
 * ChatActivity's group sheet and CryptoManager's safety-number screen against the server at
 * StandIn.url inside a Robolectric activity. Each test makes fresh accounts through login, which
 * registers a user and makes it the active Prefs session, so a later login switches the active
 * account. Dialogs come from ShadowDialog's latest dialog and are walked as a view tree. text(),
 * field() and click() find views by visible text or hint, and click() climbs to the nearest
 * clickable ancestor. Asynchronous results are polled with awaitUi, then checked in the UI, in
 * Prefs and on the server through NetworkClient.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import standin.androidkeystore.AndroidKeyStoreStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileDialogsTest {
    private lateinit var activity: Activity
    private var saved = 0

    @Before
    fun setUp() {
        // Without the framework's credential service, Google sign-in goes to its stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandIn.pointAppAt(activity)
    }

    /** A new account on the stand-in, made the active one as a login would. */
    private fun login(prefix: String, password: String = "senha123"): UserProfile {
        // The six UUID characters keep names from colliding across tests, so registration does not
        // meet a taken name by accident.
        val (user, token, _) = NetworkClient.registerUserWithToken(StandIn.url, "", prefix + " " + UUID.randomUUID().toString().take(6),
            "Robolectric", emptyMap(), "", password, false, true)
        // Every later Prefs read (user id, auth token, password) comes from this active session,
        // and calling login again replaces it.
        assertTrue(Prefs.activateAccountSession(activity, user, token, "", password))
        return user
    }

    /**
     * Logs the same user in under another device name and keeps only that session's token, so the
     * test can later check whether that session still works.
     */
    private fun otherSession(user: UserProfile, password: String = "senha123", device: String = "Notebook") =
        NetworkClient.loginWithPasswordHttp(StandIn.url, user.name, password, device).second

    /**
     * Always the most recently shown dialog, so after a nested dialog opens this returns the
     * nested one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.views(): List<View> {
        val out = mutableListOf<View>()
        // Depth-first, parents before children, starting at the window's decor view.
        fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(window!!.decorView)
        return out
    }

    /**
     * Buttons are TextViews too, so this finds labels and buttons alike. A missing text fails the
     * test with the text in the message.
     */
    private fun Dialog.text(part: String): TextView =
        views().filterIsInstance<TextView>().firstOrNull { it.text.toString().contains(part) } ?: error("no \"$part\" in dialog")

    /**
     * Matches by hint rather than content, so a field stays findable after setText.
     */
    private fun Dialog.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint?.toString()?.contains(hint) == true }

    private fun Dialog.click(part: String) {
        var v: View? = text(part)
        // Labels inside rows often have no listener of their own, so the walk goes up to the first
        // ancestor that has one. If no ancestor has one, v ends null and the !! fails the test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        assertTrue(v!!.performClick())
        awaitUi(2000) { true }
    }

    /**
     * Empty when no toast has been shown, so contains and startsWith checks fail instead of
     * throwing.
     */
    private fun toast(): String = ShadowToast.getTextOfLatestToast() ?: ""

    @Test
    fun settingsMenuOpensEachScreenAndDevicesComeBackToIt() {
        login("Menu")
        ProfileAndContactsHelper.showWhatsAppSettingsMenuDialog(activity) { saved++ }
        val menu = dialog()
        // Each menu entry must be present, because text() throws otherwise.
        for (entry in listOf("👤 Perfil", "🔗 Redes sociais", "🔐 Conta e segurança", "🧩 Permissões", "💻 Aparelhos conectados")) menu.text(entry)
        menu.click("🔗 Redes sociais")
        // Choosing an entry closes the menu before the chosen screen opens.
        assertFalse(menu.isShowing)
        assertTrue(dialog().field("Instagram").isShown)
        dialog().dismiss()
        ProfileAndContactsHelper.showWhatsAppSettingsMenuDialog(activity) { saved++ }
        dialog().click("💻 Aparelhos conectados")
        val devices = dialog()
        // The device list fills in after a fetch, and the current device carries the "(Este
        // aparelho)" marker.
        awaitUi { devices.views().any { it is TextView && it.text.contains("(Este aparelho)") } }
        devices.dismiss()
        // Dismissing the device screen opens a new settings menu, not the old dialog, so the check
        // compares identity and visibility.
        awaitUi { dialog() !== devices && dialog().isShowing }
        dialog().text("⚙️ Configurações")
    }

    @Test
    fun editMyProfileSavesOnTheServerAndATakenNameShowsItsMessage() {
        val taken = login("Tomado")
        val me = login("Perfil")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0) { saved++ }
        val form = dialog()
        // Another account's name is refused by the server, and the form stays open for correction.
        form.field("Seu nome").setText(taken.name)
        form.click("💾 Salvar")
        awaitUi { toast().contains("ocupado") }
        assertTrue(form.isShowing)
        form.field("Seu nome").setText(me.name + " Nova")
        form.field("Recado").setText("Olá!")
        form.field("Instagram").setText("@perfil")
        form.click("💾 Salvar")
        // onSaved runs only after a successful save, so saved reaching 1 marks the second attempt.
        awaitUi { saved == 1 }
        assertFalse(form.isShowing)
        // The server copy and the locally cached name must both carry the new values.
        val server = NetworkClient.fetchMyProfileStrict(StandIn.url, Prefs.getAuthToken(activity))
        assertEquals(me.name + " Nova", server.name)
        assertEquals("Olá!", server.bio)
        assertEquals("@perfil", server.instagram)
        assertEquals(me.name + " Nova", Prefs.getUserName(activity))
    }

    @Test
    fun profileOpensWithPrefsThenShowsTheServersCopy() {
        val me = login("Recarga")
        // Changes the bio on the server directly, as another device would, while the local copy
        // still holds none.
        NetworkClient.updateProfileHttp(StandIn.url, me.id, null, null, null, "De outro aparelho", null, null, null, null, null, null,
            Prefs.getAuthToken(activity), true)
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0) { saved++ }
        val bio = dialog().field("Recado")
        // The form first shows the local values and is then refilled from the fetched server copy.
        assertEquals("", bio.text.toString())
        awaitUi { bio.text.toString() == "De outro aparelho" }
    }

    @Test
    fun avatarIsUploadedAndShownRound() {
        val me = login("Foto")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0) { saved++ }
        val form = dialog()
        // With no photo, the avatar shows the first letter of each word of the name, upper-cased.
        // For example, "Foto 3f2a1b" gives "F3".
        val initials = me.name.split(" ").joinToString("") { it.take(1).uppercase() }
        val avatar = form.views().filterIsInstance<TextView>().single { it.text == initials }
        // Tapping the avatar starts a content picker for result.
        avatar.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A small 12x8 PNG file is handed back as the picked image.
        val png = File.createTempFile("foto", ".png").apply { ImageIO.write(BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        awaitUi { saved == 1 }
        // My own photo gets the online ring over the round picture.
        awaitUi { avatar.text.isEmpty() && (avatar.background as? LayerDrawable)?.getDrawable(0) is BitmapDrawable }
        val server = NetworkClient.fetchMyProfileStrict(StandIn.url, Prefs.getAuthToken(activity))
        assertTrue(server.avatarMediaId.isNotEmpty())
        // The avatar URL cached in Prefs must match the server's.
        assertEquals(server.avatarUrl, Prefs.getUserAvatarUrl(activity))
    }

    @Test
    fun socialLinkOpensTheBrowser() {
        login("Links")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 1) { saved++ }
        val form = dialog()
        form.field("TikTok").setText("@dancas")
        // The open button is the second child of the row that holds the field.
        val row = form.field("TikTok").parent as ViewGroup
        row.getChildAt(1).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The typed handle is turned into a profile URL on the service's site.
        assertEquals("https://www.tiktok.com/@dancas", view.dataString)
    }

    @Test
    fun changePasswordReportsTheDevicesRemovedAndAWrongProofShowsTheDetail() {
        val me = login("Senha")
        // A second session for the same user, which the password change should cut off.
        val other = otherSession(me)
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 2) { saved++ }
        awaitUi { dialog().text("🔑 Trocar senha").isEnabled }
        dialog().click("🔑 Trocar senha")
        val pw = dialog()
        pw.field("Nova senha").setText("novasenha1")
        // A wrong current password is refused, and the toast shows the server's detail.
        pw.field("Senha atual").setText("errada")
        pw.click("Salvar nova senha")
        awaitUi { toast().contains("Não foi possível confirmar sua identidade") }
        pw.field("Senha atual").setText("senha123")
        pw.click("Salvar nova senha")
        // The count of 1 is the single other session created above.
        awaitUi { toast() == "🔐 Senha alterada! 1 aparelhos desconectados." }
        assertFalse(pw.isShowing)
        assertEquals("novasenha1", Prefs.getUserPassword(activity))
        // The other session's token is now refused with 401.
        assertEquals(401, runCatching { NetworkClient.fetchMyProfileStrict(StandIn.url, other) }.exceptionOrNull()
            .let { (it as NetworkClient.HttpFailure).status })
    }

    @Test
    fun manyRefusedProofsInARowShowTheServersWaitMessage() {
        login("Tentativas")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 2) { saved++ }
        awaitUi { dialog().text("🔑 Trocar senha").isEnabled }
        dialog().click("🔑 Trocar senha")
        val pw = dialog()
        pw.field("Nova senha").setText("novasenha1")
        pw.field("Senha atual").setText("errada")
        // Five refusals in a row. The toast is reset each time, so each wait sees a new message
        // rather than the previous one.
        repeat(5) {
            ShadowToast.reset()
            pw.click("Salvar nova senha")
            awaitUi { toast().contains("Não foi possível confirmar sua identidade") }
        }
        // After the five refusals, even the right password gets the server's wait message, and the
        // dialog stays open.
        pw.field("Senha atual").setText("senha123")
        pw.click("Salvar nova senha")
        awaitUi { toast().startsWith("Muitas tentativas") }
        assertTrue(pw.isShowing)
    }

    @Test
    fun linkGoogleConfirmsWithGoogleAndThePasswordAndShowsTheEmail() {
        // nanoTime modulo 10,000,000 gives a fresh email of at most seven digits per run.
        val email = "vinculo${System.nanoTime() % 10_000_000}@example.com"
        // Seeds the account that the account chooser below lists for Google sign-in.
        activity.getSharedPreferences("google_signin_stand_in", 0).edit().putString("account", email).commit()
        login("Vinculo")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 2) { saved++ }
        val form = dialog()
        form.text("Nenhuma conta Google vinculada")
        // The actions open once the server's copy of the profile is in.
        awaitUi { form.text("🔗 Vincular conta Google").isEnabled }
        form.click("🔗 Vincular conta Google")
        val link = dialog()
        link.field("Senha atual").setText("senha123")
        link.click("Continuar com Google")
        awaitUi { dialog() !== link }
        // The account chooser is an AlertDialog list, and picking its first item returns the
        // seeded email.
        shadowOf(dialog() as AlertDialog).clickOnItem(0)
        awaitUi { toast() == "✅ Google vinculado: $email" }
        // Success closes the link dialog and rewrites the form's Google status line.
        assertFalse(link.isShowing)
        form.text("Google vinculado: $email")
    }

    @Test
    fun savedAccountsSwitchAndRemove() {
        val first = login("Primeira")
        val second = login("Segunda")
        ProfileAndContactsHelper.showAccountSwitcherDialog(activity) { saved++ }
        val switcher = dialog()
        // The last login is the active account, so it is marked as current.
        switcher.text("✓ (atual)")
        // Tapping another saved account switches the session, calls onSaved once and closes the
        // switcher.
        switcher.click(first.name)
        assertEquals(first.id, Prefs.getUserId(activity))
        assertEquals(1, saved)
        assertFalse(switcher.isShowing)
        // Removing the current account hands over to the one left.
        ProfileAndContactsHelper.showAccountSwitcherDialog(activity) { saved++ }
        val again = dialog()
        // The account label sits two levels inside its row, and the row's third child is the
        // remove button.
        val row = again.text(first.name).parent.parent as ViewGroup
        row.getChildAt(2).performClick()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi(2000) { true }
        // The removed account was active, so the remaining account becomes the session and onSaved
        // runs again.
        assertEquals(second.id, Prefs.getUserId(activity))
        assertEquals(2, saved)
        assertFalse(again.isShowing)
        assertTrue(Prefs.getSavedAccounts(activity).none { it.userId == first.id })
    }

    @Test
    fun connectedDevicesMarkThisOneDisconnectOthersAndPairByCodeAndQr() {
        val me = login("Aparelhos")
        // Two extra sessions, so the list shows three devices.
        otherSession(me, device = "Tablet")
        otherSession(me, device = "Notebook")
        ProfileAndContactsHelper.showConnectedDevicesDialog(activity) { saved++ }
        val dlg = dialog()
        awaitUi { dlg.views().any { it is TextView && it.text.contains("Tablet") } }
        val mine = dlg.text("(Este aparelho)")
        // This device is labelled with the device name used at registration plus the marker.
        assertEquals("Robolectric (Este aparelho)", mine.text.toString())
        // One device, then all the others.
        (dlg.text("Tablet").parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }
        // Re-walks the device dialog on each call, so it sees rows added or removed since the last
        // check.
        val shows = { part: String -> dlg.views().any { it is TextView && it.text.contains(part) } }
        // Only the Tablet row goes away, and Notebook stays until the disconnect-all action.
        awaitUi { toast() == "🔌 Dispositivo desconectado!" && !shows("Tablet") && shows("Notebook") }
        dlg.click("Desconectar todos os outros")
        awaitUi { toast().startsWith("✅ Todos os outros") && !shows("Notebook") && shows("(Este aparelho)") }
        // Pairing: the new device shows a code; typing it approves it.
        dlg.click("➕ Conectar aparelho")
        // linkCode asks the server for a pairing code as a new web device would, and typing that
        // code approves the device.
        dialog().field("Código").setText(linkCode("Navegador Novo"))
        dialog().click("✅ Aprovar")
        awaitUi { toast() == "✅ Aparelho conectado" && shows("Navegador Novo") }
        // A scanned QR approves at once.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        dlg.click("➕ Conectar aparelho")
        val pair = dialog()
        pair.click("📷 Escanear QR")
        val scanner = dialog()
        val preview = scanner.views().filterIsInstance<TextureView>().single()
        // Fires the texture callback by hand so the scanner opens its camera, which the preview
        // then holds in its tag.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        val camera = preview.tag as Camera
        val size = camera.parameters.previewSize
        // A frame sized to the camera's preview size, carrying the QR of a fresh code, is
        // delivered as if the camera produced it.
        shadowOf(camera).invokePreviewCallback(qrFrame(linkCode("Leitor QR"), size.width, size.height))
        // A decoded code approves at once and closes both the scanner and the pairing dialog.
        awaitUi { toast() == "✅ Aparelho conectado" && !scanner.isShowing && !pair.isShowing }
        awaitUi { shows("Leitor QR") }
    }

    /** [peer] as my contact list shows it, with its trust mode from me. */
    private fun contact(peer: UserProfile): UserProfile =
        NetworkClient.fetchContactsHttp(StandIn.url, Prefs.getAuthToken(activity)).first { it.id == peer.id }

    @Test
    fun contactNicknameShowsTheOriginalNameAndAnEmptyOneRestoresIt() {
        val peer = login("Ana")
        val me = login("Eu")
        // Adds peer to the contacts of the active account, the one logged in last.
        NetworkClient.addContactHttp(StandIn.url, userId = peer.id)
        ProfileAndContactsHelper.showContactProfileDialog(activity, contact(peer)) { saved++ }
        val card = dialog()
        // The rename dialog's field hint contains the peer's name, which is how field() finds it.
        card.click("✏️")
        dialog().field(peer.name).setText("Mãe")
        dialog().click("💾 Salvar nome")
        // The nickname is stored per pair of my id and the peer's id, and it wins over the peer's
        // own name.
        assertEquals("Mãe", Prefs.resolveContactDisplayName(activity, me.id, peer.id, peer.name))
        assertEquals("Mãe", card.text("Mãe").text.toString())
        // Under a nickname, the card shows the real name with a tilde prefix.
        assertEquals("Nome da pessoa: ~${peer.name}", card.text("Nome da pessoa").text.toString())
        assertEquals(1, saved)
        card.click("📇 Renomear")
        // An empty nickname clears it, so the card falls back to the peer's name and hides the
        // real-name line.
        dialog().field(peer.name).setText("")
        dialog().click("💾 Salvar nome")
        assertEquals(peer.name, card.text(peer.name).text.toString())
        assertEquals(View.GONE, card.text("Nome da pessoa").visibility)
        // A dialog left open across an account switch only closes.
        card.click("✏️")
        val stale = dialog()
        stale.field(peer.name).setText("Chefe")
        login("Outra")
        stale.click("💾 Salvar nome")
        assertFalse(stale.isShowing)
        // Nothing was stored for the first account, because the save from the stale dialog was
        // dropped.
        assertEquals("", Prefs.getContactCustomName(activity, me.id, peer.id))
    }

    @Test
    fun blockUnblockAndTrustAContact() {
        val peer = login("Bruno")
        login("Eu")
        // Added with trust mode "none", so the card offers the trust action.
        NetworkClient.addContactHttp(StandIn.url, userId = peer.id, trustMode = "none")
        ProfileAndContactsHelper.showContactProfileDialog(activity, contact(peer)) { saved++ }
        // Each action calls onSaved once, so saved counts them: 1 after trust, 2 after block, 3
        // after unblock.
        dialog().click("✅ Confiar")
        awaitUi { saved == 1 }
        assertEquals("trusted", contact(peer).trustMode)
        ProfileAndContactsHelper.showContactProfileDialog(activity, contact(peer)) { saved++ }
        val card = dialog()
        card.click("🚫 Bloquear")
        awaitUi { saved == 2 }
        assertEquals("🚫 ${peer.name} foi bloqueado!", toast())
        assertFalse(card.isShowing)
        // Blocking shows as trust mode "revoked", and unblocking brings it back to "trusted".
        assertEquals("revoked", contact(peer).trustMode)
        ProfileAndContactsHelper.showContactProfileDialog(activity, contact(peer)) { saved++ }
        dialog().click("🔓 Desbloquear")
        awaitUi { saved == 3 }
        assertEquals("🔓 ${peer.name} foi desbloqueado!", toast())
        assertEquals("trusted", contact(peer).trustMode)
    }

    @Test
    fun shareContactPickerFiltersByNameCodeOrPhoneAndAPickCloses() {
        val me = login("Eu")
        // Two local profiles with a phone, a code and a name to search on, listed after the user.
        val people = listOf(me, UserProfile("a", "5511999", "Carla", "", "#123456", false, 0, renlelorCode = "ZBX-AAAA-1111"),
            UserProfile("b", "", "Davi", "", "#654321", true, 0, renlelorCode = "ZBX-BBBB-2222"))
        var picked: UserProfile? = null
        ProfileAndContactsHelper.showShareContactPicker(activity, "Compartilhar contato", people) { picked = it }
        val picker = dialog()
        // The active user is listed with a "(você)" suffix.
        picker.text("${me.name} (você)")
        val count = picker.text("3 contatos")
        val clear = picker.text("✕")
        // The clear button stays hidden while the search box is empty.
        assertEquals(View.GONE, clear.visibility)
        val search = picker.field("Nome, código")
        // Part of a name, part of a code and the start of a phone number each match only Carla.
        // Case is ignored ("carl", "aaaa"), and the count uses the singular form.
        for (q in listOf("carl", "aaaa", "5511")) {
            search.setText(q)
            assertEquals("1 contato", count.text.toString())
            assertEquals(View.VISIBLE, clear.visibility)
        }
        search.setText("bbbb")
        // Picking hands the profile to the callback and closes the picker.
        picker.click("Davi")
        assertEquals("b", picked?.id)
        assertFalse(picker.isShowing)
    }

    @Test
    fun groupPhotoPickerUploadsAPhotoOrRemovesIt() {
        login("Grupo")
        val busy = mutableListOf<Boolean>()
        var photo: Pair<String, String>? = null
        // With true as the second argument the picker offers removal, and removal reports an empty
        // id and URL.
        ProfileAndContactsHelper.showGroupPhotoPicker(activity, true, { busy += it }) { id, url -> photo = id to url }
        dialog().click("🗑️ Remover foto")
        assertEquals("" to "", photo)
        ProfileAndContactsHelper.showGroupPhotoPicker(activity, false, { busy += it }) { id, url -> photo = id to url }
        // With false as the second argument there is no removal entry.
        assertTrue(dialog().views().none { it is TextView && it.text.contains("Remover") })
        dialog().click("🖼️ Escolher da galeria")
        val pick = shadowOf(activity).nextStartedActivityForResult
        val png = File.createTempFile("grupo", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        awaitUi { photo?.first?.isNotEmpty() == true }
        // The URL is the uploaded media id under /api/media/.
        assertEquals("/api/media/${photo!!.first}", photo!!.second)
        // The busy callback gets true at the start of the upload and false at its end, in that
        // order.
        assertEquals(listOf(true, false), busy)
    }

    /** A group I own with [peer] in it, opened in the chat screen, and its sheet opened from the header. */
    private fun openGroupSheet(peer: UserProfile, name: String): Pair<ChatActivity, Dialog> {
        // Creates the group as the active user with peer as its only other member, so the sheet
        // should report 2 participants.
        val grp = NetworkClient.createGroupHttp(StandIn.url, name, "Descrição do grupo", members = listOf(peer.id), userId = Prefs.getUserId(activity)!!)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(activity, ChatActivity::class.java)
            .putExtra("contact_id", grp.id).putExtra("group_id", grp.id).putExtra("is_group", true).putExtra("contact_name", name)).setup().get()
        // Waits for the group profile to load with both members before looking for the header.
        awaitUi { chat.currentGroupProfile?.members?.size == 2 }
        // Finds the first TextView showing the group name and climbs to its clickable ancestor,
        // which opens the sheet. Unlike click(), a missing ancestor fails on the cast.
        var header: View? = chat.window.decorView.let { root ->
            val all = mutableListOf<View>()
            fun walk(v: View) { all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(root)
            all.first { it is TextView && it.text.toString() == name }
        }
        while (!header!!.hasOnClickListeners()) header = header.parent as View
        header.performClick()
        val sheet = dialog()
        awaitUi { sheet.views().any { it is TextView && it.text == "Grupo • 2 participantes" } }
        return chat to sheet
    }

    @Test
    fun theOwnerIsAGroupAdminWhenTheServerSendsOnlyTheRole() {
        // The JSON carries only me.role "owner" and send_mode "admins". The owner must still count
        // as admin, be able to manage and be able to send.
        val group = GroupProfile.fromJson(JSONObject().put("id", "g").put("send_mode", "admins").put("me", JSONObject().put("role", "owner")))
        assertTrue(group.isMyAdmin && group.canManage && group.canISendMessages)
    }

    @Test
    fun groupSheetAdminBoxesMemberSearchQuickActionsPermissionsAndMute() {
        val peer = login("Membro")
        login("Dono")
        val (chat, sheet) = openGroupSheet(peer, "Turma")
        // The owner sees every one of these admin boxes.
        for (box in listOf("Adicionar", "Convite", "Permissões", "Som", "Descrição do grupo")) sheet.text(box)
        val search = sheet.field("Pesquisar participante")
        // A query that matches nobody hides the peer's row.
        search.setText("zzz")
        assertTrue(sheet.views().none { it is TextView && it.text.contains(peer.name) })
        // A lower-case prefix of the name still matches.
        search.setText(peer.name.take(6).lowercase())
        sheet.click(peer.name)
        val quick = dialog() as AlertDialog
        // The second quick action makes the member an admin, which the wait below confirms.
        shadowOf(quick.listView).performItemClick(1)
        awaitUi { chat.currentGroupProfile?.members?.first { it.userId == peer.id }?.isAdmin == true }
        awaitUi { sheet.views().any { it is TextView && it.text == "Admin do grupo" && (it.parent as View).isShown } }
        // Toggling sound mutes the chat in Prefs for this user and group.
        sheet.click("Som")
        sheet.text("Silenciado")
        assertTrue(Prefs.isChatMuted(chat, Prefs.getUserId(chat)!!, chat.currentGroupProfile!!.id))
        sheet.click("Permissões")
        val perms = dialog() as AlertDialog
        // Choosing admins-only and confirming sets the group's send mode to "admins".
        perms.views().filterIsInstance<android.widget.RadioButton>().first { it.text == "Só administradores" }.isChecked = true
        perms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { chat.currentGroupProfile?.sendMode == "admins" && !perms.isShowing }
    }

    @Test
    fun groupInviteLinkCopyResetAndLeaveGroup() {
        val peer = login("Convidado")
        login("Dono")
        val (chat, sheet) = openGroupSheet(peer, "Clube")
        sheet.click("Convite")
        val invite = dialog()
        // The invite link arrives from the server after the dialog opens.
        awaitUi { invite.views().any { it is TextView && it.text.startsWith("https://chat.example/link/l/") } }
        val first = invite.text("https://").text.toString()
        invite.click("📋 Copiar Link")
        awaitUi { toast() == "Link copiado" }
        // The clipboard holds exactly the link shown.
        val clip = activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(first, clip)
        // The reset needs confirmation, and afterwards a different link is shown.
        invite.click("🔄 Redefinir link")
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { invite.views().any { it is TextView && it.text.startsWith("Link redefinido") } }
        assertTrue(invite.text("https://").text.toString() != first)
        invite.dismiss()
        // Leaving needs confirmation, then finishes the chat screen with a toast naming the group.
        sheet.click("🚪 Sair do grupo")
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { chat.isFinishing }
        assertEquals("🚪 Você saiu do grupo \"Clube\".", toast())
    }

    @Test
    fun editGroupAndAddMembersReRenderTheSheet() {
        val peer = login("Primeiro")
        val extra = login("Novo")
        login("Dono")
        // Makes extra a contact of the owner, which the add-members list below shows.
        NetworkClient.addContactHttp(StandIn.url, userId = extra.id)
        val (chat, sheet) = openGroupSheet(peer, "Amigos")
        sheet.click("✏️ Editar")
        val edit = dialog()
        edit.field("Nome do grupo").setText("Amigos de Sempre")
        edit.click("Salvar")
        // Renaming re-renders the sheet's title in place.
        awaitUi { !edit.isShowing && sheet.views().any { it is TextView && it.text == "Amigos de Sempre" } }
        sheet.click("Adicionar")
        awaitUi { dialog() !== sheet && dialog().views().any { it is TextView && it.text.contains(extra.name) } }
        val add = dialog()
        // Selecting a contact and then confirming adds it, so the member count rises to 3.
        add.click(extra.name)
        add.click("✅ Adicionar")
        awaitUi { chat.currentGroupProfile?.members?.size == 3 }
        awaitUi { sheet.views().any { it is TextView && it.text == "Grupo • 3 participantes" } }
    }

    private fun linkCode(device: String): String {
        // Posts device_info and platform "web", as a new device asking to pair, and returns the
        // server's code.
        val req = Request.Builder().url(StandIn.url + "/api/devices/link-code")
            .post(JSONObject().put("device_info", device).put("platform", "web").toString().toRequestBody("application/json".toMediaType())).build()
        return NetworkClient.http.newCall(req).execute().use { JSONObject(it.body!!.string()).getString("code") }
    }

    /** A camera preview frame (NV21) showing [text] as a QR code. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        // The QR square is 40 pixels smaller than the shorter side, leaving a 20-pixel margin. For
        // 640x480 this gives a 440-pixel square at offset 20.
        val side = minOf(width, height) - 40
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds width*height luma bytes followed by half as many chroma bytes, which 128
        // leaves colourless. For 640x480 that is 460800 bytes.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val inQr = x - 20 in 0 until side && y - 20 in 0 until side && matrix.get(x - 20, y - 20)
            // Only the luma plane is written: dark modules are 0 and everything else is 255.
            frame[y * width + x] = if (inQr) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun aProfileFormLeftOpenAcrossAnAccountSwitchOnlyCloses() {
        login("Primeira")
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0) { saved++ }
        val form = dialog()
        // Switches the account while the first account's form is still open.
        val second = login("Segunda")
        form.field("Recado").setText("Só da primeira")
        form.click("💾 Salvar")
        // The save only closes the form, so the new account's bio stays empty and onSaved never
        // runs.
        assertFalse(form.isShowing)
        assertEquals("", NetworkClient.fetchMyProfileStrict(StandIn.url, Prefs.getAuthToken(activity)).bio)
        assertEquals(second.id, Prefs.getUserId(activity))
        assertEquals(0, saved)
    }

    /** The safety-number screen opened from [peer]'s profile, once it shows the 60 digits. */
    private fun safetyNumber(peer: UserProfile): Dialog {
        // Opens the contact card and its verify action. The screen counts as ready once the
        // comparison text appears.
        ProfileAndContactsHelper.showContactProfileDialog(activity, peer) { saved++ }
        dialog().click("🔒 Verificar código")
        awaitUi { dialog().views().any { it is TextView && it.text.startsWith("Compare estes 60 dígitos") } }
        return dialog()
    }

    @Test
    fun theSafetyNumberScreenIsNotShownOnAScreenClosedDuringItsFetch() {
        val peer = login("Par")
        login("Eu")
        // Threads that existed before the call, so the fetch threads started by it can be told
        // apart.
        val before = Thread.getAllStackTraces().keys
        CryptoManager.showSafetyNumberDialog(activity, peer.id, peer.name)
        // Closes the activity while the fetch is still running.
        activity.finish()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * The single TextView made only of digits, spaces and newlines is the safety number.
     */
    private fun Dialog.code() = views().filterIsInstance<TextView>().single { it.text.matches(Regex("[\\d \n]+")) }.text.toString()

    @Test
    fun safetyNumberIsTheSameOnBothSidesIsMarkedVerifiedAndAChangedKeyIsFlagged() {
        // Lists the identity keys the server holds for the devices of account u.
        val keys = { u: UserProfile -> NetworkClient.fetchUserKeys(StandIn.url, u.id).map { it.identityKeyB64 } }
        val ana = login("Ana")
        val anaToken = Prefs.getAuthToken(activity)
        // The connection service lives only for this test and is destroyed in finally.
        val service = Robolectric.buildService(RenlelorConnectionService::class.java).create()
        try {
            // Each account's socket publishes this device's keys.
            awaitUi { keys(ana).isNotEmpty() }
            val me = login("Eu")
            val myToken = Prefs.getAuthToken(activity)
            RenlelorConnectionService.startServiceIfNeeded(activity)
            awaitUi { keys(me).isNotEmpty() }
            val code = safetyNumber(ana).code()
            assertEquals(60, code.count { it.isDigit() })
            // Switches to Ana, so the next screen is computed from her side.
            Prefs.activateAccountSession(activity, ana, anaToken)
            val hers = safetyNumber(me)
            // Both sides must compute the same number.
            assertEquals(code, hers.code())
            hers.click("MARCAR COMO VERIFICADO")
            awaitUi { dialog().views().any { it is TextView && it.text.startsWith("✅ Identidade marcada como verificada") } }
            // My device's keystore starts over and my socket publishes the new key: Ana is warned.
            val old = keys(me)
            // Resets the keystore so that the next identity key differs from the published one.
            AndroidKeyStoreStandIn.install()
            Prefs.activateAccountSession(activity, me, myToken)
            RenlelorConnectionService.startServiceIfNeeded(activity)
            // Waits until the server holds my new key.
            awaitUi { keys(me) != old }
            Prefs.activateAccountSession(activity, ana, anaToken)
            // Ana's screen must now flag my changed key.
            safetyNumber(me).text("A chave de identidade de ${me.name} mudou!")
        } finally {
            service.destroy()
        }
    }
}

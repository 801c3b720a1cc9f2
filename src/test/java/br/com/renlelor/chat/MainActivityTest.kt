/*
 * Exercises MainActivity's home screen under Robolectric against the server at StandIn.url.
 * Accounts are registered directly through NetworkClient, and the app's own account is activated
 * via Prefs or through the onboarding and login dialogs. Each test finds views by their exact
 * shown text, clicks them and waits with awaitUi for dialogs, toasts, started ChatActivity intents
 * or server state. Several tests also build RenlelorConnectionService or a RenlelorWebSocketClient
 * so live presence and messages flow, and destroy them in finally. The KeptApkSession shadow
 * captures the update installer's bytes and status receiver, so the update test can replay the
 * system's install result.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream

/** The home screen's jobs (MainActivity.md §7), each through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Re-read on each access, so it is always the Application of the running test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun standIn() = StandIn.pointAppAt(ctx)

    /**
     * The last seven digits of nanoTime keep account and group names distinct on the shared
     * server.
     */
    private fun unique() = System.nanoTime().toString().takeLast(7)

    /** An account made straight on the stand-in: a peer, or the app's own before the launch. */
    private fun account(name: String, username: String = "", password: String = "") =
        NetworkClient.registerUserWithToken(StandIn.url, "", "$name ${unique()}", "teste", emptyMap(), username, password, false, true)

    /**
     * Activates acc as the app's session and fails at once if Prefs refuses.
     */
    private fun signIn(acc: Triple<UserProfile, String, String>) = assertTrue(Prefs.activateAccountSession(ctx, acc.first, acc.second))

    /** Runs [block] with [acc]'s token as the client's current one (calls without a token parameter). */
    private fun <T> actingAs(acc: Triple<UserProfile, String, String>, block: () -> T): T {
        NetworkClient.setCurrentAuthToken(acc.second)
        try { return block() } finally { NetworkClient.setCurrentAuthToken(Prefs.getAuthToken(ctx)) }
    }

    /**
     * Set by launch(); tests that never launch leave it unset, which close() checks for.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** A finished test's activity leaves the EventBus, so later events don't reach it. */
    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * A null intent gives a plain launcher start. setup() runs the activity through create, start
     * and resume.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Flattens the tree depth-first, each parent before its children, so "first" means first in
     * layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Keeps only views that are shown, so text on hidden tabs or collapsed sections never matches.
     * The switch_tab test relies on this when it checks that a home label is absent.
     */
    private fun View.texts() = views(this).filterIsInstance<TextView>().filter { it.isShown }

    private fun View.has(text: String) = texts().any { it.text.toString() == text }

    /**
     * Exact whole-text match; with no match, first throws and the test fails.
     */
    private fun View.tv(text: String) = texts().first { it.text.toString() == text }

    /** Clicks the nearest view holding a click listener: the row around a title, say. */
    private fun View.tap() {
        // Walks up from the text to its first ancestor with a listener, since rows take the click
        // rather than their title TextView. With none, the cast at the window root fails the test.
        var v: View = this
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private val MainActivity.screen get() = window.decorView
    private val AlertDialog.screen get() = window!!.decorView
    private fun AlertDialog.field(n: Int = 0) = views(screen).filterIsInstance<EditText>()[n]

    /**
     * Waits for a showing dialog that is a different object from previous; null accepts any
     * showing dialog.
     */
    private fun dialogAfter(previous: AlertDialog?): AlertDialog {
        awaitUi { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Only the most recent toast's text, so each check must come right after the action that
     * toasts.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun awaitToast(text: String) = awaitUi { toast() == text }

    private fun MainActivity.tab(label: String) = screen.tv(label).performClick()

    /**
     * Removes the next started intent without waiting; callers whose start follows a background
     * call wait on peekNextStartedActivity first.
     */
    private fun MainActivity.nextChat(): Intent = shadowOf(this).nextStartedActivity.also { assertEquals(ChatActivity::class.java.name, it.component!!.className) }

    @Test
    fun firstLaunchShowsTheOnboardingAndCreateByNameActivatesTheAccountAndShowsTheHome() {
        val a = launch()
        val onboarding = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(onboarding.isShowing)
        // The onboarding cannot be cancelled, so the only way out is one of its actions.
        assertFalse(shadowOf(onboarding).isCancelable)
        for (label in listOf("Bem-vindo ao MapoChat", "Criar conta", "Continuar com Conta Google", "Já tenho conta")) assertTrue(label, onboarding.screen.has(label))
        val name = "Nova ${unique()}"
        onboarding.field().setText(name)
        onboarding.screen.tv("Criar conta").performClick()
        // Waits for both the dialog to close and the home screen to show the new name, since
        // creation finishes off the click.
        awaitUi { !onboarding.isShowing && a.screen.has(name) }
        assertEquals("✨ Nova conta $name criada e ativada!", toast())
        // The server's profile for the stored token carries the chosen name.
        assertEquals(name, NetworkClient.fetchMyProfileStrict(StandIn.url, Prefs.getAuthToken(a)).name)
        assertTrue(a.screen.has("➕ Adicionar contato"))
    }

    @Test
    fun aTakenOrEmptyNameShowsItsMessageAndKeepsTheOnboarding() {
        val taken = account("Tomado").first.name
        val a = launch()
        val onboarding = ShadowAlertDialog.getLatestAlertDialog()
        // The taken name in upper case is still reported as taken.
        onboarding.field().setText(taken.uppercase())
        onboarding.screen.tv("Criar conta").performClick()
        awaitToast("⚠️ Esse nome já está ocupado! Escolha outro nome.")
        onboarding.field().setText("")
        onboarding.screen.tv("Criar conta").performClick()
        awaitToast("Informe um nome.")
        assertTrue(onboarding.isShowing)
        // Neither failure stored a user id.
        assertNull(Prefs.getUserId(a))
    }

    @Test
    fun aRegistrationWhoseClickWentStaleIsKeptAndClaimedByTheNextCreateUnderItsNewName() {
        val a = launch()
        val onboarding = ShadowAlertDialog.getLatestAlertDialog()
        onboarding.field().setText("Primeiro ${unique()}")
        onboarding.screen.tv("Criar conta").performClick()
        // Starting another onboarding intent while registration runs makes the first click's
        // result stale. The account is kept in preCreatedAccount instead of being activated.
        Prefs.beginOnboardingIntent(a, true) // another way in began meanwhile
        awaitUi { a.preCreatedAccount != null }
        // The sleep and an immediately true awaitUi give a late activation the chance to land
        // before checking that none did.
        Thread.sleep(200)
        awaitUi { true }
        assertNull(Prefs.getUserId(a))
        val pre = a.preCreatedAccount!!.first
        val renamed = "Segundo ${unique()}"
        onboarding.field().setText(renamed)
        // The next create claims the kept account, identified by pre.id, under the new name
        // instead of registering another.
        onboarding.screen.tv("Criar conta").performClick()
        awaitUi { Prefs.getUserId(a) == pre.id && !onboarding.isShowing }
        assertEquals(renamed, Prefs.getUserName(a))
        assertNull(a.preCreatedAccount)
    }

    @Test
    fun loginWithUserAndPasswordLogsInAndAWrongPasswordShowsTheServersMessage() {
        val user = "u${unique()}"
        val acc = account("Senha", user, "segredo1").first
        val a = launch()
        ShadowAlertDialog.getLatestAlertDialog().screen.tv("Já tenho conta").performClick()
        val login = dialogAfter(null)
        // The username is accepted with a leading @.
        login.field(0).setText("@$user")
        login.field(1).setText("errada")
        login.screen.tv("Entrar").performClick()
        // A wrong password shows the server's message as a toast, and the dialog stays for another
        // try.
        awaitToast("Usuário ou senha incorretos.")
        login.field(1).setText("segredo1")
        login.screen.tv("Entrar").performClick()
        awaitUi { Prefs.getUserId(a) == acc.id && !login.isShowing && a.screen.has(acc.name) }
        assertEquals("✅ Conectado como ${acc.name}!", toast())
    }

    @Test
    fun aLinkOpenedBeforeLoginIsProcessedAfterItAndAViewLinkWhileLoggedInOpensItsGroup() {
        val owner = account("Dono")
        val group = actingAs(owner) { NetworkClient.createGroupHttp(StandIn.url, "Clube ${unique()}", "", userId = owner.first.id) }
        val link = NetworkClient.getGroupInviteLinkHttp(StandIn.url, group.id, owner.second).getJSONObject("link").getString("url")
        val user = "v${unique()}"
        val me = account("Convidado", user, "segredo1").first
        // The invite arrives as the launch intent before any session exists.
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        ShadowAlertDialog.getLatestAlertDialog().screen.tv("Já tenho conta").performClick()
        val login = dialogAfter(null)
        login.field(0).setText(user)
        login.field(1).setText("segredo1")
        login.screen.tv("Entrar").performClick()
        awaitUi { Prefs.getUserId(a) == me.id }
        // The invite's consent, then the group chat.
        val consent = dialogAfter(login)
        assertTrue(consent.screen.texts().any { it.text.contains(group.name) })
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(group.id, a.nextChat().getStringExtra("group_id"))

        // Logged in now: a second link arrives by onNewIntent.
        val other = actingAs(owner) { NetworkClient.createGroupHttp(StandIn.url, "Sala ${unique()}", "", userId = owner.first.id) }
        val link2 = NetworkClient.getGroupInviteLinkHttp(StandIn.url, other.id, owner.second).getJSONObject("link").getString("url")
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        // The running activity takes the second link through newIntent and asks consent again.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link2)))
        dialogAfter(shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(other.id, a.nextChat().getStringExtra("group_id"))
    }

    @Test
    fun contactListPutsTheNewestMessageFirstThenOnlineOnTiesShowsNicknamesAndOpensTheChat() {
        val me = account("Eu")
        // Destructured in the order older, newer, offline, online. Their roles come from what is
        // done to each account below.
        val (older, newer, offline, online) = listOf("Ana", "Beto", "Caio", "Duda").map { account(it) }
        signIn(me)
        actingAs(older) { NetworkClient.sendMessageHttp(StandIn.url, older.first.id, me.first.id, "primeira") }
        // The five-millisecond gap gives the two messages distinct timestamps, so newest first is
        // well defined.
        Thread.sleep(5)
        actingAs(newer) { NetworkClient.sendMessageHttp(StandIn.url, newer.first.id, me.first.id, "segunda") }
        NetworkClient.addContactHttp(StandIn.url, offline.first.renlelorCode)
        NetworkClient.addContactHttp(StandIn.url, online.first.renlelorCode)
        // Duda's open socket makes Duda online on the server; the wait below confirms it.
        val ws = RenlelorWebSocketClient(StandIn.url, online.second, {}, {}, {}, {}).apply { connect() }
        try {
            awaitUi { NetworkClient.fetchContactsHttp(StandIn.url, me.second).any { it.id == online.first.id && it.online } }
            // Ana gets a local nickname, so the list must show Aninha instead.
            Prefs.setContactCustomName(ctx, me.first.id, older.first.id, "Aninha")
            val a = launch()
            // Expected order: the newest message first, then the older one, then the contacts with
            // no messages, online before offline.
            val order = listOf("Beto", "Aninha", "Duda", "Caio")
            // Titles are matched by prefix because names carry the unique suffix.
            val titles = { a.screen.texts().map { it.text.toString() }.filter { t -> order.any { t.startsWith(it) } } }
            awaitUi { titles().size == 4 }
            assertEquals(order, titles().map { t -> order.first { t.startsWith(it) } })
            assertTrue(a.screen.has("segunda"))
            a.screen.tv(newer.first.name).tap()
            val chat = a.nextChat()
            assertEquals(newer.first.id, chat.getStringExtra("contact_id"))
            assertEquals(newer.first.name, chat.getStringExtra("contact_name"))
        } finally {
            // closeQuietly runs even when an assertion fails, so the socket does not outlive the
            // test.
            ws.closeQuietly()
        }
    }

    @Test
    fun groupListIsOrderedByActivityAndATapOpensTheGroupChat() {
        val me = account("Eu")
        signIn(me)
        val old = NetworkClient.createGroupHttp(StandIn.url, "Antigo ${unique()}", "", userId = me.first.id)
        Thread.sleep(5)
        // Recent is created after Old, but Old gets a message afterwards, so Old's activity is
        // newer.
        val recent = NetworkClient.createGroupHttp(StandIn.url, "Recente ${unique()}", "", userId = me.first.id)
        Thread.sleep(5)
        NetworkClient.sendMessageHttp(StandIn.url, me.first.id, old.id, "movimento")
        val a = launch()
        a.tab("Grupos")
        awaitUi { a.screen.has(recent.name) && a.screen.has(old.name) }
        val names = a.screen.texts().map { it.text.toString() }.filter { it == old.name || it == recent.name }
        // The group with the latest activity comes first, not the latest created.
        assertEquals(listOf(old.name, recent.name), names)
        a.screen.tv(old.name).tap()
        val chat = a.nextChat()
        assertTrue(chat.getBooleanExtra("is_group", false))
        assertEquals(old.id, chat.getStringExtra("group_id"))
    }

    @Test
    fun addContactByCodeReloadsTheListAndAContactYouBlockedSaysSo() {
        val me = account("Eu")
        val peer = account("Par")
        val blocked = account("Bloqueado")
        signIn(me)
        // me blocks this account before adding it by code.
        NetworkClient.updateContactLicenseHttp(StandIn.url, blocked.first.id, "revoked", me.second)
        val a = launch()
        a.screen.tv("➕ Adicionar contato").performClick()
        var dialog = dialogAfter(null)
        dialog.field().setText(peer.first.renlelorCode)
        dialog.screen.tv("Adicionar").performClick()
        // Adding closes the dialog and reloads the list with the new contact.
        awaitUi { !dialog.isShowing && a.screen.has(peer.first.name) }
        assertEquals("✅ ${peer.first.name} adicionado aos contatos!", toast())

        a.screen.tv("➕ Adicionar contato").performClick()
        dialog = dialogAfter(dialog)
        dialog.field().setText(blocked.first.renlelorCode)
        dialog.screen.tv("Adicionar").performClick()
        // Adding a contact me blocked shows FraseDoAdicionar.VOCE_BLOQUEOU and keeps the dialog
        // open.
        awaitToast(FraseDoAdicionar.VOCE_BLOQUEOU)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun theUnblockChipUnblocksTheContactAndReloadsTheList() {
        val me = account("Eu")
        val peer = account("Chato")
        signIn(me)
        // The message makes the blocked peer appear in the list, where its unblock chip shows.
        actingAs(peer) { NetworkClient.sendMessageHttp(StandIn.url, peer.first.id, me.first.id, "oi") }
        NetworkClient.updateContactLicenseHttp(StandIn.url, peer.first.id, "revoked", me.second)
        val a = launch()
        awaitUi { a.screen.has("🔓 Desbloquear") }
        a.screen.tv("🔓 Desbloquear").performClick()
        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { toast() == "🔓 ${peer.first.name} foi desbloqueado!" && !a.screen.has("🔓 Desbloquear") && a.screen.has(peer.first.name) }
        // Unblocking on the server makes the contact trusted again.
        assertEquals("trusted", NetworkClient.fetchContactsHttp(StandIn.url, me.second).first { it.id == peer.first.id }.trustMode)
    }

    @Test
    fun theAvatarOpensTheContactDialogAndANicknameThereReloadsTheList() {
        val me = account("Eu")
        val peer = account("Zeca")
        signIn(me)
        NetworkClient.addContactHttp(StandIn.url, peer.first.renlelorCode)
        val a = launch()
        awaitUi { a.screen.has(peer.first.name) }
        // The row is two levels above the name text, and its first child is the avatar that opens
        // the contact dialog.
        val row = a.screen.tv(peer.first.name).parent.parent as ViewGroup
        row.getChildAt(0).performClick()
        val contact = dialogAfter(null)
        contact.screen.tv("📇 Renomear na minha agenda").performClick()
        val nick = dialogAfter(contact)
        nick.field().setText("Zé da Esquina")
        nick.screen.tv("💾 Salvar nome").performClick()
        awaitUi { a.screen.has("Zé da Esquina") }
        // The nickname replaces the real name in the list.
        assertFalse(a.screen.has(peer.first.name))
    }

    @Test
    fun theGearOpensTheSettingsAndSavingReloadsTheHeaderAndSyncsPermissions() {
        val me = account("Eu")
        signIn(me)
        val a = launch()
        // A new account starts with an empty permissions map on the server.
        assertTrue(NetworkClient.fetchMyProfileStrict(StandIn.url, me.second).permissionsGranted.isEmpty())
        views(a.screen).first { it.contentDescription == "Configurações" }.performClick()
        val menu = dialogAfter(null)
        menu.screen.tv("👤 Perfil").tap()
        val profile = dialogAfter(menu)
        val renamed = "Renomeado ${unique()}"
        profile.field().setText(renamed)
        profile.screen.tv("💾 Salvar").performClick()
        awaitUi { a.screen.has(renamed) }
        // Saving the profile also sends the permission map, which then includes camera.
        awaitUi { NetworkClient.fetchMyProfileStrict(StandIn.url, me.second).permissionsGranted.containsKey("camera") }
    }

    @Test
    fun theAccountSwitcherCreatesAndSwitchesAccountsAndRebindsTheScreen() {
        val first = account("Primeira")
        signIn(first)
        val a = launch()
        awaitUi { a.screen.has(first.first.name) }
        views(a.screen).first { it.contentDescription == "Trocar de conta" }.performClick()
        var switcher = dialogAfter(null)
        val created = "Criada ${unique()}"
        switcher.field().setText(created)
        switcher.screen.tv("✨ Criar conta com este nome").performClick()
        // The header now shows the created account, not the first.
        awaitUi { a.screen.has(created) && !a.screen.has(first.first.name) }
        // Marks the current, newly created account as a business with its own id.
        Prefs.setUserIdFixo(a, "loja${unique()}", true)
        views(a.screen).first { it.contentDescription == "Trocar de conta" }.performClick()
        switcher = dialogAfter(switcher)
        switcher.screen.tv(first.first.name).tap()
        awaitUi { Prefs.getUserId(a) == first.first.id && a.screen.has(first.first.name) }
        // The new account's business id is not carried over to the first one.
        assertFalse(Prefs.getUserIdFixo(a).startsWith("loja") || Prefs.isUserPublicBusiness(a))
    }

    @Test
    fun withOnlyABottomViewTheRootStillClearsTheStatusBar() {
        // A bare root with only a bottom view, to check the top inset still reaches the root.
        val root = FrameLayout(ctx)
        val bottom = View(ctx).also { root.addView(it) }
        Prefs.applyEdgeToEdgeInsets(root, bottomView = bottom)
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 200, 0, 0)).build())
        // The 200-pixel status-bar inset becomes the root's top padding.
        assertEquals(200, root.paddingTop)
    }

    @Test
    fun createGroupInTwoStepsWithSearchManualHandleAndChipsNamesWhoWasNotAdded() {
        val me = account("Eu")
        val friend = account("Amigo")
        val other = account("Outro")
        signIn(me)
        NetworkClient.addContactHttp(StandIn.url, friend.first.renlelorCode)
        NetworkClient.addContactHttp(StandIn.url, other.first.renlelorCode)
        val a = launch()
        awaitUi { a.screen.has(friend.first.name) }
        a.tab("Grupos")
        a.screen.tv("👥 Novo grupo").performClick()
        val dialog = dialogAfter(null)
        val search = dialog.field(0)
        // The search text filters the contact list, so Outro is hidden.
        search.setText("amigo")
        assertFalse(dialog.screen.has(other.first.name))
        dialog.screen.texts().first { it.text.startsWith(friend.first.name) }.tap()
        // A handle no account has, offered as a manual entry that the server will not add.
        search.setText("@ninguem${unique()}")
        val handle = search.text.toString()
        dialog.screen.tv("➕ Adicionar \"$handle\" ao grupo").tap()
        search.setText("@sobra${unique()}")
        dialog.screen.tv("➕ Adicionar \"${search.text}\" ao grupo").tap()
        // Friend plus two handles make three.
        assertTrue(dialog.screen.has("3 selecionado(s)"))
        // Clicking the chip removes that selection, so it is neither sent nor reported.
        dialog.screen.texts().first { it.text.startsWith("@sobra") }.performClick() // its chip
        assertTrue(dialog.screen.has("2 selecionado(s)"))
        dialog.screen.tv("Avançar →").performClick()
        val name = "Turma ${unique()}"
        // After advancing, field 1 is the group-name field.
        dialog.field(1).setText(name)
        // The photo: picked in the gallery, uploaded, then offered for removal.
        dialog.screen.tv("📷").performClick()
        var picker = dialogAfter(dialog)
        assertFalse(picker.screen.has("🗑️ Remover foto"))
        picker.screen.tv("🖼️ Escolher da galeria").performClick()
        // 64 arbitrary bytes are enough for an upload.
        val photo = File(ctx.cacheDir, "foto.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Answers the gallery request as the system would, with the file's uri as the result data.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The Trocar label and the create button reappearing mark the upload as finished.
        awaitUi { dialog.screen.has("Trocar") && dialog.screen.has("✅ CRIAR GRUPO") }
        dialog.screen.tv("📷").performClick()
        picker = dialogAfter(picker)
        assertTrue(picker.screen.has("🗑️ Remover foto"))
        picker.dismiss()
        dialog.screen.tv("✅ CRIAR GRUPO").performClick()
        awaitUi { !dialog.isShowing && a.screen.has(name) }
        // The toast names only the unknown handle, since the removed chip was never sent.
        assertEquals("✅ Grupo $name criado!\nNão adicionados: $handle", toast())
        val group = NetworkClient.fetchGroupsHttp(StandIn.url, me.first.id, me.second).single { it.name == name }
        // The group holds only me and the friend.
        assertEquals(setOf(me.first.id, friend.first.id), group.members.map { it.id }.toSet())
        assertTrue(group.avatarMediaId.isNotEmpty())
    }

    @Test
    fun anUncertainCreationIsOfferedAgainOnReopenAndItsRetryMakesNoSecondGroup() {
        val me = account("Eu")
        signIn(me)
        // The app died after the server made the group but before the answer came back.
        val req = GroupCreationRequest("Incerto ${unique()}", "", "", "all", false, emptyList())
        // The creation is saved as pending and then sent straight to the server, leaving the group
        // made while the slot stays filled.
        PendingGroupCreation(ctx, StandIn.url, me.first.id).save(req)
        req.send(StandIn.url, me.first.id)
        val a = launch()
        a.tab("Grupos")
        a.screen.tv("👥 Novo grupo").performClick()
        var dialog = dialogAfter(null)
        assertTrue(dialog.screen.has("Tentar confirmar criação novamente"))
        // Reopening offers the retry, and the name field shows the saved name, locked.
        assertFalse(dialog.field(1).isEnabled)
        assertEquals(req.name, dialog.field(1).text.toString())
        // Discard empties the slot; reopening is a fresh form.
        dialog.screen.tv("Descartar tentativa").performClick()
        assertTrue(dialog.screen.has("✅ CRIAR GRUPO"))
        assertNull(PendingGroupCreation(ctx, StandIn.url, me.first.id).load())
        // The slot is saved again to test the retry path.
        PendingGroupCreation(ctx, StandIn.url, me.first.id).save(req)
        dialog.dismiss()
        a.screen.tv("👥 Novo grupo").performClick()
        dialog = dialogAfter(dialog)
        dialog.screen.tv("Tentar confirmar criação novamente").performClick()
        awaitUi { !dialog.isShowing && a.screen.has(req.name) }
        assertNull(PendingGroupCreation(ctx, StandIn.url, me.first.id).load())
        // The retry found the existing group, so there is still exactly one group with this name.
        assertEquals(1, NetworkClient.fetchGroupsHttp(StandIn.url, me.first.id, me.second).count { it.name == req.name })
    }

    /**
     * A text share with one file uri in the cache, like a send from another app.
     */
    private fun shareIntent(): Intent {
        val file = File(ctx.cacheDir, "foto.txt").apply { writeText("conteúdo") }
        return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "olha isso")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
    }

    @Test
    fun aShareFromAnotherAppOpensThePickedChatWithThePayloadAndASwitchInBetweenDropsIt() {
        val me = account("Eu")
        val peer = account("Destino")
        signIn(me)
        NetworkClient.addContactHttp(StandIn.url, peer.first.renlelorCode)
        val a = launch(shareIntent())
        var picker = dialogAfter(null)
        picker.screen.tv(peer.first.name).tap()
        val chat = a.nextChat()
        assertEquals(peer.first.id, chat.getStringExtra("contact_id"))
        assertEquals("olha isso", chat.getStringExtra("shared_text"))
        // The chat gets a copy of the file with the same contents, passed by path.
        val copy = File(chat.getStringArrayListExtra("shared_file_paths")!!.single())
        assertEquals("conteúdo", copy.readText())
        assertEquals(listOf("text/plain"), chat.getStringArrayListExtra("shared_file_mimes"))

        // A second share opens the picker again.
        controller.newIntent(shareIntent())
        picker = dialogAfter(picker)
        // Switching accounts before picking must drop the share.
        signIn(account("Outra"))
        picker.screen.tv(peer.first.name).tap()
        assertNull(shadowOf(a).nextStartedActivity)
        // The copy directory holds only the first share's copy, so the dropped share left no file
        // behind.
        assertEquals(listOf(copy), copy.parentFile!!.listFiles()!!.toList())
    }

    @Test
    fun a401ShowsTheLoginDialogAndKeepsTheOtherSavedAccounts() {
        val kept = account("Guardada")
        val me = account("Eu")
        signIn(kept)
        signIn(me)
        val a = launch()
        awaitUi { a.screen.has(me.first.name) }
        // Revokes me's session on the server, so the next refresh gets a 401.
        assertTrue(NetworkClient.logoutDeviceSessionHttp(StandIn.url, me.second)) // revoked elsewhere
        a.refreshDataFromServer()
        val login = dialogAfter(null)
        assertTrue(login.screen.has("👥 Contas salvas"))
        assertTrue(a.screen.has("Você não está conectado."))
        // The saved accounts keep the other account and no longer list the revoked one.
        assertEquals(listOf(kept.first.id), Prefs.getSavedAccounts(a, false).map { it.userId })
    }

    @Test
    fun liveEventsFromTheServiceUpdateTheList() {
        val me = account("Eu")
        val peer = account("Ao vivo")
        signIn(me)
        NetworkClient.addContactHttp(StandIn.url, peer.first.renlelorCode)
        val a = launch()
        awaitUi { a.screen.has(peer.first.name) }
        // The system starts the service MainActivity asked for.
        val service = Robolectric.buildService(RenlelorConnectionService::class.java).create().startCommand(0, 1)
        val ws = RenlelorWebSocketClient(StandIn.url, peer.second, {}, {}, {}, {})
        try {
            // The service's socket connects and the header shows the online state.
            awaitUi { EventBus.isWsConnected && a.screen.has("🟢 Online") }
            actingAs(peer) { NetworkClient.sendMessageHttp(StandIn.url, peer.first.id, me.first.id, "chegou agora") }
            // A live message updates the list's last text and its unread count of 1.
            awaitUi { a.screen.has("chegou agora") && a.screen.has("1") }
            ws.connect()
            // The peer's own socket turns on the online marker after its name.
            awaitUi { a.screen.has("${peer.first.name}  🟢") }
        } finally {
            ws.closeQuietly()
            service.destroy()
        }
    }

    @Test
    fun theCallSelfTestAndTheAlarmEntryOpenTheHomeOnTheirTab() {
        signIn(account("Eu"))
        // Tab 3 opens the permissions and tests page, and tab 0 brings back the home list.
        val a = launch(Intent(ctx, MainActivity::class.java).putExtra("switch_tab", 3))
        assertTrue(a.screen.has("\uD83D\uDEE1\uFE0F Permissões e testes"))
        assertFalse(a.screen.has("➕ Adicionar contato"))
        controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra("switch_tab", 0))
        assertTrue(a.screen.has("➕ Adicionar contato"))
    }

    @Test
    fun messageSearchShowsMatchesFromTwoChatsWithTheirDatesAndATapOpensThatChat() {
        val me = account("Eu")
        val (ana, beto) = listOf("Ana", "Beto").map { account(it) }
        signIn(me)
        val sent = listOf(ana to "bolo de fubá", beto to "receita de bolo").map { (who, text) ->
            actingAs(who) { NetworkClient.sendMessageHttp(StandIn.url, who.first.id, me.first.id, text) }
        }
        val a = launch()
        val service = Robolectric.buildService(RenlelorConnectionService::class.java).create().startCommand(0, 1)
        try {
            // Waits until the service has stored both messages locally, since the search reads
            // that store.
            awaitUi { sent.all { LocalMessageStore.hasMessage(ctx, me.first.id, it.id) } && a.screen.has(beto.first.name) }
            a.screen.tv("🔍 Buscar mensagens").performClick()
            val search = dialogAfter(null)
            // Nothing is listed before a query is typed.
            assertFalse(search.screen.has("bolo de fubá"))
            search.field().setText("bolo")
            // The query bolo matches both chats, each shown with its date as
            // formatChatListDateTime formats it.
            for (m in sent) assertTrue(search.screen.has(m.content) && search.screen.has(Prefs.formatChatListDateTime(m.createdAt)))
            search.screen.tv(beto.first.name).tap()
            assertEquals(beto.first.id, a.nextChat().getStringExtra("contact_id"))
            assertFalse(search.isShowing)
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(shadows = [KeptApkSession::class])
    fun aNewerAnnouncedVersionIsOfferedAndAtualizarInstallsItsApkAndAnOlderOneOffersNothing() {
        val me = account("Eu")
        signIn(me)
        val a = launch()
        val service = Robolectric.buildService(RenlelorConnectionService::class.java).create().startCommand(0, 1)
        // Waits for the service's socket to be online, so the update announcements reach the app.
        awaitUi { NetworkClient.fetchMyProfileStrict(StandIn.url, me.second).online } // the stand-in has the service's socket
        val apk = File(ctx.cacheDir, "mapochat.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val mediaId = NetworkClient.uploadMediaHttp(StandIn.url, apk, "application/vnd.android.package-archive", apk.name, me.second).getString("id")
        // Announces the current version and then one newer; only the newer may be offered.
        for (code in listOf(BuildConfig.VERSION_CODE, BuildConfig.VERSION_CODE + 1)) {
            val body = JSONObject().put("version_code", code).put("version_name", "v$code").put("media_id", mediaId).toString()
            NetworkClient.http.newCall(Request.Builder().url(StandIn.url + "/api/app/update").header("Authorization", "Bearer ${me.second}")
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        }
        val offer = dialogAfter(null)
        assertTrue(offer.screen.has("MapoChat v${BuildConfig.VERSION_CODE + 1}"))
        assertFalse(ShadowDialog.getShownDialogs().any { (it as AlertDialog).screen.has("MapoChat v${BuildConfig.VERSION_CODE}") })
        offer.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Atualizar", text) }.performClick()
        // status is set once the app commits its installer session.
        awaitUi { KeptApkSession.status != null }
        // Every byte the app wrote to the session equals the uploaded apk.
        assertArrayEquals(apk.readBytes(), KeptApkSession.written.toByteArray())
        service.destroy() // the install replaces the running app
        // Clears earlier service starts, so the next one seen is the restart after the update.
        shadowOf(a.application).clearStartedServices()
        // Sends a success status through the kept receiver, as the installer would.
        KeptApkSession.status!!.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        awaitToast("✅ MapoChat atualizado com sucesso!")
        // After success the app starts RenlelorConnectionService again.
        assertEquals(RenlelorConnectionService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
    }

    /**
     * Robolectric's installer session, keeping the bytes written and the status receiver: its own commit
     * reports success at once and without EXTRA_STATUS, so the test sends the installer's status itself.
     */
    @Implements(PackageInstaller.Session::class)
    class KeptApkSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * FilterOutputStream routes its array writes through write(Int), so every byte the app
         * writes lands in written.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
            object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                override fun write(b: Int) = written.write(b)
            }

        /**
         * Keeps the receiver instead of reporting, leaving the test to send the result.
         */
        @Implementation
        override fun commit(statusReceiver: IntentSender) { status = statusReceiver }

        companion object {
            /**
             * Companion-level, so the test reads what any session instance wrote.
             */
            val written = ByteArrayOutputStream()
            @Volatile var status: IntentSender? = null
        }
    }

    @Test
    fun afterAnExpiredSessionTheNewLoginSaysConectandoUntilItsSocketConnects() {
        val me = account("Eu", password = "segredo1")
        signIn(me)
        val a = launch()
        var service = Robolectric.buildService(RenlelorConnectionService::class.java).create().startCommand(0, 1)
        try {
            awaitUi { a.screen.has("🟢 Online") }
            // Another device disconnects this one; the system ends the service that stopped itself.
            val other = NetworkClient.loginWithPasswordHttp(StandIn.url, me.first.name, "segredo1", "Outro").second
            // That device disconnects the device that is not its own, which ends this app's
            // session.
            NetworkClient.disconnectDeviceHttp(StandIn.url, NetworkClient.fetchConnectedDevicesHttp(StandIn.url, other).first { !it.isCurrent }.id, other)
            val login = dialogAfter(null)
            // Destroys the service, matching what the system does once the service stops itself.
            service.destroy()
            login.field(0).setText(me.first.name)
            login.field(1).setText("segredo1")
            login.screen.tv("Entrar").performClick()
            awaitUi { Prefs.getUserId(a) == me.first.id && a.screen.has(me.first.name) }
            // After the new login, the header shows Conectando until a socket connects.
            assertTrue(a.screen.has("Conectando..."))
            // A new service brings the socket up, and the header then shows online.
            service = Robolectric.buildService(RenlelorConnectionService::class.java).create().startCommand(0, 1)
            awaitUi { a.screen.has("🟢 Online") }
        } finally {
            service.destroy()
        }
    }

    /** Taps the "Permitir" under [row] and answers as the system does when the user grants it. */
    private fun MainActivity.grant(screen: View, row: String) {
        // The Permitir button is the view right after the row's warning text in the same parent.
        val t = screen.tv("⚠️ $row")
        (t.parent as ViewGroup).run { getChildAt(indexOfChild(t) + 1).performClick() }
        val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
        shadowOf(application).grantPermissions(*asked)
        // Answers the permission request activity with a result array of zeros, and 0 is
        // PERMISSION_GRANTED, so every asked permission counts as granted.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size)))
        // The row switches from the warning sign to the check mark.
        assertTrue(screen.has("✅ $row"))
    }

    @Test
    fun grantingFromThePainelOrTheSettingsSectionTurnsTheRowAndSyncsTheMap() {
        val me = account("Eu")
        signIn(me)
        val a = launch(Intent(ctx, MainActivity::class.java).putExtra("switch_tab", 3))
        // Reads the permission map from the server each time it is called.
        fun server() = NetworkClient.fetchMyProfileStrict(StandIn.url, me.second).permissionsGranted
        // The first grant is made on the painel tab opened by switch_tab 3.
        a.grant(a.screen, "🎙️ Microfone (chamadas)")
        awaitUi { server()["microphone"] == true }
        views(a.screen).first { it.contentDescription == "Configurações" }.performClick()
        val menu = dialogAfter(null)
        menu.screen.tv("🧩 Permissões").tap()
        // The second grant is made in the settings' permission section.
        a.grant(dialogAfter(menu).screen, "📷 Câmera")
        awaitUi { server()["camera"] == true }
    }
}

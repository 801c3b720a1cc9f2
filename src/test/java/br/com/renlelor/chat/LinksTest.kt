/*
 * Drives link handling end to end under Robolectric. Each job test registers accounts on the
 * server at StandIn.url through NetworkClient, then builds MainActivity (or ChatActivity in job 6)
 * with a VIEW intent or a later newIntent. It clicks through the AlertDialogs the app shows and
 * checks the started ChatActivity intent, the latest toast, Prefs' pending link and the server's
 * contacts or groups. The rule tests at the end call BusinessLinkManager's parsers directly with
 * tables of accepted and refused inputs. All helpers share the lateinit controller, which close()
 * tears down after each test, and StandIn.pointAppAt(ctx) runs before every test.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.installreferrer.InstallReferrerStandIn
import java.net.URLEncoder

/** Business links, group invites, contact cards and the Play referrer (MiniApps-Links-Google.md §5 jobs 1-10, 22). */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * A getter rather than a stored value, so each access returns the Application Robolectric made
     * for the running test.
     */
    private val ctx: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned by home() or directly in job 6. It stays unset in the parser-table tests, which is
     * why close() checks isInitialized.
     */
    private lateinit var controller: ActivityController<*>

    @Before
    fun standIn() = StandIn.pointAppAt(ctx)

    @After
    fun close() {
        // Takes the activity through pause, stop and destroy in lifecycle order, so nothing from
        // one test keeps running into the next.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * Keeps names, usernames and slugs distinct across accounts on the shared server. For example,
     * a nanoTime of 1234567890123 gives 7890123.
     */
    private fun unique() = System.nanoTime().toString().takeLast(7)

    /**
     * Returns the Triple whose first is the profile and whose second is the auth token used
     * throughout. The unique suffix lets several tests call their accounts "Eu" without a name
     * clash.
     */
    private fun account(name: String, username: String = "", password: String = "", business: Boolean = false) =
        NetworkClient.registerUserWithToken(StandIn.url, "", "$name ${unique()}", "teste", emptyMap(), username, password, business, true)

    /** A public business whose @username is its link slug. */
    private fun business() = account("Loja", "loja${unique()}", business = true)

    /**
     * Makes acc the app's current account in Prefs and fails the test at once if activation is
     * refused.
     */
    private fun signIn(acc: Triple<UserProfile, String, String>) = assertTrue(Prefs.activateAccountSession(ctx, acc.first, acc.second))

    /**
     * Swaps NetworkClient's current token to acc's for calls that take no token parameter. The
     * finally block restores the app's own token from Prefs even when block throws, so later UI
     * actions still act as the signed-in user.
     */
    private fun <T> actingAs(acc: Triple<UserProfile, String, String>, block: () -> T): T {
        NetworkClient.setCurrentAuthToken(acc.second)
        try { return block() } finally { NetworkClient.setCurrentAuthToken(Prefs.getAuthToken(ctx)) }
    }

    /**
     * Fetches the group's invite with the owner's token and returns the url field of its link
     * object. Job 3 and job 10 show the token as this url's last path segment.
     */
    private fun inviteUrl(owner: Triple<UserProfile, String, String>, group: GroupProfile) =
        NetworkClient.getGroupInviteLinkHttp(StandIn.url, group.id, owner.second).getJSONObject("link").getString("url")

    /**
     * createGroupHttp runs inside actingAs because it uses the client's current token. members
     * become the group's initial members besides the owner.
     */
    private fun group(owner: Triple<UserProfile, String, String>, name: String, vararg members: String) =
        actingAs(owner) { NetworkClient.createGroupHttp(StandIn.url, "$name ${unique()}", "", members = members.toList(), userId = owner.first.id) }

    /** A link tapped in another app: the system resolves it to the app's activity through the manifest. */
    private fun view(link: String): Intent {
        // BROWSABLE plus setPackage limits resolution to this app's own manifest filters, as when
        // another app hands the link over.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(ctx.packageName)
        val found = ctx.packageManager.resolveActivity(intent, 0)?.activityInfo
        // The link is the assertion message, so a failure names the link that did not resolve to
        // MainActivity.
        assertEquals(link, MainActivity::class.java.name, found?.name)
        // Making the intent explicit lets buildActivity and newIntent deliver it without another
        // lookup. The non-null assertion holds because the previous line already checked the name.
        return intent.setClassName(ctx, found!!.name)
    }

    /**
     * setup() drives the activity to resumed, and the controller is kept for open() and close().
     */
    private fun home(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()

    /**
     * Delivers the link through onNewIntent to the already running activity, the path a link takes
     * while the app is open.
     */
    private fun MainActivity.open(link: String) = (controller as ActivityController<MainActivity>).newIntent(view(link))

    /**
     * Depth-first flattening of the view tree with each parent before its children, so "first"
     * below means first in layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches the whole text exactly. When nothing matches, first throws and the test fails there.
     */
    private fun View.tv(text: String) = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }
    private val android.app.Activity.screen get() = window.decorView
    private val AlertDialog.screen get() = window!!.decorView
    /**
     * The nth EditText in tree order. Several dialogs here put a search field at 0 and the name
     * field at 1.
     */
    private fun AlertDialog.field(n: Int = 0) = views(screen).filterIsInstance<EditText>()[n]
    private val AlertDialog.title get() = shadowOf(this).title.toString()
    private val AlertDialog.message get() = shadowOf(this).message.toString()

    /**
     * Waits for a showing dialog that is a different object from previous; the identity check is
     * what makes it different. Passing null accepts any showing dialog, and the waiting covers
     * dialogs opened after background calls.
     */
    private fun dialogAfter(previous: AlertDialog?): AlertDialog {
        awaitUi { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun awaitToast(text: String) = awaitUi { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Waits because the chat is started after server calls. nextStartedActivity then removes the
     * intent from the queue, so each call sees a fresh start.
     */
    private fun android.app.Activity.nextChat(): Intent {
        awaitUi { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.also { assertEquals(ChatActivity::class.java.name, it.component!!.className) }
    }

    /**
     * Reads the server's view of me's contacts, not the app's cache, so the check proves the
     * redemption reached the server.
     */
    private fun trusted(me: Triple<UserProfile, String, String>, peer: UserProfile) =
        NetworkClient.fetchContactsHttp(StandIn.url, me.second).any { it.id == peer.id && it.trustMode == "trusted" }

    /**
     * Returns the last message between me and peer as a sender-to-content pair, compared against
     * the expected greeting.
     */
    private fun lastSaid(me: Triple<UserProfile, String, String>, peer: UserProfile) =
        NetworkClient.fetchMessagesHttp(StandIn.url, peer.id, authToken = me.second).last().let { it.senderId to it.content }

    private fun setReferrer(referrer: String) {
        // commit() writes synchronously, so the referrer is already stored when install(ctx) runs.
        ctx.getSharedPreferences(InstallReferrerStandIn.PREFS, 0).edit().putString("referrer", referrer).commit()
        InstallReferrerStandIn.install(ctx)
    }

    /**
     * For example, "zbx:b:loja" becomes zbx%3Ab%3Aloja, and a referrer parameter then carries the
     * colons intact.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ------------------------------------------------------------------ jobs

    @Test
    fun job1_aBusinessLinkOpenedBeforeLoginIsKeptThenRedeemedAfterItAndOpensTheChat() {
        val shop = business().first
        val user = "c${unique()}"
        val me = account("Cliente", user, "segredo1")
        val link = "https://chat.example/b/${shop.username}"
        // The link arrives before any account exists, so the app must keep it rather than act on
        // it.
        val a = home(view(link))
        // The link is stored as pending as soon as the activity is set up.
        assertEquals(link, Prefs.getPendingBusinessLink(ctx)!!.link)
        // On a first run with no session, the latest dialog is the onboarding.
        val onboarding = ShadowAlertDialog.getLatestAlertDialog()
        onboarding.screen.tv("Já tenho conta").performClick()
        val login = dialogAfter(onboarding)
        login.field(0).setText(user)
        login.field(1).setText("segredo1")
        login.screen.tv("Entrar").performClick()
        assertEquals(shop.id, a.nextChat().getStringExtra("contact_id"))
        assertEquals("✅ Conectado com ${shop.name} (Confiável ✓)!", ShadowToast.getTextOfLatestToast())
        // Successful redemption clears the pending link, so it is not replayed at the next launch.
        assertNull(Prefs.getPendingBusinessLink(ctx))
        assertTrue(trusted(me, shop))
        // Redeeming a business link also sends the greeting from me, checked here on the server.
        assertEquals(me.first.id to "Oi! 👋", lastSaid(me, shop))
    }

    @Test
    fun job2_aGroupInviteLinkAsksFirstAgoraNaoOrBackDropsItAndJoiningOpensTheGroup() {
        val owner = account("Dono")
        val me = account("Eu")
        val g = group(owner, "Clube")
        // The invite token is the url's last path segment, reused below in three link forms.
        val token = inviteUrl(owner, g).substringAfterLast('/')
        signIn(me)
        val a = home()
        a.open("https://chat.example/link/l/$token")
        val ask = dialogAfter(null)
        assertEquals(g.name, ask.title)
        assertEquals("1 participantes · Convite de ${owner.first.name}\n\nDeseja entrar neste grupo?", ask.message)
        // The negative button drops the invite; the wait confirms the pending link is cleared.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        awaitUi { Prefs.getPendingBusinessLink(ctx) == null }
        // The same token in the custom-scheme form gets the same consent dialog. Cancelling it,
        // like going back, must also drop the link.
        a.open("ziboxchat://g/$token")
        val again = dialogAfter(ask)
        again.cancel()
        awaitUi { Prefs.getPendingBusinessLink(ctx) == null }
        // Neither refusal joined the group on the server.
        assertNull(NetworkClient.fetchGroupsHttp(StandIn.url, me.first.id, me.second).firstOrNull { it.id == g.id })
        // The third form, a path starting with g, is joined through the positive button.
        a.open("https://chat.example/g/$token")
        dialogAfter(again).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(g.id, a.nextChat().getStringExtra("group_id"))
        assertEquals("✅ Grupo ${g.name} aberto!", ShadowToast.getTextOfLatestToast())
        assertTrue(NetworkClient.fetchGroupsHttp(StandIn.url, me.first.id, me.second).any { it.id == g.id })
    }

    @Test
    fun job3_joinByInviteTakesALinkInAnyTextAndSaysWhyOtherInputCantJoin() {
        val owner = account("Dono")
        val g = group(owner, "Turma")
        val revoked = inviteUrl(owner, g)
        // Resetting revokes the first url and returns a fresh one, giving both a revoked and a
        // valid invite for one group.
        val good = NetworkClient.resetGroupInviteLinkHttp(StandIn.url, g.id, owner.second).getJSONObject("link").getString("url")
        signIn(account("Eu"))
        val a = home()
        a.screen.tv("Grupos").performClick()
        a.screen.tv("🔗 Entrar por convite").performClick()
        val entry = dialogAfter(null)
        // Reuses the same entry dialog for every attempt, since a refused input leaves it open
        // with an error on the field.
        fun tryWith(text: String) {
            entry.field().setText(text)
            entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A business link fails the local format check, so its error appears at once with no
        // waiting.
        tryWith("https://chat.example/b/loja")
        assertEquals("Cole um link público válido ou o token do convite.", entry.field().error.toString())
        // A revoked invite is well formed, so only the server can refuse it; hence the wait.
        tryWith(revoked)
        awaitUi { entry.field().error?.toString() == "Este convite foi cancelado." }
        // Twenty-two letters form a valid-looking token that the server does not know.
        tryWith("A".repeat(22))
        awaitUi { entry.field().error?.toString() == "Link não encontrado." }
        // A valid link inside surrounding text with trailing punctuation is still picked out. The
        // join then asks for consent in a new dialog.
        tryWith("Entra aí: $good!")
        dialogAfter(entry).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(g.id, a.nextChat().getStringExtra("group_id"))
        assertFalse(entry.isShowing)
    }

    @Test
    fun job4_aMiniAppLinkOpensItsOwnersChatToLaunchIt() {
        val owner = account("Dev")
        // Creates a mini app with a raw OkHttp POST using the owner's bearer token. The app_id is
        // read from the response's app object.
        val body = JSONObject().put("name", "Cardápio").put("description", "").put("scopes", org.json.JSONArray())
            .put("html", "<html><body>menu</body></html>").toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(StandIn.url + "/api/miniapps/apps").header("Authorization", "Bearer ${owner.second}").post(body).build()
        val appId = NetworkClient.http.newCall(req).execute().use { JSONObject(it.body!!.string()).getJSONObject("app").getString("app_id") }
        val me = account("Eu")
        signIn(me)
        val a = home()
        // The startapp query parameter becomes the chat's launch_miniapp_start_param extra.
        a.open("https://chat.example/app/$appId?startapp=panel_full")
        val chat = a.nextChat()
        // One list comparison checks all four extras in order: owner, app id, title and start
        // parameter.
        assertEquals(listOf(owner.first.id, appId, "Cardápio", "panel_full"),
            listOf("contact_id", "launch_miniapp_id", "launch_miniapp_title", "launch_miniapp_start_param").map { chat.getStringExtra(it) })
        assertTrue(trusted(me, owner.first))
    }

    @Test
    fun job5_onTheFirstRunThePlayReferrersLinkIsRedeemedForTheNewAccount() {
        val shop = business().first
        // The referrer mixes an unrelated utm_source with the encoded zbx_link, and only the
        // latter yields the link.
        setReferrer("utm_source=google-play&zbx_link=" + enc("zbx:b:${shop.username}"))
        // No intent is given, so the only link source on this first run is the referrer.
        val a = home()
        val onboarding = ShadowAlertDialog.getLatestAlertDialog()
        onboarding.field().setText("Nova ${unique()}")
        onboarding.screen.tv("Criar conta").performClick()
        assertEquals(shop.id, a.nextChat().getStringExtra("contact_id"))
        assertEquals("✅ Conectado com ${shop.name} (Confiável ✓)!", ShadowToast.getTextOfLatestToast())
        // The app records that the referrer was checked, which keeps it from being asked again
        // (see job 22).
        assertTrue(Prefs.hasCheckedInstallReferrer(ctx))
    }

    @Test
    fun job6_aContactCardsAdicionarAsksToUnblockRefreshesStaleDataThenAddsAndSaysHi() {
        val me = account("Ana")
        val peer = account("Beto")
        val caio = account("Caio")
        // me revokes Caio's contact license, which makes Caio blocked from me's side.
        NetworkClient.updateContactLicenseHttp(StandIn.url, caio.first.id, "revoked", me.second)
        actingAs(peer) {
            // Sends a contact-type message whose mediaData JSON names Caio's id, name and code.
            // This is the card the chat shows with an Adicionar action.
            NetworkClient.sendMessageHttp(StandIn.url, peer.first.id, me.first.id, "👤 ${caio.first.name}", "contact", mediaData =
                JSONObject().put("user_id", caio.first.id).put("name", caio.first.name).put("renlelor_code", caio.first.renlelorCode).toString())
        }
        signIn(me)
        // Opens ChatActivity directly on Beto's conversation. It is assigned to controller so
        // close() still tears it down.
        controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(ctx, ChatActivity::class.java)
            .putExtra("contact_id", peer.first.id).putExtra("contact_name", peer.first.name)).setup()
        val chat = controller.get() as ChatActivity
        awaitUi { views(chat.screen).any { it is TextView && it.text == "Adicionar" } }
        chat.screen.tv("Adicionar").performClick()
        val blocked = dialogAfter(null)
        assertEquals("🚫 Contato Bloqueado", blocked.title)
        val renamed = "Caio Novo ${unique()}"
        // Renaming Caio between the two dialogs makes the card's data stale, so the app shows the
        // updated-data dialog before adding.
        NetworkClient.updateProfileHttp(StandIn.url, caio.first.id, renamed, null, null, null, null, null, null, null, null, null, caio.second, true)
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val changed = dialogAfter(blocked)
        assertEquals("🔄 Dados do Contato Atualizados", changed.title)
        changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(caio.first.id, chat.nextChat().getStringExtra("contact_id"))
        // The toast uses the renamed name, proving the add went through with refreshed data.
        assertEquals("✅ $renamed adicionado como Confiável (✓) e Oi enviado!", ShadowToast.getTextOfLatestToast())
        assertTrue(trusted(me, caio.first))
        assertEquals(me.first.id to "Oi! 👋", lastSaid(me, caio.first))
    }

    @Test
    fun job7_aLinkToABlockedBusinessAsksToUnblockAndAStalePreviewAsksAgain() {
        val shop = business()
        val me = account("Eu")
        // me blocks the business before opening its link, so redemption must first ask to unblock.
        NetworkClient.updateContactLicenseHttp(StandIn.url, shop.first.id, "revoked", me.second)
        signIn(me)
        val a = home()
        // The short zbx form of a business link, delivered to the running activity.
        a.open("zbx:b:${shop.first.username}")
        val blocked = dialogAfter(null)
        assertEquals(PerguntaDoBloqueio.texto(shop.first.name), blocked.message)
        val renamed = "Loja Nova ${unique()}"
        NetworkClient.updateProfileHttp(StandIn.url, shop.first.id, renamed, null, null, null, null, null, null, null, null, null, shop.second, true)
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val changed = dialogAfter(blocked)
        assertEquals("🔄 Dados do Convite Atualizados", changed.title)
        // Only the start of the message is checked, as the rest of the stale-preview text is not
        // fixed here.
        assertTrue(changed.message.startsWith("Os dados de $renamed (Empresa (Confiável ✓ mútuo))"))
        changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(shop.first.id, a.nextChat().getStringExtra("contact_id"))
        assertEquals("✅ Conectado com $renamed (Confiável ✓)!", ShadowToast.getTextOfLatestToast())
        assertTrue(trusted(me, shop.first))
    }

    @Test
    fun job8_aRevokedInviteToastsAnAdminRemovalExplainsAndARateLimitKeepsTheLink() {
        val owner = account("Dono")
        val me = account("Eu")
        // Fetches the first invite url and then resets it, so the url held is a revoked one.
        val revoked = group(owner, "Velho").let { g -> inviteUrl(owner, g).also { NetworkClient.resetGroupInviteLinkHttp(StandIn.url, g.id, owner.second) } }
        val left = group(owner, "Saí", me.first.id)
        // The owner removes me from a group me was a member of, so its still-valid invite must be
        // refused with an explanation.
        NetworkClient.removeGroupMemberHttp(StandIn.url, left.id, me.first.id, owner.first.id, owner.second)
        signIn(me)
        val a = home()
        // A revoked invite only toasts, with no dialog, and nothing stays pending.
        a.open(revoked)
        awaitToast("Este convite foi cancelado.")
        assertNull(Prefs.getPendingBusinessLink(ctx))
        a.open(inviteUrl(owner, left))
        val removed = dialogAfter(null)
        assertEquals("Não é possível entrar neste grupo", removed.title)
        removed.dismiss()
        // Calls the preview endpoint up to 50 times until one attempt fails with 429; any stops at
        // the first. This uses up the rate limit for the link opened next.
        assertTrue((1..50).any { NetworkClient.parseHttpError(runCatching { NetworkClient.previewBusinessLinkHttp(StandIn.url, "g:x", me.second, true) }
            .exceptionOrNull()?.message).first == 429 })
        val link = "https://chat.example/b/${business().first.username}"
        a.open(link)
        awaitToast("Muitas tentativas com links. Aguarde um minuto e tente de novo.")
        // A rate-limited redemption keeps the link pending so it can be retried later.
        assertEquals(link, Prefs.getPendingBusinessLink(ctx)!!.link)
    }

    @Test
    fun job9_aContactCodeLinkThatTheServerDoesNotRedeemAddsTheContactAndSaysHi() {
        val friend = account("Amiga").first
        val me = account("Eu")
        signIn(me)
        val a = home()
        // A contact-code link, which path c/ followed by the friend's code, is added and greeted
        // by the app itself.
        a.open("https://chat.example/c/${friend.renlelorCode}")
        assertEquals(friend.id, a.nextChat().getStringExtra("contact_id"))
        assertEquals("✅ Conectado com ${friend.name} (Confiável ✓)!", ShadowToast.getTextOfLatestToast())
        assertTrue(trusted(me, friend))
        assertEquals(me.first.id to "Oi! 👋", lastSaid(me, friend))
    }

    @Test
    fun job10_aNewGroupWithNoOneYetSharesOnlyItsPublicInviteLink() {
        signIn(account("Eu"))
        val a = home()
        a.screen.tv("Grupos").performClick()
        a.screen.tv("👥 Novo grupo").performClick()
        val create = dialogAfter(null)
        // Advances with no members selected, leaving only the owner.
        create.screen.tv("Avançar →").performClick()
        val name = "Roda ${unique()}"
        // After advancing, the name field is the second EditText.
        create.field(1).setText(name)
        create.screen.tv("✅ CRIAR GRUPO").performClick()
        val invite = dialogAfter(create)
        // Waits until the invite url text has loaded before sharing.
        awaitUi { views(invite.screen).any { it is TextView && it.text.startsWith("https://") } }
        invite.screen.tv("📤 Compartilhar Link").performClick()
        awaitUi { shadowOf(a).peekNextStartedActivity() != null }
        // The share goes through a chooser, whose EXTRA_INTENT wraps the actual send intent.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Requires a 22-character token from letters, digits, underscore and dash. The group name
        // is escaped, since it is matched literally.
        assertTrue(Regex("Entre no grupo ${Regex.escape(name)}:\nhttps://chat\\.example/link/l/[A-Za-z0-9_-]{22}")
            .matches(shared.getStringExtra(Intent.EXTRA_TEXT)!!))
    }

    @Test
    fun job22_thePlayReferrerIsAskedOncePerInstallAndEachCheckCompletesOnce() {
        // Encodes to zbx=b%3Aloja, which the app reads as the link zbx:b:loja.
        setReferrer("zbx=" + enc("b:loja"))
        var done = 0
        BusinessLinkManager.checkPlayInstallReferrerOnce(ctx) { done++ }
        awaitUi { done > 0 }
        shadowOf(Looper.getMainLooper()).idle() // the unbind's late onServiceDisconnected
        // Still 1 after idling, so the late disconnect callback did not complete the check a
        // second time.
        assertEquals(1, done)
        // The pending link is stored in its zbx form with via set to install_referrer.
        assertEquals(listOf("zbx:b:loja", "install_referrer"), Prefs.getPendingBusinessLink(ctx)!!.let { listOf(it.link, it.via) })
        // A repeated check completes at once, with no wait, because the referrer was already
        // checked.
        BusinessLinkManager.checkPlayInstallReferrerOnce(ctx) { done++ }
        assertEquals(2, done)
        // Only one service connection was ever made across both checks; the second one bound
        // nothing.
        assertEquals(1, shadowOf(ctx).boundServiceConnections.size + shadowOf(ctx).unboundServiceConnections.size)
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    private val tok = "Ab3_-".repeat(4) + "xy" // a 22-character invite token

    @Test
    fun linkFormsTheAppTakesFromOutsideAndThoseItRefuses() {
        // Null means the link is kept unchanged. Every group-invite form, including one with a
        // trailing slash, is reduced to g: plus the token.
        mapOf(
            "https://chat.example/b/loja" to null, "https://chat-api.example:10099/c/ZBX-AB12-CD34" to null,
            "mapochat://b/loja" to null, "ziboxchat://app/x1?v=abc&startapp=panel_split" to null,
            "zbx:b:loja" to null, "mpc:a:app/panel_full" to null, "ren:c:promo?x=1:A:S" to null,
            "https://chat.example/link/l/$tok/" to "g:$tok", "mapochat://g/$tok" to "g:$tok", "https://chat.example/g/$tok" to "g:$tok",
        ).forEach { (link, kept) -> assertEquals(link, kept ?: link, BusinessLinkManager.extractLinkFromIntent(view(link))) }
        // These go through a plain intent, not view(), because view() asserts that the manifest
        // resolves the link. Refused forms include dotted slugs, ports, user info, plain http,
        // duplicate or case-duplicate query keys, extra path segments, other hosts, unknown kinds
        // and empty slugs.
        listOf(
            "https://chat.example/b/lo.ja", "https://chat.example:8443/b/loja", "https://u@chat.example/b/loja", "http://chat.example/b/loja",
            "https://chat.example/b/loja?a=1&A=2", "https://chat.example/app/x?v=1&v=2", "https://chat.example/b/loja/mais",
            "https://outro.example/b/loja", "mapochat://x/loja", "mapochat://b/lo/ja", "zbx:b:", "zbx:g:$tok", "zbx:a:app/tem espaço",
            "zbx:a:app/${"f".repeat(64)}/x?y", "zbx:c:promo?a=1&a=2", "zbx:d:loja",
        ).forEach { assertNull(it, BusinessLinkManager.extractLinkFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))) }
        // A path the manifest does not list never reaches the app at all.
        assertNull(ctx.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/outra")).setPackage(ctx.packageName), 0))
    }

    @Test
    fun aPastedInviteBecomesItsTokenAndOnlyAPublicInviteUrlIsShareable() {
        // Accepts a bare token, prefixed tokens, whitespace padding, a url inside a sentence with
        // trailing punctuation and a trailing slash. All reduce to the same g: form.
        listOf(tok, "g:$tok", "zbx:g:$tok", " https://chat.example/link/l/$tok ", "Vem! https://chat.example/g/$tok).", "ziboxchat://g/$tok/")
            .forEach { assertEquals(it, "g:$tok", BusinessLinkManager.normalizeGroupInviteInput(it)) }
        // Refuses a 21-character token, loopback, private and single-label hosts, user info,
        // business paths, a port in the custom scheme and ftp.
        listOf(tok.drop(1), "https://127.0.0.1/link/l/$tok", "https://localhost/g/$tok", "https://192.168.0.2/g/$tok", "https://[::1]/g/$tok",
            "https://intranet/g/$tok", "https://u@chat.example/g/$tok", "https://chat.example/b/$tok", "ziboxchat://g:1/$tok", "ftp://chat.example/g/$tok")
            .forEach { assertNull(it, BusinessLinkManager.normalizeGroupInviteInput(it)) }
        // Only the https form with path link/l and nothing after the token counts as shareable.
        assertTrue(BusinessLinkManager.isShareableGroupInvite("https://chat.example/link/l/$tok", StandIn.url))
        listOf("https://chat.example/g/$tok", "http://chat.example/link/l/$tok", "https://chat.example/link/l/$tok?x=1",
            "https://chat.example/link/l/$tok#x", "https://10.0.0.7/link/l/$tok", "https://chat.example/link/l/${tok}x")
            .forEach { assertFalse(it, BusinessLinkManager.isShareableGroupInvite(it, StandIn.url)) }
        val own = StandIn.url + "/link/l/$tok"
        // A url on the app's own server at StandIn.url is refused unless allowTestServer is set,
        // as the next line shows.
        assertFalse(BusinessLinkManager.isShareableGroupInvite(own, StandIn.url))
        assertTrue(BusinessLinkManager.isShareableGroupInvite(own, StandIn.url, allowTestServer = true))
    }

    @Test
    fun thePlayReferrerYieldsExactlyOneLinkOrNone() {
        // Each referrer yields exactly one link or null. Double encoding unwraps once more, a bare
        // b:loja gains the zbx: prefix, and zbx_c with c and s composes zbx:c:promo:A1:S2. Two
        // link keys, even ones differing only in case, give null.
        mapOf(
            "zbx_link=zbx%3Ab%3Ax" to "zbx:b:x", "utm_source=google-play&zbx_c=promo&c=A1&s=S2" to "zbx:c:promo:A1:S2",
            "renlelor=https%3A%2F%2Fchat.example%2Fb%2Floja" to "https://chat.example/b/loja", "zbx=mpc%3Aa%3Aapp%2Fpanel_full" to "zbx:a:app/panel_full",
            "zbx_link%3Dzbx%253Ab%253Ax" to "zbx:b:x", "b:loja" to "zbx:b:loja",
            "utm_source=google-play&utm_medium=organic" to null, "zbx=b%3Ax&ZBX=b%3Ay" to null, "zbx=b%3Ax&renlelor=b%3Ay" to null,
            "zbx=" to null, "=b%3Ax" to null, "zbx_c=" to null, "zbx=b%3Alo.ja" to null, "zbx_link=https%3A%2F%2Foutro.example%2Fb%2Fx" to null,
        ).forEach { (referrer, link) -> assertEquals(referrer, link, BusinessLinkManager.parsePlayInstallReferrer(referrer)) }
    }

    @Test
    fun aReferrerLinkNeverReplacesALinkTheUserOpened() {
        setReferrer("zbx=" + enc("b:indicada"))
        // The link the user opened is captured before the referrer check runs.
        BusinessLinkManager.captureFromIntent(ctx, view("mapochat://b/aberta"))
        BusinessLinkManager.checkPlayInstallReferrerOnce(ctx)
        awaitUi { Prefs.hasCheckedInstallReferrer(ctx) }
        // The referrer's link did not overwrite the opened one.
        assertEquals("mapochat://b/aberta", Prefs.getPendingBusinessLink(ctx)!!.link)
    }

    @Test
    fun aMiniAppLinkNamesItsAppPinnedVersionAndStartParameter() {
        // A 64-character lowercase hex version, written as ab repeated 32 times.
        val sha = "ab".repeat(32)
        fun t(app: String, v: String, p: String) = BusinessLinkManager.DirectMiniAppTarget(app, v, p)
        // An uppercase version is lowercased, and a segment with a space is dropped as a start
        // parameter. The version query key and the v key both give the version, and start_param
        // decoding to x y gives an empty start parameter. Non-app links and a bare a: give null.
        mapOf(
            "a:cardapio/$sha/panel_full" to t("cardapio", sha, "panel_full"), "zbx:a:cardapio/${sha.uppercase()}" to t("cardapio", sha, ""),
            "a:cardapio/config_open" to t("cardapio", "", "config_open"), "a:cardapio/tem espaço" to t("cardapio", "", ""),
            "https://chat.example/app/cardapio?v=$sha&startapp=panel_split" to t("cardapio", sha, "panel_split"),
            "mapochat://app/cardapio?version=ABC&start_param=x%20y" to t("cardapio", "abc", ""),
            "https://chat.example/b/cardapio" to null, "a:" to null, "ziboxchat://b/cardapio" to null,
        ).forEach { (link, target) -> assertEquals(link, target, BusinessLinkManager.parseMiniAppDirectLink(link)) }
    }

    /**
     * The listed 4xx codes and a 409 with code full end the link.
     */
    @Test
    fun redeemErrorsAreTerminalOrLeaveTheLinkToRetry() {
        (listOf(400, 403, 404, 410, 422).map { "HTTP $it: {\"code\":\"x\"}" } + "HTTP 409: {\"code\":\"full\"}")
            .forEach { assertTrue(it, BusinessLinkManager.isTerminalRedeemError(it)) }
        // A 409 for a block or a stale preview, a 429, a 500 or a non-HTTP message are not
        // terminal, so the link stays pending for a retry, as job 8 shows for 429.
        listOf("HTTP 409: {\"code\":\"blocked_by_you\"}", "HTTP 409: {\"code\":\"preview_stale\"}", "HTTP 429: {}", "HTTP 500: {}", "timeout")
            .forEach { assertFalse(it, BusinessLinkManager.isTerminalRedeemError(it)) }
    }
}

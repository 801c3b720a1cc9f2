/*
 * Robolectric tests of the Google sign-in flows: onboarding in MainActivity, the login dialog, the
 * account switcher, GoogleConfirmation, and how GoogleAuthHelper formats backend errors.
 * googleAccount sets which email, if any, the account picker offers. The picker and every other
 * dialog are found through ShadowAlertDialog, and buttons and fields are found by walking each
 * dialog's view tree. Sign-in finishes asynchronously, so tests wait with awaitUi and, where they
 * check that nothing happened, sleep first so late callbacks have a chance to run.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Robolectric's SDK 35 publishes an inert framework credential service; without it
        // androidx.credentials turns to the manifest's provider, the Google sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The server is targeted after the credential service is turned off, before any activity
        // is built.
        StandIn.pointAppAt(ctx)
    }

    private fun googleAccount(email: String?) {
        // commit writes synchronously, so the picker sees the account at once; a null email means
        // no account.
        ctx.getSharedPreferences("google_signin_stand_in", Context.MODE_PRIVATE).edit().putString("account", email).commit()
    }

    /** The stand-in's account picker, once it is showing over [under]. */
    private fun picker(under: AlertDialog? = null): AlertDialog = dialogAfter(under)

    /**
     * Waits until the newest dialog is showing and is a different object from previous. Passing
     * null accepts any showing dialog.
     */
    private fun dialogAfter(previous: AlertDialog?): AlertDialog {
        awaitUi { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Lists a view and all its descendants depth-first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Matches any TextView whose text is exactly the given label, which includes Buttons; first
     * throws when nothing matches.
     */
    private fun AlertDialog.button(text: String) = views(window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun AlertDialog.field() = views(window!!.decorView).filterIsInstance<EditText>().first()

    /**
     * Kept so that close can take MainActivity through pause, stop and destroy.
     */
    private var main: ActivityController<MainActivity>? = null

    /** A finished test's activity leaves the EventBus, so later events don't reach it. */
    @After
    fun close() { main?.pause()?.stop()?.destroy() }

    private fun launchMain(): Pair<MainActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        // On first launch MainActivity opens the onboarding dialog, which is the first showing
        // dialog.
        return activity to dialogAfter(null)
    }

    /**
     * The last seven digits of nanoTime keep names and emails distinct between tests.
     */
    private fun unique() = System.nanoTime().toString().takeLast(7)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun continueWithGoogleOnFirstLaunchLogsInWithTheTypedNameAndIgnoresATapWhileBusy() {
        val id = unique()
        googleAccount("ana$id@example.com")
        val (activity, onboarding) = launchMain()
        onboarding.field().setText("Ana G $id")
        val google = onboarding.button("Continuar com Conta Google")
        google.performClick()
        // While busy, the button shows the connecting text and is disabled.
        assertEquals("Conectando ao Google...", google.text.toString())
        assertFalse(google.isEnabled)
        val picker = picker(onboarding)
        // intent_seq is the onboarding attempt counter; a tap that began a new attempt would
        // change it.
        val seq = activity.getSharedPreferences("renlelor_onboarding_state", 0).getLong("intent_seq", 0L)
        // callOnClick reaches the listener even though the button is disabled, so the unchanged
        // counter proves the listener itself refused.
        google.callOnClick() // a second tap while busy reaches the listener and is turned away
        assertEquals(seq, activity.getSharedPreferences("renlelor_onboarding_state", 0).getLong("intent_seq", 0L))
        shadowOf(picker).clickOnItem(0)
        awaitUi { Prefs.getUserId(activity) != null && !onboarding.isShowing }
        // The name typed into the field is kept as the user name.
        assertEquals("Ana G $id", Prefs.getUserName(activity))
        assertEquals("✅ Conectado com Google (Ana G $id)!", toast())
    }

    @Test
    fun loginDialogSignsInTheExistingGoogleAccount() {
        val id = unique()
        googleAccount("beto$id@example.com")
        val (activity, onboarding) = launchMain()
        // The account was made with this Google on another device.
        val tokens = mutableListOf<String>()
        // Obtains a token for this Google account without logging in, so the account can be
        // created as if from another device.
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, {})
        shadowOf(picker(onboarding)).clickOnItem(0)
        awaitUi { tokens.isNotEmpty() }
        val existing = NetworkClient.loginOrRegisterWithGoogleHttp(StandIn.url, tokens[0], "outro aparelho", true, false).first
        // The current dialog is captured so dialogAfter waits for the login dialog that the next
        // click opens.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        onboarding.button("Já tenho conta").performClick()
        val login = dialogAfter(before)
        login.button("Entrar com Conta Google").performClick()
        shadowOf(picker(login)).clickOnItem(0)
        // Signing in must land on the account made above, not create a new one.
        awaitUi { Prefs.getUserId(activity) == existing.id && !login.isShowing }
        assertEquals("✅ Conectado com Google (${existing.name})!", toast())
    }

    @Test
    fun noAccountFallsBackOnceAndCancelIsReported() {
        googleAccount(null)
        val (activity, onboarding) = launchMain()
        val google = onboarding.button("Continuar com Conta Google")
        google.performClick()
        awaitUi { google.isEnabled }
        // Only the GetSignInWithGoogleOption fallback words "no account" this way.
        assertEquals("Nenhuma conta Google conectada neste aparelho. Adicione uma conta Google nas Configurações do Android.", toast())
        // Exactly one toast: the fallback runs once and reports the missing account once.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Continuar com Conta Google", google.text.toString())

        // Once an account exists, a second attempt reaches the picker, where cancelling gives the
        // cancel toast.
        googleAccount("caio${unique()}@example.com")
        google.performClick()
        picker(onboarding).cancel()
        awaitUi { google.isEnabled }
        assertEquals("Login com Google cancelado.", toast())
        // After the cancel, neither the busy flag nor a session remains.
        assertFalse(GoogleAuthHelper.isBusy())
        assertNull(Prefs.getUserId(activity))
    }

    @Test
    fun switchAccountWithGoogleDropsAStaleAttemptThenSwitches() {
        val id = unique()
        googleAccount("duda$id@example.com")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var switched = 0
        ProfileAndContactsHelper.showAccountSwitcherDialog(activity) { switched++ }
        val switcher = dialogAfter(null)
        switcher.field().setText("Duda G $id")
        val google = switcher.button("Continuar com Conta Google")
        google.performClick()
        val stale = picker(switcher)
        // Starting another onboarding intent makes the pending picker result belong to an older
        // attempt.
        Prefs.beginOnboardingIntent(activity, true) // another sign-in began meanwhile
        shadowOf(stale).clickOnItem(0)
        awaitUi { google.isEnabled }
        // The sleep and an empty awaitUi give any late callback from the stale result time to run
        // before checking that no login happened.
        Thread.sleep(300)
        awaitUi { true }
        assertNull(Prefs.getUserId(activity))

        // A fresh attempt, now the current one, completes the switch and calls the callback once.
        google.performClick()
        shadowOf(picker(switcher)).clickOnItem(0)
        awaitUi { switched == 1 }
        assertEquals("Duda G $id", Prefs.getUserName(activity))
        assertEquals("✅ Conectado com Google (Duda G $id)!", toast())
    }

    /**
     * Decodes the JWT's middle segment as URL-safe Base64 and parses its claims as JSON.
     */
    private fun payload(jwt: String) = JSONObject(String(Base64.decode(jwt.split('.')[1], Base64.URL_SAFE)))

    @Test
    fun googleConfirmationDeliversOneTokenOrOneErrorAndNothingAfterCancel() {
        googleAccount("bia@example.com")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tokens = mutableListOf<String>()
        val errors = mutableListOf<String>()
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, { errors += it })
        shadowOf(picker()).clickOnItem(0)
        awaitUi { tokens.isNotEmpty() }
        val claims = payload(tokens.single())
        assertEquals("bia@example.com", claims.getString("email"))
        // The token must carry the signed-in email and a non-blank nonce.
        assertTrue(claims.getString("nonce").isNotBlank())

        // Back on the picker: one error.
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, { errors += it })
        picker().cancel()
        awaitUi { errors.isNotEmpty() }
        // Cancelling the picker yields exactly one error message.
        assertEquals(listOf("Confirmação Google cancelada."), errors)

        // Cancelled while the nonce loads: no picker, no callback.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // request returns a handle; cancelling it before the nonce arrives stops the picker and
        // every callback.
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, { errors += it }).cancel()
        Thread.sleep(1000)
        awaitUi { true }
        // The same dialog object as before means no picker appeared, and the counts show no
        // callback fired.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === before)
        assertEquals(1, tokens.size)
        assertEquals(1, errors.size)
    }

    @Test
    fun aConfirmationNoLongerCurrentDropsItsToken() {
        googleAccount("bia@example.com")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var current = true
        val outcomes = mutableListOf<String>()
        // The first lambda is read when the result arrives, so a change made after the picker
        // opened still counts.
        GoogleConfirmation.request(activity, StandIn.url, { current }, { outcomes += it }, { outcomes += it })
        val dialog = picker()
        current = false
        shadowOf(dialog).clickOnItem(0)
        Thread.sleep(300)
        awaitUi { true }
        // No token and no error reach the callbacks once the confirmation is no longer current.
        assertTrue(outcomes.isEmpty())
    }

    @Test
    fun backendErrorsShowTheServersTextElseOneByStatus() {
        val f = { m: String? -> GoogleAuthHelper.formatBackendError(m, false, false) }
        // The JSON detail of the error body is shown when present; otherwise the text depends on
        // the HTTP status or on a connection failure.
        assertEquals("Nenhuma conta está vinculada a este Google.", f("HTTP 404: {\"code\":\"not_found\",\"detail\":\"Nenhuma conta está vinculada a este Google.\"}"))
        assertEquals("Muitas tentativas. Aguarde antes de tentar novamente.", f("HTTP 429: {}"))
        assertEquals("Servidor indisponível. Tente novamente em instantes.", f("HTTP 502: "))
        assertEquals("Sem conexão com o servidor. Confira a internet e tente novamente.", f("Failed to connect to /127.0.0.1:1"))
    }
}

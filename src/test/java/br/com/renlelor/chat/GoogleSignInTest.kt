package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Robolectric's SDK 35 publishes an inert framework credential service; without it
        // androidx.credentials turns to the manifest's provider, the Google sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        StandIn.pointAppAt(ctx)
    }

    private fun googleAccount(email: String?) {
        ctx.getSharedPreferences("google_signin_stand_in", Context.MODE_PRIVATE).edit().putString("account", email).commit()
    }

    /** The stand-in's account picker, once it is showing. */
    private fun picker(): AlertDialog {
        awaitUi { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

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
        assertTrue(claims.getString("nonce").isNotBlank())

        // Back on the picker: one error.
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, { errors += it })
        picker().cancel()
        awaitUi { errors.isNotEmpty() }
        assertEquals(listOf("Confirmação Google cancelada."), errors)

        // Cancelled while the nonce loads: no picker, no callback.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        GoogleConfirmation.request(activity, StandIn.url, { true }, { tokens += it }, { errors += it }).cancel()
        Thread.sleep(1000)
        awaitUi { true }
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
        GoogleConfirmation.request(activity, StandIn.url, { current }, { outcomes += it }, { outcomes += it })
        val dialog = picker()
        current = false
        shadowOf(dialog).clickOnItem(0)
        Thread.sleep(300)
        awaitUi { true }
        assertTrue(outcomes.isEmpty())
    }
}

/*
 * Robolectric tests that run RenlelorConnectionService against the server at StandIn.url. Each
 * test logs a fresh account in through NetworkClient and Prefs, asks the service to start, and
 * then uses awaitUi to wait for the shared listener to record "conn:", "msg:" or "expired" events.
 * Other users are modelled by peer sockets. A peer sends chat:send frames and collects whatever
 * the server delivers to it, so tests can check LocalMessageStore, posted notifications and the
 * server's own records. Private fields (clients, socket) are read through reflection so a test can
 * cut or inspect the live connection. setUp must run before any login, and tearDown closes peers,
 * call state and the service so nothing carries into the next test.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.job.JobParameters
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The connection service as the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    /**
     * The getter on nm fetches NotificationManager from the application on each access instead of
     * caching one instance.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Set only by startRequested; it stays null when a test never starts the service, and tearDown
     * destroys it through the safe call.
     */
    private var controller: ServiceController<RenlelorConnectionService>? = null
    /**
     * Holds every socket opened by peer so tearDown can close each one quietly.
     */
    private val peers = mutableListOf<RenlelorWebSocketClient>()
    /**
     * A copy-on-write list, because listener callbacks can append while awaitUi reads it. Entries
     * are plain strings so tests compare them directly, for example listOf("conn:false").
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : RenlelorEventListener {
        override fun onConnectionChanged(connected: Boolean) { events += "conn:$connected" }
        override fun onNewMessage(message: ChatMessage) { events += "msg:${message.content}" }
        override fun onSessionExpired() { events += "expired" }
    }

    /**
     * The server must be targeted before any registration or service start, so setUp runs first in
     * every test.
     */
    @Before
    fun setUp() {
        StandIn.pointAppAt(app)
        // Granting both permissions up front lets notifications post and the call test accept a
        // call without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        EventBus.register(listener)
    }

    @After
    fun tearDown() {
        // The listener leaves the EventBus before sockets and the service shut down, so their
        // disconnect events don't land in a later test's list.
        EventBus.unregister(listener)
        peers.forEach { it.closeQuietly() }
        RenlelorConnectionService.forceEndAllCallStates(app)
        controller?.destroy()
    }

    /**
     * Six random UUID characters are appended so that repeated runs against the same server
     * register distinct names. Callers destructure the (user, token) result, and registering alone
     * never activates a session.
     */
    private fun register(name: String, password: String = "") = NetworkClient.registerUserWithToken(StandIn.url, "",
        "$name ${UUID.randomUUID().toString().take(6)}", "Teste", emptyMap(), "", password, false, true)

    /** As CreateNewAccountAction does: register, then activate the session. */
    private fun login(name: String, password: String = ""): UserProfile {
        // The session is activated only after registration returns, so Prefs holds a user the
        // server already knows.
        val (user, token) = register(name, password)
        Prefs.activateAccountSession(app, user, token)
        return user
    }

    /** startServiceIfNeeded asks the system; the system then creates and starts the service. */
    private fun startService(): RenlelorConnectionService {
        // startServiceIfNeeded only records a start request on the shadow application, and
        // startRequested turns that request into a running instance.
        RenlelorConnectionService.startServiceIfNeeded(app)
        return startRequested()
    }

    /**
     * Takes the next start intent the shadow application recorded and checks that it targets the
     * service. It then builds the service with that same intent, running onCreate and then
     * onStartCommand with flags 0 and startId 1. Tests call it directly when a broadcast, not
     * startService, asked for the start.
     */
    private fun startRequested(): RenlelorConnectionService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(RenlelorConnectionService::class.java.name, intent.component?.className)
        controller = Robolectric.buildService(RenlelorConnectionService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /** Another user's own socket, recording what the server sends it. */
    private fun peer(token: String, received: MutableList<JSONObject> = CopyOnWriteArrayList()): RenlelorWebSocketClient {
        // Only the second callback is used: it appends each JSON frame the server sends this user.
        // The wait for isOpen keeps the first send from racing the handshake.
        val client = RenlelorWebSocketClient(StandIn.url, token, {}, { received += it }, {}, {})
        peers += client
        client.connect()
        awaitUi { client.isOpen() }
        return client
    }

    /**
     * Fails the test at once if send returns false, rather than letting a later await time out.
     */
    private fun send(client: RenlelorWebSocketClient, to: String, text: String) =
        assertTrue(client.send(JSONObject().put("type", "chat:send").put("receiver_id", to).put("content", text).put("msg_type", "text")))

    /**
     * Matches on EXTRA_TITLE, which these tests expect to be the sender's name. It returns null
     * when nothing with that title is posted.
     */
    private fun notificationTitled(title: String): Notification? =
        shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /**
     * Reads the service's private clients array and returns element 0. A different element type
     * fails here with a cast error.
     */
    private fun clientOf(svc: RenlelorConnectionService): RenlelorWebSocketClient =
        (RenlelorConnectionService::class.java.getDeclaredField("clients").apply { isAccessible = true }.get(svc) as Array<*>)[0]
            as RenlelorWebSocketClient

    /** The stand-in's record of this session's push registration. */
    private fun pushProviderIs(token: String, provider: String): Boolean {
        // Asks /api/devices as this session's bearer and looks for the provider as a raw JSON
        // substring. use closes the response even when the check fails.
        val req = Request.Builder().url(StandIn.url + "/api/devices").header("Authorization", "Bearer $token").build()
        return NetworkClient.http.newCall(req).execute().use { it.body!!.string() }.contains("\"push_provider\":\"$provider\"")
    }

    @Test
    fun loggedInTheServiceConnectsAndReconnectsAfterADrop() {
        login("Ana")
        val svc = startService()
        awaitUi { "conn:true" in events }
        assertEquals("Pronto para mensagens e chamadas",
            shadowOf(svc).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        events.clear()
        // The network drops the socket.
        val socket = RenlelorWebSocketClient::class.java.getDeclaredField("socket").apply { isAccessible = true }
        // The timestamp is taken before the cancel so the measured gap covers the whole drop and
        // reconnect.
        val droppedAt = System.nanoTime()
        (socket.get(clientOf(svc)) as okhttp3.WebSocket).cancel()
        // events was cleared just before, so exactly one "conn:false" must appear. wsCaidoDesdeMs
        // turns positive while the socket is down.
        awaitUi { events == listOf("conn:false") && RenlelorConnectionService.wsCaidoDesdeMs.get() > 0 }
        awaitUi { "conn:true" in events }
        // Converting nanoseconds to milliseconds, the reconnect must come at least 1500 ms after
        // the drop.
        assertTrue((System.nanoTime() - droppedAt) / 1_000_000 >= 1500)
        // A successful reconnect resets the down-since marker to zero.
        assertEquals(0L, RenlelorConnectionService.wsCaidoDesdeMs.get())
    }

    @Test
    fun aLiveMessageIsStoredAndNotifiedUnlessItsChatIsOpenOrMuted() {
        val ana = login("Ana")
        startService()
        awaitUi { "conn:true" in events }
        val (beto, betoToken) = register("Beto")
        val socket = peer(betoToken)
        send(socket, ana.id, "Oi Ana")
        // Both the listener event and the notification are awaited, so the assertion below does
        // not depend on which one arrives first.
        awaitUi { "msg:Oi Ana" in events && notificationTitled(beto.name) != null }
        assertEquals("Oi Ana", notificationTitled(beto.name)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The conversation is keyed by the owner, then the contact: ana.id, beto.id.
        assertTrue(LocalMessageStore.getConversation(app, ana.id, beto.id).any { it.content == "Oi Ana" })
        // Clearing here means the later null check can only see notifications caused by the two
        // sends below.
        nm.cancelAll()
        // Open chat, then a muted one: stored and posted, never notified.
        Prefs.activeChatContactId = beto.id
        send(socket, ana.id, "Está aberto")
        awaitUi { "msg:Está aberto" in events }
        // The open chat is cleared before muting, so the third message tests muting on its own.
        Prefs.activeChatContactId = null
        Prefs.setChatMuted(app, ana.id, beto.id, true)
        send(socket, ana.id, "Silêncio")
        awaitUi { "msg:Silêncio" in events }
        assertNull(notificationTitled(beto.name))
        // Three stored messages ("Oi Ana" plus the two suppressed ones) show that suppressed
        // messages are still saved.
        assertEquals(3, LocalMessageStore.getConversation(app, ana.id, beto.id).size)
    }

    @Test
    fun theNotificationRepliesInlineAndMarksRead() {
        val ana = login("Ana")
        startService()
        awaitUi { "conn:true" in events }
        val (beto, betoToken) = register("Beto")
        val atBeto = CopyOnWriteArrayList<JSONObject>()
        val socket = peer(betoToken, atBeto)
        send(socket, ana.id, "Oi Ana")
        awaitUi { notificationTitled(beto.name) != null }
        // The inline-reply action is found by its visible title.
        val reply = notificationTitled(beto.name)!!.actions.first { it.title == "Responder" }
        val typed = Intent()
        // The bundle key must equal the key the notification's RemoteInput uses, or the service
        // would read no reply text.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence("key_text_reply", "Oi, Beto!") })
        reply.actionIntent.send(app, 0, typed)
        // Beto must receive both the reply as chat:message and a chat:status "read", showing that
        // replying also marks the chat read.
        awaitUi {
            atBeto.any { it.optString("type") == "chat:message" && it.getJSONObject("message").optString("content") == "Oi, Beto!" } &&
                atBeto.any { it.optString("type") == "chat:status" && it.optString("status") == "read" }
        }
        assertNull(notificationTitled(beto.name))
        send(socket, ana.id, "Viu?")
        // The server's copy of "Viu?" arriving at Beto carries the id that the later read status
        // must list.
        val echo = { atBeto.firstOrNull { it.optJSONObject("message")?.optString("content") == "Viu?" } }
        awaitUi { notificationTitled(beto.name) != null && echo() != null }
        val seen = echo()!!.getJSONObject("message").getString("id")
        // The mark-as-read action is sent with no fill-in intent.
        notificationTitled(beto.name)!!.actions.first { it.title == "Marcar como lida" }.actionIntent.send()
        awaitUi { atBeto.any { it.optString("status") == "read" && it.getJSONArray("message_ids").toString().contains(seen) } }
        assertNull(notificationTitled(beto.name))
    }

    @Test
    fun aPushEndpointIsRegisteredForEveryAccountAndAWakeStartsTheServiceAndSyncs() {
        // Beto's session is activated first and Ana's second, so two accounts are saved and Ana is
        // the active one.
        val (beto, betoToken) = register("Beto")
        Prefs.activateAccountSession(app, beto, betoToken)
        val ana = login("Ana")
        // Broadcasts carry this connector token; the receiver matches incoming broadcasts against
        // it.
        val connector = Prefs.getOrCreateUnifiedPushConnectorToken(app)
        app.sendBroadcast(Intent(RenlelorPushReceiver.ACTION_UP_NEW_ENDPOINT).putExtra("token", connector)
            .putExtra("endpoint", "https://push.example/up/ana"))
        // Idling the main looper delivers the broadcast to RenlelorPushReceiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("unifiedpush" to "https://push.example/up/ana", Prefs.getPushToken(app))
        val accounts = Prefs.getSavedAccounts(app, false).map { it.authToken }
        assertEquals(2, accounts.size)
        // The endpoint must be registered with the server for both saved sessions, not just the
        // active one.
        awaitUi { accounts.all { pushProviderIs(it, "unifiedpush") } }
        // Beto writes while Ana has no socket; the distributor wakes the app.
        send(peer(betoToken), ana.id, "Acorda")
        app.sendBroadcast(Intent(RenlelorPushReceiver.ACTION_UP_MESSAGE).putExtra("token", connector)
            .putExtra("message", JSONObject().put("t", "message").put("to_user_id", ana.id).toString()))
        shadowOf(Looper.getMainLooper()).idle()
        // Picks up the start request the receiver queued for the wake message and runs the
        // service, which then syncs the waiting message.
        startRequested()
        awaitUi { notificationTitled(beto.name) != null }
        assertTrue(LocalMessageStore.getConversation(app, ana.id, beto.id).any { it.content == "Acorda" })
    }

    @Test
    fun theSyncJobRefreshesBadgeAndWidget() {
        val ana = login("Ana")
        // Beto is registered but never activated, so Ana stays the session the sync job reads.
        val (_, betoToken) = register("Beto")
        val echoes = CopyOnWriteArrayList<JSONObject>()
        val socket = peer(betoToken, echoes)
        send(socket, ana.id, "Um")
        send(socket, ana.id, "Dois")
        // Waiting for both echoes ensures the server holds both messages before the job runs.
        awaitUi { echoes.count { it.optString("type") == "chat:message" } == 2 }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(RenlelorHomeIconWidgetProvider::class.java, R.layout.renlelor_home_icon_widget)
        val job = Robolectric.buildService(RenlelorSyncJobService::class.java).create().get()
        // The job id is 9101. onStartJob returning true means the work goes on asynchronously, so
        // the test then waits for jobFinished.
        assertTrue(job.onStartJob(JobParameters(null, null, 9101, null, null, null, 0, false, false, false, null, null, null)))
        awaitUi { shadowOf(job).isJobFinished }
        // Two unread messages flow into the Prefs total and into the widget badge's content
        // description.
        assertEquals(2, Prefs.getUnreadTotal(app))
        assertEquals("MapoChat: 2 não lidas",
            widgets.getViewFor(widget).findViewById<ImageView>(R.id.iv_home_icon_badge)!!.contentDescription)
        // Besides syncing, the job also asks for the connection service to start.
        assertEquals(RenlelorConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aRevokedSessionLogsOutAndClosesSocketAndNotifications() {
        val ana = login("Ana", "segredo1")
        val svc = startService()
        awaitUi { "conn:true" in events }
        val (beto, betoToken) = register("Beto")
        send(peer(betoToken), ana.id, "Oi")
        awaitUi { notificationTitled(beto.name) != null }
        // Ana, on another device, disconnects this one.
        val other = NetworkClient.loginWithPasswordHttp(StandIn.url, ana.name, "segredo1", "Outro").second
        // From the other session, this device is the one entry not marked current.
        val here = NetworkClient.fetchConnectedDevicesHttp(StandIn.url, other).first { !it.isCurrent }
        NetworkClient.disconnectDeviceHttp(StandIn.url, here.id, other)
        // After expiry, the session is cleared and needs an explicit login, the socket is closed,
        // all notifications are gone and the service has stopped itself.
        awaitUi { "expired" in events }
        assertNull(Prefs.getUserId(app))
        assertTrue(Prefs.requiresExplicitLogin(app))
        assertFalse(clientOf(svc).isOpen())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun aSuccessfulUpdateRestartsTheService() {
        login("Ana")
        // A STATUS_SUCCESS install result should show the toast and queue a start of the
        // connection service.
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("✅ MapoChat atualizado com sucesso!", ShadowToast.getTextOfLatestToast())
        assertEquals(RenlelorConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    // ---- rules the jobs rest on

    @Test
    fun aStaleGenerationClosesItsSocketAndARefusedHandshakeExpiresTheSession() {
        // After the service connects, this test builds handlers by hand to check how they treat
        // generations.
        val ana = login("Ana")
        val svc = startService()
        awaitUi { "conn:true" in events }
        val session = SessionHealth.capture(app)!!
        val old = peer(session.token)
        // The handler is given a generation one below the service's current one, so the service
        // treats it as stale.
        val stale = GenerationMessageHandler(svc.wsGeneration.get() - 1, svc, session, arrayOf(old))
        stale(JSONObject().put("type", "chat:message").put("message", JSONObject().put("id", "m1").put("sender_id", "x")
            .put("receiver_id", ana.id).put("content", "velha")))
        // A stale handler closes the sockets it was given and stores nothing.
        assertFalse(old.isOpen())
        assertTrue(LocalMessageStore.getConversation(app, ana.id, "x").isEmpty())
        // A token the server no longer knows: the upgrade answers 401 and the session expires.
        Prefs.activateAccountSession(app, ana, "token-revogado")
        RenlelorConnectionService.startServiceIfNeeded(app)
        awaitUi { "expired" in events }
        assertNull(Prefs.getUserId(app))
    }

    @Test
    fun audioFramesOfOtherCallsAndShortFramesAreDropped() {
        val ana = login("Ana")
        val svc = startService()
        awaitUi { "conn:true" in events }
        val (beto, betoToken) = register("Beto")
        // Beto calls Ana over HTTP; the call_id returned is the UUID that audio frames must carry.
        val cid = NetworkClient.initiateCallHttp(StandIn.url, beto.id, ana.id, betoToken).getString("call_id")
        awaitUi { notificationTitled(beto.name)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Chamada de voz recebida..." }
        assertTrue(CallSession.accept(app, cid))
        awaitUi { RenlelorConnectionService.getCurrentActiveCall()?.optString("status") == "connected" }
        // Advancing the clock one second makes a newly accepted frame's timestamp differ from the
        // value saved as heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val heard = AudioCallEngine.lastRemoteFrameElapsedMs()
        val binary = GenerationBinaryHandler(svc.wsGeneration.get(), svc, SessionHealth.capture(app)!!)
        // Builds a frame whose byte 0 is 1 and whose bytes 1–16 hold the call UUID, most
        // significant bits first, followed by zeros.
        fun frame(id: String) = ByteArray(19 + 640).also {
            val u = UUID.fromString(id)
            it[0] = 1
            for (i in 0..7) { it[1 + i] = (u.mostSignificantBits shr (56 - 8 * i)).toByte(); it[9 + i] = (u.leastSignificantBits shr (56 - 8 * i)).toByte() }
        }
        // A frame for some other call changes nothing.
        binary(frame(UUID.randomUUID().toString()))
        // A frame cut to 18 bytes is too short, so it is dropped too.
        binary(frame(cid).copyOf(18))
        assertEquals(heard, AudioCallEngine.lastRemoteFrameElapsedMs())
        binary(frame(cid))
        // Only a full frame for the current call updates the timestamp, to the current
        // elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime(), AudioCallEngine.lastRemoteFrameElapsedMs())
    }

    @Test
    fun theWizardSelfTestsPostTheTestNotificationAndRingTheTestCall() {
        login("Ana")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val panel = LinearLayout(activity)
        var changes = 0
        // The callback counts panel changes; each finished self-test should fire it once.
        PermissionWizard.buildPermissionsAndTutorialPanel(activity, panel) { changes++ }
        // Flattens the view tree depth-first, so buttons and texts are found wherever they sit in
        // the panel.
        fun all(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // A click only schedules an alarm. fire finds the alarm with this action, sends its
        // PendingIntent and drains the main looper.
        fun fire(action: String) {
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .first { shadowOf(it.operation).savedIntent.action == action }
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        all(panel).filterIsInstance<Button>().first { it.text.contains("Testar notificação") }.performClick()
        fire(KeepAliveReceiver.ACTION_SELF_TEST_NOTIF)
        assertTrue(notificationTitled("\uD83E\uDDEA Teste de notificação") != null)
        all(panel).filterIsInstance<Button>().first { it.text.contains("Testar chamada") }.performClick()
        fire(KeepAliveReceiver.ACTION_SELF_TEST_CALL)
        val call = RenlelorConnectionService.getCurrentActiveCall()!!
        // The ringing call is flagged as the self-test, not a real call.
        assertTrue(RenlelorConnectionService.isCurrentSelfTest(call.getString("call_id")))
        notificationTitled("Teste MapoChat")!!.actions.first { it.title == "Recusar" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(RenlelorConnectionService.getCurrentActiveCall())
        // Two changes: one for the notification test and one for the call test.
        assertEquals(2, changes)
        panel.removeAllViews()
        // A rebuilt panel reads the stored self-test result and shows the call outcome.
        PermissionWizard.buildPermissionsAndTutorialPanel(activity, panel) {}
        assertTrue(all(panel).filterIsInstance<TextView>().any { it.text.contains("✅ A chamada de teste foi atendida") })
    }

    @Test
    fun anFcmTokenIsRegisteredForEveryAccountAndADataMessageWakesTheAddressedOne() {
        val (beto, betoToken) = register("Beto")
        Prefs.activateAccountSession(app, beto, betoToken)
        login("Ana")
        // The Firebase service is created directly, without any real Firebase backend.
        val fcm = Robolectric.buildService(RenlelorFirebaseMessagingService::class.java).create().get()
        fcm.onNewToken("token-fcm")
        // The new token is stored with the provider "fcm" and then registered for every saved
        // account.
        assertEquals("fcm" to "token-fcm", Prefs.getPushToken(app))
        val accounts = Prefs.getSavedAccounts(app, false).map { it.authToken }
        assertEquals(2, accounts.size)
        awaitUi { accounts.all { pushProviderIs(it, "fcm") } }
        // The message is addressed to Beto, who is not the active session, and the wake must still
        // name him.
        fcm.onMessageReceived(RemoteMessage.Builder("teste").addData("t", "message").addData("to_user_id", beto.id).build())
        shadowOf(Looper.getMainLooper()).idle()
        // The start intent carries the addressed user id, so the service knows which account to
        // sync.
        assertEquals(beto.id, shadowOf(app).nextStartedService.getStringExtra("to_user_id"))
    }
}

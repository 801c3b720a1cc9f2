/*
 * Runs voice calls end to end under Robolectric against a local chat server reached over HTTPS.
 * Each test first calls start(), which registers two fresh accounts, makes Ana the app's session,
 * drives the connection service through create and onStartCommand, and connects a Phone socket for
 * Beto that records his JSON events and binary audio frames. Calls are then placed over HTTP or
 * through the UI. Call screens come from started intents or notification PendingIntents and are
 * tapped by their visible text. Assertions read notifications, the service's current call status,
 * Telecom and audio shadows and the Phone's records. The last group of tests calls the pure rule
 * objects directly.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.TelecomManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Voice calls between this device (the app, as Ana) and Beto's phone, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Pairs the profile returned by registration with its token; register builds it from the
     * pair's first and second.
     */
    private class Account(val user: UserProfile, val token: String)

    /** Another account's phone: its own socket, keeping the events and the audio frames that reach it. */
    private class Phone(url: String, token: String) {
        /**
         * Thread-safe lists, because the socket's callbacks append from their own thread while the
         * test thread reads them in awaitUi conditions and assertions.
         */
        val events = CopyOnWriteArrayList<JSONObject>()
        val frames = CopyOnWriteArrayList<ByteArray>()
        /**
         * Only the second callback (JSON events) and the third (binary frames) record anything;
         * the other two do nothing. The socket is created unconnected, and start() calls connect.
         */
        val ws = RenlelorWebSocketClient(url, token, {}, { events += it }, { frames += it }, {})
        /**
         * An empty status or cid matches anything. So got("call:ended") accepts any status of any
         * call, while got("call:ended", "rejected", second) needs all three to match.
         */
        fun got(type: String, status: String = "", cid: String = "") = events.any {
            it.optString("type") == type && (status == "" || it.optString("status") == status) && (cid == "" || it.optString("call_id") == cid)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use looks the manager up again on the application.
     */
    private val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * idleFor advances Robolectric's clock on the main looper, so delayed posts such as a screen's
     * scheduled close fire without real waiting.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Empty until start() stores the server base; register, the Phone and every HTTP helper read
     * it, so they only work after start().
     */
    private var url = ""
    private lateinit var ana: Account
    private lateinit var beto: Account
    private lateinit var phone: Phone
    /**
     * Null until start() builds it; tearDown destroys it only when it was set.
     */
    private var service: ServiceController<RenlelorConnectionService>? = null
    /**
     * Every activity opened through open() is kept here so tearDown can wind it down, and tests
     * can find a screen again by identity.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * Only ownServer() sets this, for tests that need to lose the link.
     */
    private var own: Process? = null

    @Before
    fun setUp() {
        // Both are granted before each test body; the microphone test denies RECORD_AUDIO again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // The microphone stand-in hears a steady tone-like pattern.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills exactly the requested slice with 0x11 and reports it all read, so every
            // recorded sample byte is 0x11. The audio tests compare frame payloads against that
            // byte.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(0x11, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
    }

    @After
    fun tearDown() {
        // runCatching around each screen keeps one that the test already finished or destroyed
        // from stopping the rest of the cleanup.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // phone is lateinit and stays unset in tests that never call start(), such as the rule
        // tests.
        if (::phone.isInitialized) phone.ws.closeQuietly()
        // Call state is cleared before the session and service go, so a test's call cannot carry
        // over into the next test, which has new accounts.
        RenlelorConnectionService.forceEndAllCallStates(app)
        CallSession.reset()
        service?.destroy()
        // The microphone source is set statically on the shadow class, so it is removed here.
        ShadowAudioRecord.clearSource()
        // The spawned server is killed last, if there is one.
        own?.destroy()
    }

    /**
     * A six-character slice of a random UUID makes each name unique, so every test registers
     * accounts of its own on the shared server.
     */
    private fun register(name: String, password: String = "") = NetworkClient.registerUserWithToken(url, "",
        "$name ${UUID.randomUUID().toString().take(6)}", "Teste", emptyMap(), "", password, false, true).let { Account(it.first, it.second) }

    /** A stand-in of this test's own (same certificate), so that its link can really be lost. */
    private fun ownServer(): String {
        // Certificate, key and truststore are copied over, overwriting any earlier copies, before
        // the process starts, so the new server presents them.
        val dir = File("target/chat-server-own").apply { mkdirs() }
        StandIn.url.let { for (f in listOf("cert.pem", "key.pem", "truststore.p12")) File("target/chat-server", f).copyTo(File(dir, f), true) }
        // stderr is merged into stdout so one reader sees all output. The process is stored in own
        // at once, so tearDown kills it even if reading the URL fails.
        val p = ProcessBuilder("node", "stubs/chat-server/server.js", "--dir", dir.path).redirectErrorStream(true).start().also { own = it }
        return Regex("https://127\\.0\\.0\\.1:\\d+").find(p.inputStream.bufferedReader().readLine())!!.value
    }

    /**
     * waitFor after destroy makes sure the process is gone before the test goes on, so the app
     * really loses its socket.
     */
    private fun loseTheLink() { own!!.destroy(); own!!.waitFor() }

    /** Ana on this device, the service connected as the app starts it; Beto's phone online. */
    private fun start(server: String = StandIn.url, password: String = "", before: () -> Unit = {}) {
        // Stored first, since register and the Phone both read it.
        url = server
        // commit writes server_url synchronously, so the service started below already reads the
        // chosen server.
        app.getSharedPreferences("ziboxchat_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
        // before runs after the URL is saved but before Ana is registered and activated. An
        // account it activates is therefore already known on the device, and Ana's session becomes
        // the current one.
        before()
        ana = register("Ana", password)
        beto = register("Beto")
        Prefs.activateAccountSession(app, ana.user, ana.token)
        // Under Robolectric the start request is only recorded; the next line takes the recorded
        // intent and runs create and onStartCommand by hand.
        RenlelorConnectionService.startServiceIfNeeded(app)
        service = Robolectric.buildService(RenlelorConnectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        phone = Phone(url, beto.token).also { it.ws.connect() }
        // Calls placed right after start() need both the app's call session and Beto's open
        // socket.
        awaitUi { CallSession.sessao() != null && phone.ws.isOpen() }
    }

    private fun betoCalls(): String {
        // Beto places the call over HTTP; the returned call_id is what later events, ends and
        // rejections are matched against.
        val cid = NetworkClient.initiateCallHttp(url, beto.user.id, ana.user.id, beto.token).getString("call_id")
        // Returns only once the incoming notification is posted, so callers may use it at once.
        awaitUi { incoming() != null }
        return cid
    }

    /**
     * Keeps every notification with that title, so a count can catch duplicates.
     */
    private fun titled(t: String) = shadowOf(nm).allNotifications.filter { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == t }
    /**
     * The incoming call's notification is found by its text alone; null when none is posted.
     */
    private fun incoming() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Chamada de voz recebida..." }

    /** With the screen off the system opens the notification's full-screen intent. */
    private fun fullScreen(): CallActivity { incoming()!!.fullScreenIntent.send(); return open(shadowOf(app).nextStartedActivity) }

    /**
     * setup() takes the activity through create, start and resume; its controller is recorded for
     * teardown before the activity is returned.
     */
    private fun <A : Activity> open(i: Intent, cls: Class<A>) = Robolectric.buildActivity(cls, i).setup().also { screens += it }.get()
    private fun open(i: Intent): CallActivity = open(i, CallActivity::class.java)

    /**
     * Depth-first list of this view and all its descendants, each parent before its children.
     */
    private fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
    private fun Activity.views() = window.decorView.all()
    /**
     * Needs an exact text match on a TextView that isShown, visible up its parent chain. Buttons
     * count, since Button extends TextView.
     */
    private fun Activity.shows(t: String) = views().any { it is TextView && it.isShown && it.text.toString() == t }
    /**
     * Clicks the first TextView with that exact text, shown or not; first throws
     * NoSuchElementException when nothing matches.
     */
    private fun Activity.tap(t: String) = views().first { it is TextView && it.text.toString() == t }.performClick()
    /**
     * Status of the service's current call, or null when there is none. The tests read null as the
     * line being gone.
     */
    private fun line() = RenlelorConnectionService.getCurrentActiveCall()?.optString("status")

    /** Beto calls, Ana answers on the full-screen call screen. */
    private fun connected(): Pair<CallActivity, String> {
        val cid = betoCalls()
        val s = fullScreen()
        s.tap("ATENDER")
        // The three views of one connection must agree: the service's status, Beto's event and the
        // screen's clock at zero.
        awaitUi { line() == "connected" && phone.got("call:connected") && s.shows("Em ligação • 00:00") }
        return s to cid
    }

    // ---- jobs

    @Test
    fun anIncomingCallRingsAndOpensTheCallScreenOverTheLockScreen() {
        start()
        betoCalls()
        // The incoming notification is titled with the caller's name.
        assertEquals(beto.user.name, incoming()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // The same ring also reaches Telecom as exactly one incoming call.
        awaitUi { phone.got("call:ringing") && shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls.size == 1 }
        val s = fullScreen()
        // Both lock-screen flags must be set on the call screen.
        assertTrue(shadowOf(s).showWhenLocked && shadowOf(s).turnScreenOn)
        assertTrue(s.shows("Chamada de voz recebida...") && s.shows(beto.user.name) && s.shows("ATENDER"))
    }

    @Test
    fun aCallPlacedFromTheChatRingsBetoAndHangingUpEndsBothSides() {
        start()
        // The contact extras pick the chat with Beto.
        val chat = open(Intent(app, ChatActivity::class.java).putExtra("contact_id", beto.user.id)
            .putExtra("contact_name", beto.user.name), ChatActivity::class.java)
        // The call button is found by its content description; the call screen it starts is read
        // from the next started intent.
        chat.views().first { it.contentDescription == "Ligar" }.performClick()
        val s = open(shadowOf(app).nextStartedActivity)
        assertTrue(s.shows(beto.user.name))
        awaitUi { phone.got("call:incoming") && s.shows("Tocando...") }
        // Beto accepts with the call id taken from his first call:incoming event.
        NetworkClient.acceptCallHttp(url, CallSession.id(phone.events.first { it.optString("type") == "call:incoming" }), beto.user.id, beto.token)
        awaitUi { s.shows("Em ligação • 00:00") }
        s.tap("ENCERRAR LIGAÇÃO")
        awaitUi { phone.got("call:ended", "ended") && s.shows("Chamada encerrada") }
        // Hanging up clears the service's current call.
        assertNull(line())
    }

    @Test
    fun answeringShowsAtendendoThenTheTickingClock() {
        start()
        betoCalls()
        val s = fullScreen()
        s.tap("ATENDER")
        // Checked right after the tap, before any waiting, while the answer is still being
        // confirmed.
        assertTrue(s.shows("Atendendo…"))
        awaitUi { s.shows("Em ligação • 00:00") && phone.got("call:connected") }
        // The clock reads the wall clock; the screen redraws it every second.
        Thread.sleep(1000)
        // Both steps are needed: the sleep moves the wall clock past one second, and the idle runs
        // the redraw, so either one alone still leaves 00:00.
        main.idleFor(Duration.ofSeconds(1))
        assertTrue(s.shows("Em ligação • 00:01"))
        // Answering starts the audio engine and removes the ringing notification.
        assertTrue(AudioCallEngine.isRunning())
        assertNull(incoming())
    }

    @Test
    fun rejectingEndsItOnTheServerAndClosesTheScreen() {
        start()
        betoCalls()
        val s = fullScreen()
        s.tap("RECUSAR")
        awaitUi { s.shows("Chamada encerrada") && phone.got("call:ended", "rejected") }
        assertNull(incoming())
        // Advancing 900 ms of looper time lets the screen's scheduled close fire.
        main.idleFor(Duration.ofMillis(900))
        assertTrue(s.isFinishing)
    }

    @Test
    fun theNotificationAnswersAndDeclines() {
        start()
        val first = betoCalls()
        // Firing the notification's answer action starts the call screen, which is read from the
        // next started intent.
        incoming()!!.actions.first { it.title == "Atender" }.actionIntent.send()
        val s = open(shadowOf(app).nextStartedActivity)
        awaitUi { s.shows("Em ligação • 00:00") }
        // Beto hangs up: the screen says so.
        NetworkClient.endCallHttp(url, first, beto.user.id, "hangup", beto.token)
        awaitUi { s.shows("Chamada encerrada") && line() == null }
        // The second call's id is passed to got, so the first call's own ended event cannot
        // satisfy the check.
        val second = betoCalls()
        incoming()!!.actions.first { it.title == "Recusar" }.actionIntent.send()
        awaitUi { phone.got("call:ended", "rejected", second) && incoming() == null }
    }

    @Test
    fun anotherOfAnasDevicesAnsweringEndsThisScreen() {
        start(password = "segredo1")
        // Ana logs in as a second device; the pair's second value is that device's token.
        val other = NetworkClient.loginWithPasswordHttp(url, ana.user.name, "segredo1", "Tablet").second
        val cid = betoCalls()
        val s = fullScreen()
        // The other device answers with its own token, not through this app.
        NetworkClient.acceptCallHttp(url, cid, ana.user.id, other)
        awaitUi { s.shows("Atendida em outro aparelho") }
        assertNull(line())
        assertNull(incoming())
    }

    @Test
    fun aLinkLostForAMinuteDropsTheCall() {
        start(ownServer())
        val (s, _) = connected()
        loseTheLink()
        // A positive wsCaidoDesdeMs shows that the service has noticed the lost socket before the
        // clock is advanced.
        awaitUi { RenlelorConnectionService.wsCaidoDesdeMs.get() > 0 }
        // Sixty seconds of looper time pass with neither the socket nor the peer heard.
        main.idleFor(Duration.ofSeconds(60))
        // The watchdog looks every 5 s.
        awaitUi { s.shows("A ligação caiu.") }
        // After three more seconds the screen's close has fired.
        main.idleFor(Duration.ofSeconds(3))
        assertTrue(s.isFinishing)
    }

    @Test
    fun muteAndSpeakerChangeTheirLabelsAndTheAudio() {
        // Robolectric keeps the audio routes per context: the service's and the screen's.
        fun routes(ctx: Context) = ctx.getSystemService(AudioManager::class.java)!!.also {
            // Each AudioManager is given both a speaker and an earpiece, so the route can be
            // switched and read back.
            shadowOf(it).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .map { t -> AudioDeviceInfoBuilder.newBuilder().setType(t).build() })
        }
        // The app context's manager is the one the service routes the call through; routes(s)
        // below returns the screen's own manager.
        val call = routes(app)
        start()
        val (s, _) = connected()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, call.mode)
        // The call starts in communication mode on the speaker.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, call.communicationDevice?.type)
        val am = routes(s)
        // Tapping the speaker toggle while on flips its label and moves the screen's route to the
        // earpiece.
        s.tap("\uD83D\uDD0A Viva-voz: ON")
        assertTrue(s.shows("\uD83D\uDD08 Viva-voz: OFF"))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.communicationDevice?.type)
        awaitUi { phone.frames.isNotEmpty() }
        // Each frame's bytes after the first 19 carry the microphone's 0x11 pattern unchanged.
        assertTrue(phone.frames.all { f -> f.drop(19).all { it == 0x11.toByte() } })
        s.tap("\uD83C\uDF99\uFE0F Microfone: ON")
        assertTrue(s.shows("\uD83D\uDD07 Microfone: MUDO"))
        // Frames from before muting are dropped, and three fresh ones are awaited.
        phone.frames.clear()
        awaitUi { phone.frames.size >= 3 }
        // At most the frame already read when the button was tapped still carries sound.
        assertTrue(phone.frames.drop(1).all { f -> f.drop(19).all { it == 0.toByte() } })
    }

    @Test
    fun eachSidesMicrophoneReachesTheOtherSidesSpeaker() {
        val heard = CopyOnWriteArrayList<ByteArray>()
        // Records every buffer written to any AudioTrack, which is what the device plays.
        val ear = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> heard += data }
        ShadowAudioTrack.addAudioDataListener(ear)
        try {
            start()
            val (_, cid) = connected()
            awaitUi { phone.frames.isNotEmpty() }
            val up = phone.frames.first()
            // The call id is read back out of the binary frame itself.
            assertEquals(cid, RenlelorConnectionService.binaryCallId(up))
            // A frame is 19 leading bytes plus 640 bytes of samples, and the samples are the
            // microphone's 0x11.
            assertTrue(up.size == 19 + 640 && up.drop(19).all { it == 0x11.toByte() })
            // 640 bytes cycling 0..6, a pattern the microphone source never produces.
            val said = ByteArray(640) { (it % 7).toByte() }
            // Beto sends the samples as JSON with base64 text; NO_WRAP keeps the encoding free of
            // line breaks.
            assertTrue(phone.ws.send(JSONObject().put("type", "call:audio").put("call_id", cid).put("seq", 1)
                .put("pcm", Base64.encodeToString(said, Base64.NO_WRAP))))
            // Passes only when some played buffer equals the sent samples byte for byte.
            awaitUi { heard.any { it.contentEquals(said) } }
        } finally {
            // Removed in finally, since the listener is registered statically and would keep
            // recording in later tests.
            ShadowAudioTrack.removeAudioDataListener(ear)
        }
    }

    @Test
    fun leavingTheScreenMidCallPostsTheOngoingNotificationThatHangsUp() {
        start()
        connected()
        // The call screen opened by connected() is the last one recorded.
        val screen = screens.last()
        val title = "Em ligação com ${beto.user.name}"
        // Leaving the screen mid-call brings up the ongoing notification.
        screen.pause().stop()
        // The promoted service's own notification is the one entry.
        assertEquals(1, titled(title).size)
        // Returning and leaving again; the hang-up action is then taken from the newest
        // notification with that title.
        screen.start().resume()
        screen.pause().stop()
        titled(title).last().actions.first { it.title == "Desligar" }.actionIntent.send()
        awaitUi { phone.got("call:ended", "ended") && line() == null }
    }

    @Test
    fun aFailedAcceptGoesBackToRingingWithTheMessage() {
        start(ownServer())
        betoCalls()
        val s = fullScreen()
        // The server is gone before the tap, so the accept cannot be confirmed.
        loseTheLink()
        s.tap("ATENDER")
        awaitUi { s.shows("Não foi possível confirmar a chamada. Verifique a conexão e tente novamente.") }
        // A failed accept leaves the call ringing rather than ending it.
        assertEquals("ringing", line())
        assertTrue(s.shows("ATENDER"))
    }

    @Test
    fun telecomShowsAnswersHangsUpAndRejects() {
        start()
        val tm = shadowOf(app.getSystemService(TelecomManager::class.java))
        betoCalls()
        awaitUi { tm.allIncomingCalls.size == 1 }
        // allowIncomingCall has the service create the connection for the last registered incoming
        // call.
        val c = tm.allowIncomingCall(tm.lastIncomingCall) as RenlelorTelecomConnection
        assertEquals(Connection.STATE_RINGING, c.state)
        // Asking the connection for its UI opens the ringing call screen.
        c.onShowIncomingCallUi()
        assertTrue(open(shadowOf(app).nextStartedActivity).shows("Chamada de voz recebida..."))
        c.onAnswer()
        awaitUi { line() == "connected" && c.state == Connection.STATE_ACTIVE }
        c.onDisconnect()
        awaitUi { phone.got("call:ended", "ended") && c.state == Connection.STATE_DISCONNECTED }
        val second = betoCalls()
        // Two, because the first call's registration stays in the shadow's list.
        awaitUi { tm.allIncomingCalls.size == 2 }
        (tm.allowIncomingCall(tm.lastIncomingCall) as RenlelorTelecomConnection).onReject()
        awaitUi { phone.got("call:ended", "rejected", second) }
    }

    @Test
    fun theMicrophoneIsAskedForAndTheAudioStartsOnceGranted() {
        // Denied before start(), so the call screen must ask for the microphone when it opens.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        betoCalls()
        val s = fullScreen()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(s).lastRequestedPermission.requestedPermissions.toList())
        s.tap("ATENDER")
        awaitUi { s.shows("Em ligação • 00:00") }
        // The call connects while the audio engine stays off until the permission arrives.
        assertFalse(AudioCallEngine.isRunning())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Request code 901 with result 0, which is PackageManager.PERMISSION_GRANTED, reports the
        // grant to the screen.
        s.onRequestPermissionsResult(901, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertTrue(AudioCallEngine.isRunning())
        awaitUi { phone.frames.isNotEmpty() }
    }

    @Test
    fun theWizardsCallSelfTestLightsTheScreenAndPassesOnAnswer() {
        start()
        // Tab 3 is the panel holding the call self-test.
        val home = open(Intent(app, MainActivity::class.java).putExtra("switch_tab", 3), MainActivity::class.java)
        home.tap("\uD83D\uDCDE Testar chamada")
        // Robolectric keeps alarms per context: the panel's.
        shadowOf(home.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { shadowOf(it.operation).savedIntent.action == KeepAliveReceiver.ACTION_SELF_TEST_CALL }.operation!!.send()
        // Runs whatever the self-test alarm posted, including the incoming notification that
        // fullScreen() opens.
        main.idle()
        val s = fullScreen()
        assertTrue(s.views().any { it is TextView && it.isShown && it.text.startsWith("\uD83E\uDDEA TESTE DE CHAMADA") })
        s.tap("ATENDER")
        assertTrue(s.shows("✅ CHAMADA FUNCIONOU 100%!"))
        assertNull(line())
        // The success screen closes after 1800 ms of looper time.
        main.idleFor(Duration.ofMillis(1800))
        assertTrue(s.isFinishing)
        val back = shadowOf(app).nextStartedActivity
        assertEquals(3, back.getIntExtra("switch_tab", 0))
        // The returning intent is delivered to the home screen already open, which then lists both
        // passed checks.
        screens.first { it.get() === home }.newIntent(back)
        assertTrue(home.views().any { it is TextView && it.text.contains("✅ A tela da chamada acendeu\n✅ A chamada de teste foi atendida") })
    }

    @Test
    fun anAccountSwitchMidCallEndsTheOldCallAndReconnectsAsTheNewAccount() {
        lateinit var carla: Account
        // Carla is activated inside before, ahead of Ana, so she is a known account to switch to.
        start { carla = register("Carla").also { Prefs.activateAccountSession(app, it.user, it.token) } }
        val (s, _) = connected()
        val home = open(Intent(app, MainActivity::class.java), MainActivity::class.java)
        // The call screen is stopped before the switch is made from home.
        screens.first { it.get() === s }.pause().stop()
        home.views().first { it.contentDescription == "Trocar de conta" }.performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The row two levels above the name's TextView is the clickable entry for that account.
        dialog.window!!.decorView.all().first { it is TextView && it.text.toString() == carla.user.name }.let { it.parent.parent as View }.performClick()
        // The old call ends on Beto's side and the call session now belongs to Carla.
        awaitUi { phone.got("call:ended", "ended") && line() == null && CallSession.sessao()?.userId == carla.user.id }
        // The ongoing-call notification for Beto is removed.
        assertTrue(titled("Em ligação com ${beto.user.name}").isEmpty())
        screens.first { it.get() === s }.start().resume()
        // On its return the old call screen finishes.
        assertTrue(s.isFinishing)
    }

    // ---- branches and rules the jobs rest on

    @Test
    fun aNewCallOnTheSameScreenCancelsTheEndedCallsClose() {
        start()
        val first = betoCalls()
        fullScreen()
        val screen = screens.last()
        screen.get().tap("RECUSAR")
        awaitUi { screen.get().shows("Chamada encerrada") && incoming() == null && phone.got("call:ended", "rejected", first) }
        // Beto calls again at once: the single-top screen takes the new call before its close fires.
        betoCalls()
        incoming()!!.fullScreenIntent.send()
        // The new intent goes to the same controller, so the screen that showed the ended call
        // takes the new one.
        screen.newIntent(shadowOf(app).nextStartedActivity)
        // One second is enough for the ended call's scheduled close to have fired, had it not been
        // cancelled.
        main.idleFor(Duration.ofSeconds(1))
        assertFalse(screen.get().isFinishing)
        assertTrue(screen.get().shows("Chamada de voz recebida..."))
    }

    @Test
    fun oneCallAtATimeAndEndedIdsStayEnded() {
        start()
        val cid = betoCalls()
        val chat = open(Intent(app, ChatActivity::class.java).putExtra("contact_id", beto.user.id)
            .putExtra("contact_name", beto.user.name), ChatActivity::class.java)
        chat.views().first { it.contentDescription == "Ligar" }.performClick()
        // A second call cannot start while one is ringing; only a toast is shown.
        assertEquals("Não foi possível iniciar a chamada agora.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val svc = service!!.get()
        val session = SessionHealth.capture(app)!!
        fun event(type: String, id: String) = JSONObject().put("type", type).put("call_id", id).put("caller_id", beto.user.id)
            .put("callee_id", ana.user.id).put("media", JSONObject().put("ws_fallback", true))
        // Events are fed straight into the service, holding the Prefs monitor around each call; a
        // ring with a new random id leaves the current call unchanged.
        synchronized(Prefs) { svc.handleWsEvent(event("call:incoming", UUID.randomUUID().toString()), session) }
        assertEquals(cid, CallSession.id(RenlelorConnectionService.getCurrentActiveCall()))
        val s = fullScreen()
        s.tap("ATENDER")
        awaitUi { line() == "connected" }
        // An answered_elsewhere about this device's own answer does not end it.
        synchronized(Prefs) { svc.handleWsEvent(event("call:answered_elsewhere", cid), session) }
        // The answered_elsewhere event carries this call's own id, yet the status stays connected.
        assertEquals("connected", line())
        s.tap("ENCERRAR LIGAÇÃO")
        awaitUi { phone.got("call:ended", "ended") && line() == null }
        // A replayed ring of the ended call (e.g. after a reconnect) rings no more.
        synchronized(Prefs) { svc.handleWsEvent(event("call:incoming", cid), session) }
        // The replayed ring for the ended id brings back neither a current call nor a
        // notification.
        assertNull(line())
        assertNull(incoming())
    }

    @Test
    fun answeringACallTheServerNoLongerHasEndsItInsteadOfRetrying() {
        start()
        // A ring the server has since forgotten (as after its restart): accept answers 404.
        RenlelorConnectionService.dispatchCallEvent(app, JSONObject().put("type", "call:incoming").put("call_id", UUID.randomUUID().toString())
            .put("caller_id", beto.user.id).put("caller_name", beto.user.name).put("callee_id", ana.user.id), SessionHealth.capture(app)!!)
        val s = fullScreen()
        s.tap("ATENDER")
        // The screen ends the call instead of showing a retry.
        awaitUi { s.shows("Chamada encerrada") }
        assertNull(line())
    }

    @Test
    fun theEndRules() {
        // The decide arguments are the tap, the call status and two flags; the checks cover who
        // may reject or hang up in which status.
        val (recusar, desligar) = CallEndRules.Toque.RECUSAR to CallEndRules.Toque.DESLIGAR
        // Only the callee rejects, and only while it rings; the caller hangs up in any state, the callee once answering.
        assertEquals("rejected", CallEndRules.decide(recusar, "ringing", false, true).motivo)
        assertFalse(CallEndRules.decide(recusar, "connected", false, true).encerraAgora)
        assertFalse(CallEndRules.decide(recusar, "ringing", true, false).encerraAgora)
        assertEquals("hangup", CallEndRules.decide(desligar, "calling", true, false).motivo)
        assertEquals("hangup", CallEndRules.decide(desligar, "accepting", false, true).motivo)
        assertFalse(CallEndRules.decide(desligar, "ringing", false, true).encerraAgora)
        // The screen's id wins; hanging up an attempt the server has not numbered yet cancels it.
        assertEquals(CallEndRules.NoToque.PELO_ID_DA_TELA, CallEndRules.noToque(recusar, "c1", true, "c2"))
        // With no id on the screen, hanging up falls back to the attempt's id, and with neither it
        // cancels the attempt.
        assertEquals(CallEndRules.NoToque.PELO_ID_DA_TENTATIVA, CallEndRules.noToque(desligar, "", true, "c2"))
        assertEquals(CallEndRules.NoToque.CANCELA_A_TENTATIVA, CallEndRules.noToque(desligar, "", true, ""))
        assertEquals(CallEndRules.NoToque.NADA, CallEndRules.noToque(recusar, "", true, "c2"))
        assertEquals(CallEndRules.NaResposta.PEDE_O_FIM, CallEndRules.naResposta(false, true, true))
        assertEquals(CallEndRules.NaResposta.DESPACHA, CallEndRules.naResposta(true, false, true))
        // 404/409 stop, 401 ends the session, the rest retry after 2 s and 4 s and then wait as pending.
        assertEquals(listOf(CallEndRules.AposFalha.PARA, CallEndRules.AposFalha.PARA, CallEndRules.AposFalha.SESSAO,
            CallEndRules.AposFalha.TENTA_DE_NOVO), listOf(404, 409, 401, null).map(CallEndRules::aposFalha))
        // Attempts 1 and 2 wait 2 s and 4 s; attempt 3 gets null.
        assertEquals(listOf(2_000L, 4_000L, null), (1..3).map { CallEndRules.esperaAntesDa(it) })
        assertEquals(CallEndRules.Pendente.REENVIA, CallEndRules.oQueFazer(true, 1_000, "accepting"))
        assertEquals(CallEndRules.Pendente.TIRA, CallEndRules.oQueFazer(true, 1_000, "ended"))
        assertEquals(CallEndRules.Pendente.FICA, CallEndRules.oQueFazer(false, 1_000, "connected"))
        // With the same arguments as the kept case above, 1_800_001 ms old it is dropped instead.
        assertEquals(CallEndRules.Pendente.TIRA, CallEndRules.oQueFazer(true, 1_800_001, "connected"))
        val old = CallEndRules.FimPendente("a", "hangup", 0, 0L)
        // guarda puts the re-stored "a" after "b", keeping one entry per cid.
        assertEquals(listOf("b", "a"), CallEndRules.guarda(listOf(old, CallEndRules.FimPendente("b", "hangup", 0, 0L)),
            old.copy(desdeMs = 5L), 10L).map { it.cid })
        assertEquals(CallEndRules.Pendente.TIRA, CallEndRules.semVista(1_000, 401))
        // A line that no longer lives on the server ends with the server's status; a ringing one is left to ring.
        assertEquals("missed", CallEndRules.fimPelaConferencia("connected", "missed"))
        assertNull(CallEndRules.fimPelaConferencia("ringing", "missed"))
        assertNull(CallEndRules.fimPelaConferencia("connected", "connected"))
        // Dropped only when both the socket and the peer are silent for a minute.
        assertTrue(CallEndRules.ligacaoCaiu("connected", 70_000, 10_000, 10_000))
        assertFalse(CallEndRules.ligacaoCaiu("connected", 70_000, 10_000, 20_000))
        assertFalse(CallEndRules.ligacaoCaiu("connected", 70_000, 0, 0))
        // referenciaDoPar picks its second argument when the flag is true and its third when
        // false.
        assertEquals(5L, CallEndRules.referenciaDoPar(true, 5L, 9L))
        assertEquals(9L, CallEndRules.referenciaDoPar(false, 5L, 9L))
        assertEquals("Atendida em outro aparelho", CallEndRules.avisoDoFim("answered_elsewhere", "dropped"))
        assertEquals("A ligação caiu.", CallEndRules.avisoDoFim("ended", "dropped"))
        // With true, the close waits 3_000 ms.
        assertEquals(3_000L, CallEndRules.prazoDoFechamento(true))
        assertTrue(CallEndRules.recusaNoWs("call:incoming", true) && !CallEndRules.recusaNoWs("call:ended", true))
    }

    @Test
    fun theScreenSwitchServiceAndAlertRules() {
        // A close only fires for the call still shown, once it ended; self-tests and empty ids never close a screen.
        assertTrue(CallCloseRules.fechaAgendado("c1", "c1", "answered_elsewhere"))
        assertFalse(CallCloseRules.fechaAgendado("c1", "c2", "ended"))
        assertFalse(CallCloseRules.fechaAgendado("c1", "c1", "connected"))
        assertFalse(CallCloseRules.encerraTela("self-test-call-1", "self-test-call-1") || CallCloseRules.encerraTela("", ""))
        assertTrue(CallScreenRules.fechaAoVoltar("c1", false) && !CallScreenRules.fechaAoVoltar("c1", true))
        assertFalse(CallScreenRules.zeraCronometro("c1", "c1"))
        // Switching accounts: the callee of an unanswered call rejects it, anyone else hangs up; a stranger does nothing.
        assertEquals(CallSwitchRules.RECUSA, CallSwitchRules.motivoDoFim("c1", "ringing", "b", "a", "a"))
        assertEquals(CallSwitchRules.DESLIGA, CallSwitchRules.motivoDoFim("c1", "ringing", "a", "b", "a"))
        assertEquals(CallSwitchRules.DESLIGA, CallSwitchRules.motivoDoFim("c1", "connected", "b", "a", "a"))
        assertNull(CallSwitchRules.motivoDoFim("c1", "connected", "b", "c", "a"))
        assertNull(CallSwitchRules.motivoDoFim("self-test-call-1", "ringing", "self-test", "a", "a"))
        // The idle notification never replaces a promoted call's, except at creation and at the call's end.
        assertFalse(CallFgsRules.reafirmaNoMomento(CallFgsRules.Momento.WS_CAIU, true, true))
        assertTrue(CallFgsRules.reafirmaNoMomento(CallFgsRules.Momento.FIM_DA_CHAMADA, true, true))
        assertTrue(CallFgsRules.reafirmaNoMomento(CallFgsRules.Momento.COMANDO, false, true))
        // With true the incoming alert uses the silent channel, and with false the backup channel
        // with sound.
        assertEquals(CallAlertRules.Canal.SEM_SOM, CallAlertRules.avisoDaChamadaQueChega(true).canal)
        assertEquals(CallAlertRules.Canal.RESERVA_COM_SOM, CallAlertRules.avisoDaChamadaQueChega(false).canal)
    }

    @Test
    fun theCallsTabReloadsWhenACallEnds() {
        start()
        // Beto is added as Ana's contact so the home screen lists him.
        NetworkClient.addContactHttp(url, userId = beto.user.id)
        val home = open(Intent(app, MainActivity::class.java), MainActivity::class.java)
        // The first load is in once the contact shows, online.
        awaitUi { home.shows("${beto.user.name}  🟢") }
        // Tapping the calls tab shows it empty before any call.
        home.tap("Chamadas")
        assertTrue(home.shows("Nenhuma chamada ainda."))
        val cid = betoCalls()
        NetworkClient.endCallHttp(url, cid, beto.user.id, "hangup", beto.token)
        // After Beto ends the call, the tab reloads and lists him.
        awaitUi { phone.got("call:ended", cid = cid) && home.shows(beto.user.name) }
    }
}

/*
 * Shows a full-screen voice call screen that turns the display on and appears over the lock
 * screen. It builds its views in code and sets its call state from intent extras and the
 * connection service's cached active call. It then follows EventBus call events until the call
 * ends and the screen closes itself after a delay. A session snapshot taken in onCreate is
 * compared on every entry point, and a mismatch closes the screen or ignores the input. All open
 * screens share the companion's weak set, which lets encerraTelasDa reach each screen of a call
 * that ended elsewhere.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * CallActivity - Tela de chamada que acende a tela e abre por cima do bloqueio.
 * - Cronômetro 00:00 da chamada conectada.
 * - Controles de microfone/viva-voz e tema escuro.
 */
class CallActivity : AppCompatActivity(), RenlelorEventListener {

    /**
     * The base context is swapped for the one returned by
     * RenlelorApplication.wrapContextWithAppleTypography before super runs. Every resource and
     * view this activity creates afterwards reads from that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(RenlelorApplication.wrapContextWithAppleTypography(newBase))
    }

    /**
     * Empty means the screen has no call yet. applyIntentData, answerIncomingCall and onCallEvent
     * may each adopt an id while it is empty.
     */
    private var callId: String = ""
    private var peerId: String = ""
    private var peerName: String = "Contato"
    private var peerPhone: String = ""
    /**
     * updateUiForStatus has branches for "ringing", "accepting", "connected", "ended" and
     * "answered_elsewhere". Any other value, such as this initial "calling", falls into its else
     * branch.
     */
    private var callStatus: String = "calling"
    /** Status com que a chamada acabou, para a tela dizer o motivo. */
    private var statusDoFim: String = ""
    /** A chamada em que o fechamento agendado vale: se ela mudar, o aviso morre junto. */
    private var fechamentoPara: String = ""
    /**
     * Zero means the call clock has not started. updateUiForStatus sets it on the first
     * "connected", and applyIntentData resets it when CallScreenRules.zeraCronometro says so.
     */
    private var connectedStartMs = 0L
    /**
     * Chooses between the answer/reject row and the active-call controls in the ringing and
     * default states.
     */
    private var isIncoming = false

    companion object {
        @Volatile
        var isVisible = false

        /** As telas de chamada abertas. */
        private val telas: MutableSet<CallActivity> =
            Collections.newSetFromMap(WeakHashMap<CallActivity, Boolean>())

        /** Leva ao estado de fim as telas da chamada [idQueAcabou]. */
        fun encerraTelasDa(idQueAcabou: String) {
            // Posting to the main looper lets this be called from any thread while views are only
            // touched on the main thread.
            Handler(Looper.getMainLooper()).post {
                // The set is copied under its lock, so fimDaChamada runs outside the lock and
                // cannot trip over changes to the set.
                val abertas: List<CallActivity> = synchronized(telas) { telas.toList() }
                // CallCloseRules.encerraTela decides, from each screen's own id and the ended id,
                // whether that screen belongs to the call that ended.
                val alvos = abertas.filter { tela ->
                    CallCloseRules.encerraTela(tela.callId, idQueAcabou)
                }
                // fimDaChamada does not finish the activity; it moves the screen to its end state,
                // and that state schedules the close.
                alvos.forEach { it.fimDaChamada() }
            }
        }
    }

    private lateinit var tvStatus: TextView
    private lateinit var tvTelemetry: TextView
    private lateinit var btnMute: Button
    private lateinit var btnSpeaker: Button
    private lateinit var incomingControlsLayout: LinearLayout
    private lateinit var activeControlsLayout: LinearLayout

    private var jaMostrada = false
    private var screenSession: SessionSnapshot? = null
    /**
     * A main-thread handler shared by the clock runnable and the close runnable; onDestroy removes
     * both.
     */
    private val timerHandler = Handler(Looper.getMainLooper())

    /** Fecha a tela agendada, se o agendamento ainda vale para esta chamada. */
    private val fechamento = Runnable {
        // fechamentoPara holds the id stored when the close was scheduled. The screen finishes
        // only when CallCloseRules.fechaAgendado accepts that id together with the current id and
        // status.
        if (CallCloseRules.fechaAgendado(fechamentoPara, callId, callStatus)) finish()
    }

    private fun agendaFechamento(atrasoMs: Long) {
        // Removing first keeps at most one close pending: a later call replaces the earlier delay
        // instead of adding a second one.
        timerHandler.removeCallbacks(fechamento)
        fechamentoPara = callId
        timerHandler.postDelayed(fechamento, atrasoMs)
    }

    private fun desfazFechamento() {
        timerHandler.removeCallbacks(fechamento)
        // Clearing the stored id, as well as removing the runnable, leaves no scheduled id tied to
        // the previous call.
        fechamentoPara = ""
    }

    /** Encerra as telas DA chamada que acabou: estado de fim, sem finish() já. */
    private fun fimDaChamada() {
        // "answered_elsewhere" is kept so the end text can reflect it; every other status becomes
        // "ended".
        if (callStatus !in listOf("ended", "answered_elsewhere")) callStatus = "ended"
        updateUiForStatus()
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // The runnable reposts itself only while connected with a start time, so any other
            // status ends the loop at the next tick.
            if (callStatus == "connected" && connectedStartMs > 0L) {
                // Example: a start 125400 ms ago gives 125 s, so min 2 and seg 5 show as "02:05".
                // coerceAtLeast(0) keeps the value at zero if the clock reads earlier than the
                // start.
                val totalSegundos = ((System.currentTimeMillis() - connectedStartMs) / 1000).coerceAtLeast(0)
                val min = totalSegundos / 60
                val seg = totalSegundos % 60
                tvStatus.text = "Em ligação • %02d:%02d".format(min, seg)
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering first lets encerraTelasDa reach this screen. The backing WeakHashMap does
        // not keep an activity alive if it is never removed.
        synchronized(telas) { telas.add(this) }
        // The snapshot is taken once here. onNewIntent, onResume, startConnectedAudioIfReady,
        // onCallEvent, onUserUpdated and onSessionExpired compare against it.
        screenSession = SessionHealth.capture(this)

        // ACENDE A TELA AUTOMATICAMENTE POR CIMA DE TUDO (garantia de fallback também aqui)!
        configureLockScreenFlags()

        // Must come before applyIntentData, which uses the lateinit views and looks up the views
        // with ids 5001 to 5003.
        buildCallUi()
        applyIntentData(intent)

        // Request code 901 is matched in onRequestPermissionsResult so the audio start is retried
        // once the user answers. runCatching discards any exception from the request.
        if (!PermissionHelper.hasRecordAudioPermission(this)) {
            runCatching {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 901)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // An intent that arrives under a different session closes the screen instead of reusing
        // it.
        if (screenSession != SessionHealth.capture(this)) { finish(); return }
        // setIntent makes getIntent return the new extras; applyIntentData then strips auto_action
        // from this same object.
        setIntent(intent); applyIntentData(intent)
    }

    /**
     * The window flags apply on every version. On API 27 (O_MR1) and later, the activity's own
     * show-when-locked and turn-screen-on calls are made as well.
     */
    private fun configureLockScreenFlags() {
        // Flags ULTRA AGRESSIVAS de tela!
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
    }

    /**
     * Padding and margins are raw pixels; only the avatar size is scaled by display density. -1
     * and -2 in the layout params are MATCH_PARENT and WRAP_CONTENT.
     */
    private fun buildCallUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#0B141A")) // Cor escura de fundo
            setPadding(48, 80, 48, 72)
        }

        val topTitle = TextView(this).apply {
            text = "\uD83D\uDCDE Chamada de voz MapoChat"
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 13f
            gravity = Gravity.CENTER
        }
        root.addView(topTitle)

        // A fixed 60-pixel vertical gap under the title.
        root.addView(View(this), LinearLayout.LayoutParams(1, 60))

        val tvInitial = TextView(this).apply {
            id = 5001
            text = "Z"
            setTextColor(Color.WHITE)
            textSize = 44f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#00A884"))
            }
            // 120 dp in pixels: at density 3.0 the oval avatar is 360 by 360 pixels.
            val s = (resources.displayMetrics.density * 120).toInt()
            root.addView(this, LinearLayout.LayoutParams(s, s))
        }

        val tvName = TextView(this).apply {
            id = 5002
            text = peerName
            setTextColor(Color.WHITE)
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 36, 0, 8)
        }
        root.addView(tvName)

        val tvPhone = TextView(this).apply {
            id = 5003
            text = peerPhone
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 15f
            gravity = Gravity.CENTER
        }
        root.addView(tvPhone)

        tvStatus = TextView(this).apply {
            text = "Chamando..."
            setTextColor(Color.parseColor("#25D366"))
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 16)
        }
        root.addView(tvStatus)

        // Painel de avisos do autoteste, oculto por padrão.
        tvTelemetry = TextView(this).apply {
            text = ""
            setTextColor(Color.parseColor("#AEBAC1"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(24, 16, 24, 16)
            // Stays hidden unless applyIntentData finds the current call is a self-test.
            visibility = View.GONE
            background = GradientDrawable().apply {
                cornerRadius = 24f
                setColor(Color.parseColor("#1F2C34"))
            }
        }
        val lpTel = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 24 }
        root.addView(tvTelemetry, lpTel)

        // A zero-height spacer with weight 1 takes the remaining height and pushes both control
        // rows to the bottom.
        root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        incomingControlsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Hidden until updateUiForStatus decides, from the status and isIncoming, which row to
            // show.
            visibility = View.GONE
        }
        val btnReject = Button(this).apply {
            text = "RECUSAR"
            contentDescription = "Recusar chamada"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                cornerRadius = 80f
                setColor(Color.parseColor("#E53935"))
            }
            setPadding(52, 34, 52, 34)
            // "rejected" is the only reason that makes rejectOrHangupCall pass true to
            // CallSession.end.
            setOnClickListener { rejectOrHangupCall("rejected") }
        }
        val btnAnswer = Button(this).apply {
            text = "ATENDER"
            contentDescription = "Atender chamada"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                cornerRadius = 80f
                setColor(Color.parseColor("#00A884"))
            }
            setPadding(52, 34, 52, 34)
            setOnClickListener { answerIncomingCall() }
        }
        val lpReject = LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = 24 }
        incomingControlsLayout.addView(btnReject, lpReject)
        incomingControlsLayout.addView(btnAnswer, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = 24 })
        root.addView(incomingControlsLayout, LinearLayout.LayoutParams(-1, -2))

        activeControlsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        val layoutButtons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        
        // BOTÃO ALTO-FALANTE / VIVA-VOZ!
        btnSpeaker = Button(this).apply {
            text = "\uD83D\uDD0A Viva-voz: ON"
            setTextColor(Color.WHITE)
            textSize = 13f
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(Color.parseColor("#1F2C34"))
            }
            setPadding(32, 24, 32, 24)
            setOnClickListener {
                // The new value is the negation of AudioCallEngine's current speaker state read at
                // click time, not of the button label.
                val next = !AudioCallEngine.isSpeakerphone().get()
                AudioCallEngine.setSpeakerphone(this@CallActivity, next)
                text = if (next) "\uD83D\uDD0A Viva-voz: ON" else "\uD83D\uDD08 Viva-voz: OFF"
            }
        }
        val lpSpeaker = LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = 16 }
        layoutButtons.addView(btnSpeaker, lpSpeaker)

        // BOTÃO MICROFONE!
        btnMute = Button(this).apply {
            text = "\uD83C\uDF99\uFE0F Microfone: ON"
            setTextColor(Color.WHITE)
            textSize = 13f
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(Color.parseColor("#1F2C34"))
            }
            setPadding(32, 24, 32, 24)
            setOnClickListener {
                // As with the speaker, the new mute state is the negation of the engine's current
                // state, and the label follows it.
                val m = !AudioCallEngine.isMuted().get()
                AudioCallEngine.setMuted(m)
                text = if (m) "\uD83D\uDD07 Microfone: MUDO" else "\uD83C\uDF99\uFE0F Microfone: ON"
            }
        }
        layoutButtons.addView(btnMute, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = 16 })
        activeControlsLayout.addView(layoutButtons, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 32 })

        val btnHangup = Button(this).apply {
            text = "ENCERRAR LIGAÇÃO"
            contentDescription = "Encerrar chamada"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                cornerRadius = 80f
                setColor(Color.parseColor("#E53935"))
            }
            setPadding(64, 36, 64, 36)
            setOnClickListener { rejectOrHangupCall("hangup") }
        }
        activeControlsLayout.addView(btnHangup, LinearLayout.LayoutParams(-1, -2))
        root.addView(activeControlsLayout, LinearLayout.LayoutParams(-1, -2))

        setContentView(root)
        // The base paddings repeat the 80 and 72 top and bottom padding set on root.
        Prefs.applyEdgeToEdgeInsets(root, baseTopPad = 80, baseBottomPad = 72)
    }

    /**
     * Each extra falls back to the field's current value, so an intent changes only what it
     * carries. The status is then re-derived from the cached active call.
     */
    private fun applyIntentData(intent: Intent) {
        // Cancels any pending close first, so a screen reused for a new intent is not closed by
        // the previous call's schedule.
        desfazFechamento()
        val idRecebido = intent.getStringExtra("call_id") ?: callId
        // The old and new ids go to CallScreenRules.zeraCronometro, which decides whether the
        // clock restarts.
        if (CallScreenRules.zeraCronometro(callId, idRecebido)) connectedStartMs = 0L
        // A different call id drops the previous call's end reason.
        if (idRecebido != callId) statusDoFim = ""
        callId = idRecebido
        peerId = intent.getStringExtra("peer_id") ?: peerId
        peerName = intent.getStringExtra("peer_name") ?: peerName
        peerPhone = intent.getStringExtra("peer_phone") ?: peerPhone
        isIncoming = intent.getBooleanExtra("is_incoming", isIncoming)
        callStatus = intent.getStringExtra("call_status") ?: callStatus

        // Sincroniza o estado real se abrir a tela!
        val cachedCall = RenlelorConnectionService.getCurrentActiveCall()
        val cachedId = CallSession.id(cachedCall)
        // With no id, the cached call's id is adopted only when peerId matches its caller_id or
        // callee_id.
        if (callId.isEmpty() && cachedCall != null) {
            if (cachedCall.optString("caller_id") == peerId || cachedCall.optString("callee_id") == peerId) {
                callId = cachedId
            }
        }
        // Self-test ids keep the status from the intent. Otherwise the cached status (default
        // "ringing") is used when the cached id matches and CallSession.isCurrent agrees; an empty
        // id gives "calling" and anything else gives "ended". Example: an intent saying
        // "connected" for a call that is not the cached one shows the end state.
        if (!callId.startsWith("self-test-call")) {
            callStatus = if (cachedId == callId && CallSession.isCurrent(this, callId))
                cachedCall?.optString("status", "ringing") ?: "ringing"
                else if (callId.isEmpty()) "calling" else "ended"
        }

        // Prefs.avatarInitial gets "Z" as its fallback; the safe calls skip any view not found by
        // id.
        findViewById<TextView>(5001)?.text = Prefs.avatarInitial(peerName, "Z")
        findViewById<TextView>(5002)?.text = peerName
        findViewById<TextView>(5003)?.text = peerPhone
        updateUiForStatus()

        // The self-test banner replaces the hidden panel with a highlighted box.
        if (RenlelorConnectionService.isCurrentSelfTest(callId)) {
            // Se a tela acendeu, marca True!
            PermissionWizard.markCallScreenShownPassed(this)
            tvTelemetry.visibility = View.VISIBLE
            tvTelemetry.text = "🧪 TESTE DE CHAMADA COM TELA DESLIGADA:\n✅ A tela acendeu e abriu a chamada por cima do bloqueio!\n👉 Toque em ATENDER abaixo para confirmar!"
            tvTelemetry.setTextColor(Color.WHITE)
            tvTelemetry.background = GradientDrawable().apply {
                cornerRadius = 24f
                setColor(Color.parseColor("#18362B"))
                setStroke(3, Color.parseColor("#25D366"))
            }
        }

        // The test tone extra is honoured only on debuggable builds, and only when the extra is
        // present.
        if (Prefs.isDebuggable(this) && intent.hasExtra("test_tone_inject")) {
            AudioCallEngine.setExplicitBenchTestTone(intent.getBooleanExtra("test_tone_inject", false))
        }
        val autoAction = intent.getStringExtra("auto_action")
        if (autoAction == "answer") {
            // Removing the extra before acting stops this same intent from triggering the action
            // again if it is applied once more.
            intent.removeExtra("auto_action")
            answerIncomingCall()
        } else if (autoAction == "hangup") {
            intent.removeExtra("auto_action")
            rejectOrHangupCall("hangup")
        }
    }

    /**
     * The "connected" branch writes no text itself: the posted timerRunnable sets "Em ligação"
     * with the clock on its first run.
     */
    private fun updateUiForStatus() {
        when (callStatus) {
            "ringing" -> {
                if (isIncoming) {
                    tvStatus.text = "Chamada de voz recebida..."
                    incomingControlsLayout.visibility = View.VISIBLE
                    activeControlsLayout.visibility = View.GONE
                } else {
                    tvStatus.text = "Tocando..."
                    incomingControlsLayout.visibility = View.GONE
                    activeControlsLayout.visibility = View.VISIBLE
                }
            }
            // Atendendo: sem relógio ainda.
            "accepting" -> {
                tvStatus.text = "Atendendo…"
                incomingControlsLayout.visibility = View.GONE
                activeControlsLayout.visibility = View.VISIBLE
            }
            "connected" -> {
                incomingControlsLayout.visibility = View.GONE
                activeControlsLayout.visibility = View.VISIBLE
                // The clock starts once per call; later "connected" updates leave the running
                // timer and its start time untouched.
                if (connectedStartMs == 0L) {
                    connectedStartMs = System.currentTimeMillis()
                    timerHandler.removeCallbacks(timerRunnable)
                    timerHandler.post(timerRunnable)
                }
            }
            "ended", "answered_elsewhere" -> {
                timerHandler.removeCallbacks(timerRunnable)
                // The end text comes from CallEndRules.avisoDoFim, using the raw status kept in
                // statusDoFim.
                tvStatus.text = CallEndRules.avisoDoFim(callStatus, statusDoFim)
                incomingControlsLayout.visibility = View.GONE
                activeControlsLayout.visibility = View.GONE
                // Mostra o aviso do fim e agenda o fechamento da tela.
                agendaFechamento(900L)
                // Because agendaFechamento replaces any pending close, this delay is the one left
                // scheduled. Its length depends on whether statusDoFim equals CallEndRules.CAIU.
                agendaFechamento(CallEndRules.prazoDoFechamento(statusDoFim == CallEndRules.CAIU))
            }
            else -> {
                // Also covers "calling" and any status not listed above.
                tvStatus.text = if (isIncoming) "Chamada de voz..." else "Chamando..."
                incomingControlsLayout.visibility = if (isIncoming) View.VISIBLE else View.GONE
                activeControlsLayout.visibility = if (isIncoming) View.GONE else View.VISIBLE
            }
        }
    }

    private fun answerIncomingCall() {
        // With no id, it falls back to the active call's id, or empty.
        if (callId.isEmpty()) {
            val cached = RenlelorConnectionService.getCurrentActiveCall()
            callId = CallSession.id(cached)
        }
        if (RenlelorConnectionService.isCurrentSelfTest(callId)) {
            // A self-test answer ends every call state and marks the test passed. After 1800 ms it
            // opens MainActivity on tab 3 and finishes, and finish runs even if startActivity
            // throws.
            RenlelorConnectionService.forceEndAllCallStates(this)
            PermissionWizard.markCallSelfTestPassed(this)
            
            incomingControlsLayout.visibility = View.GONE
            activeControlsLayout.visibility = View.GONE
            tvStatus.text = "✅ CHAMADA FUNCIONOU 100%!"
            tvStatus.setTextColor(Color.parseColor("#25D366"))
            tvTelemetry.text = "✅ TESTE DE CHAMADA COM TELA DESLIGADA APROVADO!\n\nO celular despertou, tocou e abriu a tela de atendimento perfeitamente!\nVoltando ao painel..."
            tvTelemetry.setTextColor(Color.WHITE)
            tvTelemetry.background = GradientDrawable().apply {
                cornerRadius = 24f
                setColor(Color.parseColor("#005C4B"))
                setStroke(4, Color.parseColor("#25D366"))
            }
            
            timerHandler.postDelayed({
                try {
                    val i = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("switch_tab", 3)
                    }
                    startActivity(i)
                } catch (e: Exception) {}
                finish()
            }, 1800)
            return
        }
        // The status moves to "accepting" only when CallSession.accept returns true; "connected"
        // later arrives through onCallEvent.
        if (CallSession.accept(this, callId)) {
            callStatus = "accepting"
            updateUiForStatus()
        }
    }

    private fun rejectOrHangupCall(reason: String) {
        // A self-test closes at once without going through CallSession.
        if (RenlelorConnectionService.isCurrentSelfTest(callId)) {
            RenlelorConnectionService.forceEndAllCallStates(this)
            PermissionWizard.markCallSelfTestPassed(this)
            finish()
            return
        }
        // On success the screen waits for the "call:ended" event to show the end state. Otherwise
        // it closes only when this call is no longer current.
        if (CallSession.end(this, callId, reason == "rejected")) {
            tvStatus.text = "Encerrando…"
        } else if (!CallSession.isCurrent(this, callId)) finish()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so call events arrive only while the
        // screen is started.
        EventBus.register(this)
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
        if (screenSession != SessionHealth.capture(this)) { finish(); return }

        // Chamada que já não é a atual: mostra o fim e, na primeira exibição, fecha logo.
        if (CallSession.isCurrent(this, callId)) {
            // Refreshes the status from the cached active call and keeps the old status when none
            // is cached.
            callStatus = RenlelorConnectionService.getCurrentActiveCall()?.optString("status", callStatus) ?: callStatus
            updateUiForStatus()
        } else if (CallScreenRules.fechaAoVoltar(callId, false)) {
            callStatus = "ended"
            updateUiForStatus()
            if (!jaMostrada) agendaFechamento(0)
        }

        // Sob o bloqueio de tela a notificação só some quando a chamada já conectou.
        val locked = (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true
        // The call notification is cancelled for the current call when the device is unlocked, or
        // once the call is connected.
        if (CallSession.isCurrent(this, callId) && (!locked || callStatus == "connected")) {
            RenlelorConnectionService.cancelCallNotification(this)
        }
        startConnectedAudioIfReady()
        // Set after every check, so only the first resume counts as the first showing.
        jaMostrada = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request made in onCreate uses 901.
        if (requestCode == 901) startConnectedAudioIfReady()
    }

    private fun startConnectedAudioIfReady() {
        // Called on each resume, after the permission answer and on each "connected" event; only
        // the session check here stands in its way.
        if (screenSession != SessionHealth.capture(this)) return
        RenlelorConnectionService.startConfirmedAudio(this, callId)
    }

    override fun onStop() {
        isVisible = false
        EventBus.unregister(this)
        // A tela saiu de vista com a chamada ainda ativa: a notificação da chamada em curso assume.
        if (!isFinishing && CallSession.isCurrent(this, callId, true)) {
            RenlelorConnectionService.showOngoingCallNotificationIfBackground()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Leaving the shared set and dropping both runnables stops a destroyed screen from being
        // updated or closed later.
        synchronized(telas) { telas.remove(this) }
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.removeCallbacks(fechamento)
        super.onDestroy()
    }

    // ── RenlelorEventListener ────────────────────────────────────────────────────

    override fun onCallEvent(eventType: String, payload: JSONObject) {
        // Uma tela de outra sessão ignora o evento.
        if (screenSession != SessionHealth.capture(this)) return
        // Adota o id do evento quando a tela ainda não tinha um.
        val idDaChamada = CallSession.id(payload)
        // An event's id is adopted only when its callee_id matches this screen's peer.
        if (callId.isEmpty() && idDaChamada.isNotEmpty() && payload.optString("callee_id") == peerId) {
            callId = idDaChamada
        }
        // Events for any other call are ignored.
        if (idDaChamada != callId) return

        when (eventType) {
            "call:action_failed" -> {
                // A ação não foi confirmada: volta ao status informado e mostra o motivo.
                callStatus = payload.optString("status", "ended")
                // The status text set here is then overwritten with the event's detail, or the
                // default message.
                updateUiForStatus()
                tvStatus.text = payload.optString(
                    "detail",
                    "Não foi possível confirmar a chamada. Tente novamente.",
                )
            }
            "call:ended" -> {
                // Keeps the raw status for the end text and the close delay, while callStatus
                // holds only the two end states.
                statusDoFim = payload.optString("status")
                callStatus = if (payload.optString("status") == "answered_elsewhere") "answered_elsewhere" else "ended"
                updateUiForStatus()
            }
            "call:accepting", "call:ringing", "call:connected", "call:initiated" -> {
                // Só atualiza se a chamada ainda é a atual.
                if (!CallSession.isCurrent(this, idDaChamada)) return
                // The new status comes from the cached active call, not from the event type, and
                // defaults to "ringing".
                callStatus = RenlelorConnectionService.getCurrentActiveCall()?.optString("status", "ringing") ?: "ringing"
                updateUiForStatus()
                if (callStatus == "connected") {
                    RenlelorConnectionService.cancelCallNotification(this)
                    startConnectedAudioIfReady()
                }
            }
        }
    }

    override fun onUserUpdated() {
        // A user change under a different session closes the screen.
        if (screenSession != SessionHealth.capture(this)) finish()
    }

    override fun onSessionExpired() {
        // Closes only when the session no longer matches the snapshot.
        if (screenSession != SessionHealth.capture(this)) finish()
    }

    /**
     * Audio telemetry is not shown on this screen.
     */
    override fun onAudioTelemetry(sentPackets: Int, receivedPackets: Int, txRms: Int, rxRms: Int) {}
}

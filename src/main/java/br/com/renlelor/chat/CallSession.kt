package br.com.renlelor.chat

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import org.json.JSONObject

/**
 * All mutable state here is guarded by synchronized(Prefs), including from the worker threads.
 */
object CallSession {
    private var session: SessionSnapshot? = null
    private var deviceId = ""
    // Tentativa de chamada de saída ainda em curso: para quem, qual pedido e o id que o servidor deu.
    private var outgoingPeer = ""
    private var outgoingAttempt: Any? = null
    private var outgoingCallId = ""
    // Identidade do toque de atender já despachado e ainda não confirmado.
    private var acceptIntent = ""
    private var accepting = false
    // Id e instante (relógio de boot) em que a chamada foi marcada como conectada aqui.
    private var conectadaEm: Pair<String, Long>? = null
    // Ids de chamadas que já receberam encerramento, limitados em tamanho.
    private val terminal = mutableSetOf<String>()
    // Tentativas de "chamar" canceladas antes da resposta do servidor.
    private val canceladas = HashSet<Any>()
    // Pedidos de encerramento que não chegaram ao servidor e aguardam nova decisão.
    private val pendentes = mutableListOf<CallEndRules.FimPendente<SessionSnapshot>>()

    /**
     * desdeMs is kept when a pending end is re-sent, so the age reflects the first attempt. It
     * defaults to now.
     */
    fun guardaPendente(cid: String, motivo: String, s: SessionSnapshot,
                       desdeMs: Long? = null): Boolean = synchronized(Prefs) {
        val agora = System.currentTimeMillis()
        val lista = CallEndRules.guarda(pendentes.toList(),
            CallEndRules.FimPendente(cid, motivo, s, desdeMs ?: agora), agora)
        pendentes.clear()
        pendentes.addAll(lista)
    }

    // A decisão mora na `CallEndRules`; aqui só se mexe na lista. Chame de DENTRO de `synchronized(Prefs)`.
    private fun decidePendente(ctx: Context, p: CallEndRules.FimPendente<SessionSnapshot>,
                               quemViu: SessionSnapshot, status: String?) {
        when (CallEndRules.oQueFazer(p.sessao == quemViu, System.currentTimeMillis() - p.desdeMs, status)) {
            CallEndRules.Pendente.REENVIA -> {
                pendentes.remove(p)
                // Re-sends only to the server, under the owning session, and keeps the original
                // desdeMs so the age keeps counting.
                end(ctx, p.cid, p.motivo == "rejected", p.sessao, p.desdeMs)
            }
            CallEndRules.Pendente.TIRA -> pendentes.remove(p)
            else -> {}
        }
    }

    // Aviso ao vivo sobre uma chamada que tem fim pendente.
    fun pendenteNoEvento(ctx: Context, cid: String, s: SessionSnapshot, type: String): Unit? = synchronized(Prefs) {
        pendentes.firstOrNull { it.cid == cid }
            ?.let { decidePendente(ctx.applicationContext, it, s, CallEndRules.statusDoEvento(type)) }
    }

    // Confere os pendentes contra a lista de chamadas de cada sessão dona deles.
    fun pendentesNoSync(ctx: Context, atual: SessionSnapshot, chamadas: List<CallRecord>) {
        val app = ctx.applicationContext
        // Owner sessions are collected under the lock. The fetches below run outside it.
        val contas = synchronized(Prefs) {
            val agora = System.currentTimeMillis()
            // Expired entries are dropped before any fetch, so no request is made for them.
            pendentes.removeAll { CallEndRules.vencido(agora - it.desdeMs) }
            pendentes.map { it.sessao }.distinct()
        }
        for (s in contas) {
            // The current session reuses the list already given; other owners are fetched with
            // their own credentials.
            val status = (if (s == atual) chamadas
                          else try { NetworkClient.fetchCalls(s.serverUrl, s.userId, s.token) }
                          catch (e: Exception) {
                              // Sem a lista, decide só pelo tempo e pela falha.
                              synchronized(Prefs) {
                                  val agora = System.currentTimeMillis()
                                  pendentes.removeAll { p -> p.sessao == s && CallEndRules.semVista(
                                      agora - p.desdeMs, (e as? NetworkClient.HttpFailure)?.status) == CallEndRules.Pendente.TIRA }
                              }
                              // Skips this owner's status pass; its remaining entries wait for a
                              // later sync.
                              continue
                          })
                .associate { it.id to it.status }
            synchronized(Prefs) {
                // Iterates a copy because decidePendente removes entries from pendentes.
                for (p in pendentes.filter { it.sessao == s }.toList()) {
                    decidePendente(app, p, s, status[p.cid])
                }
            }
        }
    }

    /**
     * Prefers call_id, falls back to id, and gives "" for null.
     */
    fun id(call: JSONObject?): String = call?.optString("call_id", call.optString("id", "")) ?: ""

    fun sessao(): SessionSnapshot? = synchronized(Prefs) { session }

    /**
     * conectadaEm and canceladas also survive a reset.
     */
    fun reset() = synchronized(Prefs) {
        session = null; deviceId = ""; outgoingPeer = ""; outgoingAttempt = null; outgoingCallId = ""
        acceptIntent = ""; accepting = false; terminal.clear()
        // `pendentes` fica de fora do reset.
    }

    // Chame de DENTRO de um `synchronized(Prefs)`. Troca de sessão limpa o estado da anterior.
    private fun bind(ctx: Context, s: SessionSnapshot): Boolean {
        if (!SessionHealth.matches(ctx, s)) return false
        // Rebinding the same session keeps its state; only a different session resets it.
        if (session != s) { reset(); session = s }
        return true
    }

    fun hello(ctx: Context, s: SessionSnapshot, id: String) = synchronized(Prefs) {
        if (bind(ctx, s)) deviceId = id
    }

    // A chamada ativa é esta, na sessão atual (e, se pedido, já conectada).
    fun isCurrent(ctx: Context, cid: String, connected: Boolean = false): Boolean =
        synchronized(Prefs) {
            val cur = session ?: return false
            val call = RenlelorConnectionService.currentActiveCall
            // An empty id is never current.
            cid.isNotEmpty() && id(call) == cid && SessionHealth.matches(ctx, cur) &&
                (!connected || call?.optString("status") == "connected")
        }

    fun awaitingAccept(cid: String): Boolean = synchronized(Prefs) { acceptIntent == cid }

    // O instante em que ESTA chamada conectou, se foi marcado aqui.
    fun conectadaDesde(cid: String): Long? = synchronized(Prefs) {
        conectadaEm?.takeIf { it.first == cid }?.second
    }

    private fun rememberEnd(cid: String) {
        terminal += cid
        // Mantém só os 256 encerramentos mais recentes.
        while (terminal.size > 256) terminal.remove(terminal.first())
    }

    // Há credencial de mídia: token de relay, cookie p2p ou fallback por WebSocket.
    private fun hasMedia(call: JSONObject): Boolean {
        val media = call.optJSONObject("media") ?: return false
        return media.optJSONObject("relay")?.optString("token").orEmpty().isNotEmpty() ||
            media.optJSONObject("p2p")?.optString("cookie").orEmpty().isNotEmpty() ||
            media.optBoolean("ws_fallback", false)
    }

    // Entrada única de eventos de chamada. Devolve o evento a repassar, ou null para descartá-lo.
    fun receive(ctx: Context, raw: JSONObject, s: SessionSnapshot,
                acceptedByRest: Boolean = false): JSONObject? = synchronized(Prefs) {
        if (!bind(ctx, s)) return null
        val cid = id(raw)
        if (cid.isEmpty()) return null
        val type = raw.optString("type")
        val mine = RenlelorConnectionService.currentActiveCall
        val sameCall = cid == id(mine)
        val active = mine?.optString("status").orEmpty()
        // The event belongs to our pending outgoing attempt: we are the caller, the callee is the
        // chosen peer, no other line is active, and the server id is unknown or equal.
        val outgoing = outgoingPeer.isNotEmpty() && raw.optString("caller_id") == s.userId &&
            raw.optString("callee_id") == outgoingPeer &&
            (mine == null || sameCall) &&
            (outgoingCallId.isEmpty() || outgoingCallId == cid)
        val outgoingSame = outgoing && outgoingCallId == cid
        // Um evento desta chamada também decide um fim pendente dela.
        pendentes.firstOrNull { it.cid == cid }?.let { decidePendente(ctx, it, s, CallEndRules.statusDoEvento(type)) }
        val alreadyEnded = cid in terminal
        // An id already ended is dropped, except for our own outgoing attempt once the server id
        // is known. That event falls through and is rewritten as call:ended.
        if (alreadyEnded && !outgoingSame) return null
        // On a line already connected here, answered_elsewhere refers to this device's own answer.
        if (type == "call:answered_elsewhere" && sameCall && active == "connected") return null
        // Any end, or any event for an ended id, clears outgoing and accept state and is
        // normalised to call:ended.
        if (type == "call:ended" || type == "call:answered_elsewhere" || alreadyEnded) {
            rememberEnd(cid)
            if (!sameCall && !outgoingSame) return null
            outgoingPeer = ""; outgoingAttempt = null; outgoingCallId = ""; acceptIntent = ""; accepting = false
            // Copies via toString so raw is not mutated. For an id already ended, media is
            // stripped.
            return JSONObject(raw.toString()).put("type", "call:ended")
                .put("status", when {
                    type == "call:answered_elsewhere" -> "answered_elsewhere"
                    alreadyEnded -> "ended"
                    else -> raw.optString("status", "ended")
                })
                .also { if (alreadyEnded) it.remove("media") }
        }
        return when (type) {
        "call:incoming" -> {
            // Uma só chamada por vez: ignora se já há outra ou uma tentativa de saída.
            if (outgoingPeer.isNotEmpty() || raw.optString("callee_id") != s.userId ||
                (mine != null && !sameCall) ||
                (sameCall && active in listOf("connected", "accepting"))) return null
            // A linha de toque não guarda `media`.
            JSONObject(raw.toString()).put("status", "ringing").also { it.remove("media") }
                .also { RenlelorConnectionService.currentActiveCall = it; return it }
        }
        "call:ringing" -> {
            if (!sameCall || active in listOf("connected", "accepting")) return null
            // sameCall implies mine is non-null, since cid is not empty.
            RenlelorConnectionService.currentActiveCall = JSONObject(mine.toString()).put("status", "ringing")
            return raw
        }
        // Mescla a mídia nova sobre a da chamada já conectada.
        "call:relay_update" -> {
            if (!sameCall || active != "connected") return null
            // New media keys replace old ones on a copy; keys absent from the update are kept.
            JSONObject(mine.toString()).also { call ->
                val media = JSONObject(mine?.optJSONObject("media")?.toString() ?: "{}")
                raw.optJSONObject("media")?.let { next -> next.keys().forEach { k -> media.put(k, next.get(k)) } }
                call.put("media", media)
            }.also { RenlelorConnectionService.currentActiveCall = it }
            return raw
        }
        "call:connected" -> {
            // Precedence: (!sameCall && !outgoing) || !hasMedia. A connected event without media
            // credentials is never accepted.
            if (!sameCall && !outgoing || !hasMedia(raw)) return null
            if (raw.optString("caller_id") == s.userId) {
                if (!outgoing) return null
                outgoingCallId = cid
            } else {
                // The callee side counts only after an accept tap for this id.
                if (raw.optString("callee_id") != s.userId || acceptIntent != cid) return null
                val answeredDeviceId = raw.optString("answered_device_id")
                // Once hello gave a device id, a connect answered by any other device is dropped.
                if (deviceId.isNotEmpty() && answeredDeviceId != deviceId) return null
                // With no device id known this is false, so only a REST-confirmed accept can
                // connect.
                val hasExplicitDevice = deviceId.isNotEmpty() && answeredDeviceId == deviceId
                // Sem confirmação pelo REST, exige o próprio device no evento.
                if (!acceptedByRest && !hasExplicitDevice) return null
            }
            // Eco do mesmo `connected` não reinicia a chamada.
            if (sameCall && active == "connected") return null
            accepting = false
            RenlelorConnectionService.currentActiveCall = JSONObject(raw.toString()).put("status", "connected")
            // elapsedRealtime is monotonic, so wall-clock changes do not skew the connected
            // duration.
            conectadaEm = Pair(cid, SystemClock.elapsedRealtime())
            return raw
        }
        "call:audio", "call:signal", "call:initiated" -> {
            if (type == "call:initiated") {
                // Só a própria tentativa de saída vira a linha ativa.
                if (!outgoing || (mine != null && !sameCall) ||
                    (sameCall && active == "connected")) return null
                outgoingCallId = cid
                RenlelorConnectionService.currentActiveCall = JSONObject(raw.toString())
                return raw
            }
            if (!sameCall || active != "connected") return null
            return raw
        }
        else -> return null
    }
}

    fun initiate(ctx: Context, peer: String): Boolean {
        val app = ctx.applicationContext
        if (peer.isBlank()) return false
        // Identity token for this attempt, compared by reference.
        val attempt = Any()
        // Reserva a tentativa sob o lock; o pedido HTTP corre fora dele.
        val snapshot = synchronized(Prefs) {
            val s = SessionHealth.capture(app) ?: return false
            // Only one call at a time: an active line or a pending outgoing attempt refuses a new
            // one.
            if (!bind(app, s) || RenlelorConnectionService.currentActiveCall != null ||
                    outgoingPeer.isNotEmpty()) return false
            outgoingPeer = peer
            outgoingAttempt = attempt
            outgoingCallId = ""
            s
        }
        Thread({
            try {
                val initiated = NetworkClient.initiateCallHttp(
                    snapshot.serverUrl, snapshot.userId, peer, snapshot.token)
                // A response without a type is typed from status: calling or ringing mean
                // initiated, anything else ended.
                if (!initiated.has("type")) {
                    initiated.put("type", if (initiated.optString("status") in listOf("calling", "ringing")) "call:initiated" else "call:ended")
                }
                val earlyEnd = synchronized(Prefs) {
                    val cid = id(initiated)
                    // A regra decide entre despachar, pedir o fim ou só registrar, conforme a
                    // tentativa ainda ser a atual ou ter sido cancelada.
                    val resposta = CallEndRules.naResposta(
                        outgoingAttempt == attempt, canceladas.remove(attempt),
                        initiated.optString("type") == "call:initiated")
                    if (resposta == CallEndRules.NaResposta.DESPACHA) {
                        // If the session changed meanwhile, nothing is dispatched.
                        if (bind(app, snapshot)) {
                            if (cid.isEmpty() || initiated.optString("caller_id") != snapshot.userId ||
                                    initiated.optString("callee_id") != peer ||
                                    (outgoingCallId.isNotEmpty() && outgoingCallId != cid)) {
                                // The thrown exception lands in the catch below and goes to fail
                                // as an outgoing error.
                                error("O servidor não confirmou a identidade desta chamada.")
                            }
                            outgoingCallId = cid
                            RenlelorConnectionService.dispatchCallEvent(app, initiated, snapshot)
                        }
                    }
                    val dona = cid.isNotEmpty() && initiated.optString("caller_id") == snapshot.userId &&
                        initiated.optString("callee_id") == peer
                    if (dona && resposta in listOf(CallEndRules.NaResposta.PEDE_O_FIM,
                                                   CallEndRules.NaResposta.SO_GUARDA)) {
                        // Marked ended so late events for this id are dropped.
                        rememberEnd(cid); RenlelorConnectionService.marcaEncerrada(cid)
                    }
                    if (dona && resposta == CallEndRules.NaResposta.PEDE_O_FIM) cid else ""
                }
                // Runs outside the lock and only asks the server; the local line is untouched.
                if (earlyEnd.isNotEmpty()) end(app, earlyEnd, false, snapshot)
            } catch (e: Exception) {
                synchronized(Prefs) { canceladas.remove(attempt) }
                fail(app, snapshot, "", e, outgoingRequest = attempt)
            }
        }, "RenlelorCallInitiate").start()
        return true
    }

    fun accept(ctx: Context, cid: String): Boolean {
        val app = ctx.applicationContext
        val snapshot = synchronized(Prefs) {
            val s = SessionHealth.capture(app) ?: return false
            val call = RenlelorConnectionService.currentActiveCall ?: return false
            if (!isCurrent(app, cid) || call.optString("callee_id") != s.userId ||
                    call.optString("status") !in listOf("calling", "ringing", "accepting") ||
                    accepting) return false
            acceptIntent = cid; accepting = true
            // Mutates the shared line in place. While accepting, incoming and ringing events for
            // it are ignored.
            call.put("status", "accepting")
            AudioCallEngine.stopRinging()
            EventBus.postCallEvent("call:accepting", JSONObject(call.toString()))
            s
        }
        // Repete uma vez só em falha de transporte (IOException que não é resposta HTTP).
        Thread({
            // At most two attempts.
            for (attemptCount in 0..1) {
                // Stops if the accept was ended, connected by an event, or the session changed.
                if (!acceptPending(app, snapshot, cid)) return@Thread
                try {
                    val accepted = NetworkClient.acceptCallHttp(snapshot.serverUrl, cid, snapshot.userId,
                        snapshot.token)
                    synchronized(Prefs) {
                        // Rechecked under the lock because a connected event may have arrived
                        // during the request.
                        if (acceptPending(app, snapshot, cid)) {
                            if (id(accepted) != cid || !hasMedia(accepted) ||
                                    accepted.optString("callee_id") != snapshot.userId ||
                                    (deviceId.isNotEmpty() && accepted.optString("answered_device_id") != deviceId)) {
                                error("O servidor não confirmou o áudio deste aparelho.")
                            }
                            RenlelorConnectionService.dispatchCallEvent(app,
                                accepted.put("type", "call:connected"), snapshot, true)
                        }
                    }
                } catch (e: Exception) {
                    val transportFailure = e is IOException && e !is NetworkClient.HttpFailure
                    // Retries only on the first try, for transport errors, while the accept is
                    // still pending. HTTP failures go straight to fail.
                    if (attemptCount == 0 && transportFailure && acceptPending(app, snapshot, cid)) continue
                    fail(app, snapshot, cid, e, acceptRequest = true)
                }
                return@Thread
            }
        }, "RenlelorCallAccept").start()
        return true
    }

    // O atender desta chamada ainda está em curso, na mesma sessão, e ela não conectou.
    private fun acceptPending(ctx: Context, s: SessionSnapshot, cid: String): Boolean = synchronized(Prefs) {
        session == s && SessionHealth.matches(ctx, s) && acceptIntent == cid && accepting &&
            cid !in terminal && isCurrent(ctx, cid) && !isCurrent(ctx, cid, true)
    }

    // Com `soNoServidor`, só pede o fim ao servidor, sem mexer na linha local.
    fun end(ctx: Context, idDaTela: String, reject: Boolean, soNoServidor: SessionSnapshot? = null,
            desdeMs: Long? = null, fimLocal: String = "ended"): Boolean {
        val app = ctx.applicationContext
        // With an owner session there are no local checks and no local dispatch.
        val alvo = if (soNoServidor != null) {
            Triple(soNoServidor, idDaTela,
                if (reject) "rejected" else "hangup")
        } else synchronized(Prefs) {
            val s = SessionHealth.capture(app) ?: return false
            val cid = when (CallEndRules.noToque(
                if (reject) CallEndRules.Toque.RECUSAR else CallEndRules.Toque.DESLIGAR,
                idDaTela, outgoingAttempt != null, outgoingCallId)) {
                CallEndRules.NoToque.PELO_ID_DA_TELA -> idDaTela
                CallEndRules.NoToque.PELO_ID_DA_TENTATIVA -> outgoingCallId
                CallEndRules.NoToque.CANCELA_A_TENTATIVA -> {
                    // The cancel mark lets the late HTTP response in initiate see the attempt as
                    // cancelled. Nothing was sent to the server, hence false.
                    outgoingAttempt?.let(canceladas::add)
                    // A resposta atrasada desta tentativa não encontra mais a reserva.
                    outgoingPeer = ""; outgoingAttempt = null; outgoingCallId = ""
                    return false
                }
                CallEndRules.NoToque.NADA -> return false
            }
            val call = RenlelorConnectionService.currentActiveCall ?: return false
            if (!isCurrent(app, cid)) return false
            val acao = if (reject) CallEndRules.Toque.RECUSAR else CallEndRules.Toque.DESLIGAR
            val callerId = call.optString("caller_id")
            val calleeId = call.optString("callee_id")
            val status = call.optString("status")
            val decisao = CallEndRules.decide(acao, status, callerId == s.userId, calleeId == s.userId)
            if (!decisao.encerraAgora) return false
            val ended = JSONObject().put("type", "call:ended")
                .put("call_id", cid).put("status", if (reject) "rejected" else fimLocal)
            RenlelorConnectionService.dispatchCallEvent(app, ended, s)
            // Sem motivo, não há nada a pedir ao servidor.
            Triple(s, cid, decisao.motivo ?: return true)
        }
        val s = alvo.first
        val cid = alvo.second
        val motivo = alvo.third
        Thread({
            var tries = 0
            // PARA stops and SESSAO expires the session. Other failures back off until
            // esperaAntesDa returns null, then the end becomes pending.
            while (true) {
                try {
                    NetworkClient.endCallHttp(s.serverUrl, cid, s.userId, motivo, s.token)
                    return@Thread
                } catch (e: Exception) {
                    val falha = CallEndRules.aposFalha(
                        (e as? NetworkClient.HttpFailure)?.status)
                    when (falha) {
                        CallEndRules.AposFalha.PARA -> return@Thread
                        // A credencial caiu: a sessão expira.
                        CallEndRules.AposFalha.SESSAO -> {
                            SessionHealth.expire(app, s)
                            return@Thread
                        }
                        else -> {
                            tries += 1
                            val pausa = CallEndRules.esperaAntesDa(tries)
                                ?: break // esgotou: vira pendência
                            // An interrupt ends the thread without storing a pending end.
                            try { Thread.sleep(pausa) } catch (ie: InterruptedException) { return@Thread }
                        }
                    }
                }
            }
            Log.w("RenlelorCall", "end request gave up")
            guardaPendente(cid, motivo, s, desdeMs)
        }, "RenlelorCallEnd").start()
        return true
    }

    // Só a chamada atual, ainda viva, pode virar aviso ou queda.
    private fun fail(ctx: Context, s: SessionSnapshot, cid: String, e: Exception, acceptRequest: Boolean = false,
                     outgoingRequest: Any? = null) {
        synchronized(Prefs) {
            // A sessão mudou durante o pedido: o erro não pertence mais a ela.
            if (!SessionHealth.matches(ctx, s)) return
            // 401 expires the session and posts no failure notice.
            if (e is NetworkClient.HttpFailure && e.status == 401) {
                SessionHealth.expire(ctx, s)
                return
            }
            if (cid.isEmpty()) {
                // Só a MESMA tentativa ainda viva conclui e avisa.
                if (outgoingAttempt != outgoingRequest || RenlelorConnectionService.currentActiveCall != null) return
                outgoingPeer = ""; outgoingAttempt = null; outgoingCallId = ""
            } else {
                if (!isCurrent(ctx, cid)) return
                if (acceptRequest) {
                    // Cleared even if an event already connected the line.
                    accepting = false
                    // Um evento já conectou esta linha.
                    if (isCurrent(ctx, cid, true)) return
                    // 404 or 409 ends the local line instead of reporting a failure.
                    if (e is NetworkClient.HttpFailure && e.status in listOf(404, 409)) {
                        // A oferta já não pode ser atendida: encerra a linha local.
                        RenlelorConnectionService.dispatchCallEvent(ctx, JSONObject()
                            .put("type", "call:ended").put("status", "ended").put("call_id", cid), s)
                        return
                    }
                    // Back to ringing so the user can tap accept again.
                    RenlelorConnectionService.currentActiveCall?.put("status", "ringing")
                }
            }
            // The notice reports the line's status, ringing if it has none, or ended when there is
            // no line.
            val current = RenlelorConnectionService.currentActiveCall
            EventBus.postCallEvent("call:action_failed", JSONObject()
                .put("call_id", cid)
                .put("status", current?.optString("status", "ringing") ?: "ended")
                .put("detail", "Não foi possível confirmar a chamada. Verifique a conexão e tente novamente."))
        }
    }
}

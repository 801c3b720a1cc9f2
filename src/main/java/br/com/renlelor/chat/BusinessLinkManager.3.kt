package br.com.renlelor.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal object BusinessLinkManager {

    /** Mitiga duplo resgate concorrente do mesmo link pendente. */
    private val redeemingInFlight = AtomicBoolean(false)

    /**
     * Interpreta o referrer do Play e extrai um único link de negócio.
     * Retorna o link aceito ou null se inválido.
     */
    fun parsePlayInstallReferrer(rawReferrer: String?): String? {
        if (rawReferrer == null) return null
        var decodedReferrer = rawReferrer.trim()
        if (decodedReferrer.isEmpty()) return null
        // Referrer sem `=` mas com `%` ainda está urlencoded: decodifica; em erro
        // preservamos o valor original.
        if (!decodedReferrer.contains('=') && decodedReferrer.contains('%')) {
            try {
                decodedReferrer = URLDecoder.decode(decodedReferrer, Charsets.UTF_8.name()).trim()
            } catch (_: Exception) {
                // mantém o valor original urlencoded
            }
        }
        // Payload compacto isolado (sem pares chave=valor) é validado diretamente.
        if (!decodedReferrer.contains('&') &&
            (decodedReferrer.startsWith("", ignoreCase = true) ||
                decodedReferrer.startsWith("", ignoreCase = true) ||
                decodedReferrer.startsWith("", ignoreCase = true))
        ) {
            return if (BusinessLinkManager.isValidCompactPayload(decodedReferrer)) "" + decodedReferrer else null
        }
        val params = decodedReferrer.split(*charArrayOf())
        val linksEncontrados = ArrayList<String>()
        val chavesVistas = HashSet<String>()
        var compactEmCamadas: String? = null
        var eic = ""
        var sigC = ""
        for (pair in params) {
            if (pair.isEmpty()) continue
            val kv = pair.split(*charArrayOf(), limit = 2)
            if (kv.size != 2) continue
            val key = kv[0].trim().lowercase(Locale.ROOT)
            if (key.isEmpty()) return null
            if (!chavesVistas.add(key)) return null // chave duplicada invalida o referrer
            val valor = try {
                URLDecoder.decode(kv[1].trim(), Charsets.UTF_8.name()).trim()
            } catch (_: Exception) {
                kv[1].trim()
            }
            when (key) {
                "c" -> { eic = valor; continue }
                "s" -> { sigC = valor; continue }
                "zbx_c" -> {
                    if (valor.isEmpty()) return null
                    compactEmCamadas = valor
                    continue
                }
            }
            if (key != "renlelor" && key != "zbx" && key != "zbx_link") continue
            if (valor.isEmpty()) return null
            linksEncontrados.add(valor)
        }
        compactEmCamadas?.let { linksEncontrados.add("" + it + ":" + eic + ":" + sigC) }
        if (linksEncontrados.size != 1) return null
        val extraido = linksEncontrados.single()
        if (extraido.startsWith("", ignoreCase = true) ||
            extraido.startsWith("", ignoreCase = true) ||
            extraido.startsWith("", ignoreCase = true)
        ) return if (BusinessLinkManager.isValidCompactPayload(extraido)) "" + extraido else null
        val temPrefixoSecundario = extraido.startsWith("", ignoreCase = true) || extraido.startsWith("", ignoreCase = true) || extraido.startsWith("", ignoreCase = true)
        if (temPrefixoSecundario) {
            val payloadLegado = extraido.substring(4)
            return if (BusinessLinkManager.isValidCompactPayload(payloadLegado)) "" + payloadLegado else null
        }
        // Qualquer outro formato passa pela validação geral de link.
        return if (isSupportedBusinessLink(extraido)) extraido else null
    }

    /**
     * Lê o link do Intent e persiste como pendente. Retorna true se capturou algo.
     */
    fun captureFromIntent(ctx: Context, intent: Intent?): Boolean {
        val link = BusinessLinkManager.extractLinkFromIntent(intent) ?: return false
        // Limpa o Intent para não reprocessar o mesmo link.
        try {
            intent?.data = null
            intent?.removeExtra("renlelor_business_link")
        } catch (_: Exception) {
        }
        val uid = Prefs.getUserId(ctx) ?: ""
        Prefs.setPendingBusinessLink(ctx, link, via = "app_link", targetUserId = uid, bindToCurrentUserIfUnset = true)
        Log.i(TAG, "Captured business link from Intent (via=app_link, activeUid=$uid)")
        return true
    }

    /**
     * Consulta o Play Install Referrer no máximo uma vez por instalação do app.
     */
    fun checkPlayInstallReferrerOnce(ctx: Context, onComplete: (() -> Unit)? = null) {
        if (Prefs.hasCheckedInstallReferrer(ctx)) {
            onComplete?.invoke()
            return
        }
        val appCtx = ctx.applicationContext
        // Garante `onComplete` no máximo uma vez mesmo se callbacks do OS duplicarem.
        val completed = AtomicBoolean(false)
        fun completeOnce() {
            if (completed.compareAndSet(false, true)) onComplete?.invoke()
        }
        val client = try {
            InstallReferrerClient.newBuilder(appCtx).build()
        } catch (t: Throwable) {
            Log.w(TAG, "InstallReferrer build failed: ${t.message}")
            completeOnce()
            return
        }
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val raw = client.installReferrer?.installReferrer
                                val link = BusinessLinkManager.parsePlayInstallReferrer(raw)
                                if (link != null) {
                                    Prefs.setPendingBusinessLink(appCtx, link, via = "play", bindToCurrentUserIfUnset = false)
                                    Log.i(TAG, "Captured business link from Play Install Referrer")
                                } else {
                                    Log.d(TAG, "Play referrer does not contain a zbx_link param")
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "InstallReferrer read error: ${e.message}")
                            }
                        }
                        else -> Log.d(TAG, "InstallReferrer not OK: $responseCode")
                    }
                    } finally {
                        try { client.endConnection() } catch (_: Throwable) { }
                        Prefs.markCheckedInstallReferrer(appCtx)
                        completeOnce()
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    Prefs.markCheckedInstallReferrer(appCtx)
                    try { client.endConnection() } catch (_: Throwable) { }
                    completeOnce()
                }
            })
        } catch (t: Throwable) {
            try { client.endConnection() } catch (_: Throwable) { }
            completeOnce()
        }
    }

    /**
     * Chave de idempotência derivada do usuário e do link.
     */
    fun buildIdempotencyKey(userId: String, link: String): String {
        val composta = "${userId.trim()}|${link.trim()}"
        return "" + NetworkClient.sha256Hex(composta.toByteArray(Charsets.UTF_8)).take(32)
    }

    /**
     * Erros definitivos de resgate.
     */
    fun isTerminalRedeemError(message: String?): Boolean {
        val (status, code) = NetworkClient.parseHttpError(message)
        // 409 por bloqueio próprio ou preview desatualizado não é terminal.
        if (status == 409 && (code == "blocked_by_you" || code == "preview_stale")) {
            return false
        }
        return status in listOf(400, 403, 404, 409, 410, 422)
    }

    fun processPendingBusinessLinkIfAny(
        activity: Activity,
        unblock: Boolean = false,
        expectedLinkId: String = "",
        expectedConfirm: String = "",
        linkDaPergunta: String = "",
        geracaoDaPergunta: Long = 0L,
        onCompleted: ((UserProfile, ChatMessage) -> Unit)? = null
    ) {
        processPendingLink(
            activity,
            unblockPedido = unblock,
            expectedLinkId = expectedLinkId,
            expectedConfirm = expectedConfirm,
            onCompleted = onCompleted,
            groupInviteConsent = null,
            linkDaPergunta = linkDaPergunta,
            geracaoDaPergunta = geracaoDaPergunta
        )
    }

    private fun checkGroupInviteStatus(preview: org.json.JSONObject) {
        // Já membro: não há convite a validar.
        if (preview.optBoolean("already_member")) return
        // Removido por um administrador.
        if (preview.optBoolean("removed")) {
            throw IllegalStateException(
                "HTTP 403: " + org.json.JSONObject()
                    .put("code", "removed_by_admin")
                    .put(
                        "detail",
                        "Um administrador removeu você deste grupo. Para voltar, peça a " +
                            "um administrador que adicione você."
                    )
            )
        }
        val status = preview.optString("status")
        if (status == "active") return
        val detailFallback = when (status) {
            "full" -> "O grupo chegou ao limite de participantes."
            "revoked" -> "Este convite foi cancelado."
            "expired" -> "Este convite expirou. Peça um novo a quem te enviou."
            "used_up" -> "Este convite já foi usado o número máximo de vezes."
            else -> "Este convite não está mais disponível."
        }
        // Usa o detail do servidor quando presente.
        val detail = preview.optString("detail").ifBlank { detailFallback }
        val httpCode = if (status == "full") 409 else 410
        throw IllegalStateException(
            "HTTP $httpCode: " + org.json.JSONObject()
                .put("detail", detail)
                .put("code", status)
        )
    }

    private fun processPendingLink(
        activity: Activity,
        unblockPedido: Boolean,
        expectedLinkId: String,
        expectedConfirm: String,
        onCompleted: ((UserProfile, ChatMessage) -> Unit)?,
        groupInviteConsent: GroupInviteConsent?,
        forceGroupConfirmation: Boolean = false,
        linkDaPergunta: String = "",
        geracaoDaPergunta: Long = 0L
    ) {
        val ctx = activity as Context
        val userId = Prefs.getUserId(ctx) ?: return
        if (userId.isEmpty()) return

        var pending = Prefs.getPendingBusinessLink(ctx) ?: return
        if (pending.targetUserId.isNotEmpty() && pending.targetUserId != userId) {
            // Link pendente vinculado a outra conta: não resgatar no login atual.
            Log.i(TAG, "Skipping pending business link bound to another account (${pending.targetUserId} != $userId)")
            return
        }
        if (pending.targetUserId.isEmpty()) {
            Prefs.bindPendingBusinessLinkToUser(ctx, userId)
        }
        pending = Prefs.getPendingBusinessLink(ctx) ?: return
        if (pending.targetUserId.isNotEmpty() && pending.targetUserId != userId) {
            return
        }

        // Decide se o resgate segue com desbloqueio.
        val unblockUsar = PerguntaDoBloqueio.comoSegue(
            unblockPedido, linkDaPergunta, geracaoDaPergunta,
            pending.link, pending.generation
        ) == PerguntaDoBloqueio.Segue.COM_UNBLOCK
        val geracaoAposDesbloqueio = pending.generation

        // Evita disparar várias threads de resgate em paralelo.
        if (!redeemingInFlight.compareAndSet(false, true)) return
        // Usa o token persistido; se vazio, o token atual do cliente de rede.
        val baseUrl = Prefs.getServerUrl(ctx)
        val persistedToken = Prefs.getAuthToken(ctx)
        val authToken = if (persistedToken.isNotEmpty()) persistedToken else NetworkClient.getCurrentAuthToken()
        val sessionKey = BusinessLinkManager.buildIdempotencyKey(
            userId,
            pending.link + if (unblockUsar) "|unblock" else ""
        )
        val linkPendente = pending.link
        val provenienciaDoLink = pending.via

        /** O pendente persistido ainda é o que esta tarefa possuía. */
        fun isStillCurrentIntent(
            activity: Activity,
            userId: String,
            baseUrl: String,
            generation: Long,
            link: String
        ): Boolean {
            val ctx = activity as Context
            if (Prefs.getUserId(ctx) != userId) return false
            if (Prefs.getServerUrl(ctx) != baseUrl) return false
            val current = Prefs.getPendingBusinessLink(ctx) ?: return false
            if (generation > 0L && current.generation != generation) return false
            if (current.link != link) return false
            if (current.targetUserId.isNotEmpty() && current.targetUserId != userId) return false
            return true
        }

        Thread({
            try {
                if (!isStillCurrentIntent(activity, userId, baseUrl, geracaoAposDesbloqueio, linkPendente)) return@Thread
                redeemPendingLink(
                    activity = activity,
                    linkPendente = linkPendente,
                    geracaoPendente = geracaoAposDesbloqueio,
                    baseUrlNoAtivo = baseUrl,
                    tokenNoAtivo = authToken,
                    usuarioNoAtivo = userId,
                    forcarConfirmacaoDeGrupo = forceGroupConfirmation,
                    groupInviteConsent = groupInviteConsent,
                    expectedLinkId = expectedLinkId,
                    expectedConfirm = expectedConfirm,
                    chaveIdem = sessionKey,
                    provenienciaDoLink = provenienciaDoLink,
                    unblockPedido = unblockUsar,
                    onCompleted = onCompleted
                )
            } finally {
                redeemingInFlight.set(false)
            }
        }, "RenlelorRedeemLink").start()
    }

    private const val TAG = ""
}

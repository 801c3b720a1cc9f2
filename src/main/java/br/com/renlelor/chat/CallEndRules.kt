package br.com.renlelor.chat

/**
 * A regra pura do fim de chamada.
 *
 * Só DECIDE, não faz: quem toca o `cid`, a tela, a rede e o cronograma
 * é quem chama.
 */
object CallEndRules {
    /** Status do fim de uma ligação que caiu. */
    const val CAIU = "dropped"

    /** Quantos fins pendentes ficam guardados, no máximo. */
    const val PENDENTES_MAX = 16

    /** Idade máxima de um fim pendente. */
    const val PENDENTE_VIDA_MS = 1_800_000L

    /** Tempo sem WS e sem sinal do par para dar a ligação como caída. */
    const val QUEDA_MS = 60_000L

    /**
     * O cronograma da rede: quando (em ms, desde o toque) cada tentativa
     * sai. `[0]` é o despacho de agora; os demais são as novas tentativas.
     */
    val TENTATIVAS_MS = listOf(0L, 2_000L, 6_000L)

    /** Nada a mandar. */
    private val NADA = Decisao(false, null, emptyList())

    /** Estados em que um fim pendente ainda deve ser reenviado. */
    private val VIVAS = setOf("calling", "ringing", "accepting", "connected")

    /** Estados do servidor em que a ligação segue viva. */
    val VIVAS_NO_SERVIDOR = setOf("calling", "ringing", "connected")

    /**
     * O que FAZER no instante do toque.
     *
     *  - [encerraAgora]: manda o fim para o servidor já.
     *  - [motivo]: o `reason` enviado.
     *  - [tentativasMs]: o cronograma das tentativas.
     */
    data class Decisao(
        val encerraAgora: Boolean,
        val motivo: String?,
        val tentativasMs: List<Long>,
    )

    /**
     * O que fazer com a resposta de um pedido de fim.
     *
     *  - [PEDE_O_FIM]: a tentativa foi cancelada e a ligação segue viva.
     *  - [SO_GUARDA]: a tentativa foi cancelada.
     *  - [DESPACHA]: a resposta é da tentativa atual.
     *  - [IGNORA]: nenhum dos casos acima.
     */
    enum class NaResposta { DESPACHA, PEDE_O_FIM, SO_GUARDA, IGNORA }

    /**
     * O que fazer depois de uma falha do pedido de fim.
     *
     *  - [TENTA_DE_NOVO]: qualquer falha não listada abaixo.
     *  - [PARA]: 404 e 409.
     *  - [SESSAO]: 401.
     */
    enum class AposFalha { TENTA_DE_NOVO, PARA, SESSAO }

    /**
     * A null status, meaning there was no HTTP answer, falls into the else branch and is retried.
     */
    fun aposFalha(httpStatus: Int?): AposFalha = when (httpStatus) {
        404, 409 -> AposFalha.PARA
        401 -> AposFalha.SESSAO
        else -> AposFalha.TENTA_DE_NOVO
    }

    /**
     * A espera desde a tentativa anterior.
     *
     *  - [tentativa]: o índice no cronograma (0 = o despacho de agora).
     *  - nulo quando o cronograma não tem essa [tentativa].
     */
    fun esperaAntesDa(tentativa: Int, tentativas: List<Long> = TENTATIVAS_MS): Long? {
        // A negative or past-the-end index returns null, which ends the schedule.
        if (tentativas.getOrNull(tentativa) == null) return null
        // The delay is counted from the previous slot, and slot 0 from zero. With TENTATIVAS_MS,
        // slot 1 waits 2000 ms and slot 2 waits 6000 - 2000 = 4000 ms.
        return tentativas[tentativa] - (tentativas.getOrNull(tentativa - 1) ?: 0L)
    }

    enum class Toque { RECUSAR, DESLIGAR }

    /**
     * Any ending decision always carries the full TENTATIVAS_MS schedule; NADA carries an empty
     * one.
     */
    fun decide(
        toque: Toque,
        status: String,
        souQuemLiga: Boolean,
        souQuemRecebe: Boolean,
    ): Decisao = when (toque) {
        // Only the receiver can reject, and only while the status is calling or ringing. Any other
        // case does nothing.
        Toque.RECUSAR ->
            if (souQuemRecebe && status in listOf("calling", "ringing"))
                // recusar é `rejected`
                Decisao(true, "rejected", TENTATIVAS_MS)
            else NADA

        // Conversa atendida, quem liga ou quem recebe aceitando: `hangup`.
        Toque.DESLIGAR ->
            if (status == "connected" || souQuemLiga ||
                (souQuemRecebe && status == "accepting"))
                // The caller ends with hangup in any status, even before the call connects.
                Decisao(true, "hangup", TENTATIVAS_MS)
            else NADA
    }

    /** Por qual id o toque encerra: o da tela, o da tentativa, ou nenhum. */
    fun noToque(
        toque: Toque,
        idDaTela: String,
        haTentativa: Boolean,
        idDaTentativa: String,
    ): NoToque = when {
        // A non-empty screen id wins over any attempt, whatever the kind of tap.
        idDaTela.isNotEmpty() -> NoToque.PELO_ID_DA_TELA
        // RECUSAR never acts through an attempt. With DESLIGAR and an attempt that has no id yet,
        // the attempt is cancelled instead.
        toque == Toque.DESLIGAR && haTentativa ->
            if (idDaTentativa.isEmpty()) NoToque.CANCELA_A_TENTATIVA
            else NoToque.PELO_ID_DA_TENTATIVA
        else -> NoToque.NADA
    }

    enum class NoToque { PELO_ID_DA_TELA, PELO_ID_DA_TENTATIVA, CANCELA_A_TENTATIVA, NADA }

    fun naResposta(daTentativaAtual: Boolean, daCancelada: Boolean, viva: Boolean): NaResposta = when {
        // The cancelled flag is checked before the current one, so a reply to a cancelled attempt
        // whose call is still live asks for the end.
        daCancelada && viva -> NaResposta.PEDE_O_FIM
        daCancelada -> NaResposta.SO_GUARDA
        daTentativaAtual -> NaResposta.DESPACHA
        else -> NaResposta.IGNORA
    }

    /** O que o fim pendente pede. */
    enum class Pendente { REENVIA, TIRA, FICA }

    /**
     * O que fazer com um fim pendente: vencido sai; na mesma sessão e com
     * o status do servidor conhecido, reenvia se a ligação segue viva.
     */
    fun oQueFazer(mesmaSessao: Boolean, idadeMs: Long, statusNoServidor: String?): Pendente =
        when {
            // Expiry is checked first, so a stale entry is removed even if the server still
            // reports the call as live.
            vencido(idadeMs) -> Pendente.TIRA
            // VIVAS also holds accepting, unlike VIVAS_NO_SERVIDOR. Any other known status removes
            // the entry; without the same session or a known status, the entry stays.
            mesmaSessao && statusNoServidor != null ->
                if (statusNoServidor in VIVAS) Pendente.REENVIA
                else Pendente.TIRA
            else -> Pendente.FICA
        }

    /** Um fim que ainda não chegou ao servidor. */
    data class FimPendente<S>(
        val cid: String,
        val motivo: String,
        val sessao: S,
        val desdeMs: Long,
    )

    /**
     * Guarda [novo] no lugar de outro do mesmo `cid`, tira os vencidos e
     * fica só com os [PENDENTES_MAX] mais recentes.
     */
    fun <S> guarda(lista: List<FimPendente<S>>, novo: FimPendente<S>, agoraMs: Long): List<FimPendente<S>> =
        (lista.filter { it.cid != novo.cid } + novo)
            .filter { !vencido(agoraMs - it.desdeMs) }
            .takeLast(PENDENTES_MAX)

    /** Fim pendente sem status do servidor: sai se vencido ou com 401. */
    fun semVista(idadeMs: Long, httpStatus: Int?): Pendente =
        if (!vencido(idadeMs) && httpStatus != 401) Pendente.FICA else Pendente.TIRA

    /**
     * O status de fim que o servidor conhece, quando a ligação aqui não
     * está tocando e lá já não está viva.
     */
    fun fimPelaConferencia(statusAqui: String, statusNoServidor: String?): String? =
        if (statusAqui != "ringing" &&
            !statusNoServidor.isNullOrBlank() &&
            statusNoServidor !in VIVAS_NO_SERVIDOR
        ) statusNoServidor
        else null

    /** A ligação conectada caiu: WS e par calados há [QUEDA_MS] ou mais. */
    fun ligacaoCaiu(
        status: String,
        agoraMs: Long,
        wsCaidoDesdeMs: Long,
        ultimoDoParMs: Long,
    ): Boolean =
        status == "connected" &&
            wsCaidoDesdeMs > 0 &&
            agoraMs - wsCaidoDesdeMs >= QUEDA_MS &&
            agoraMs - ultimoDoParMs >= QUEDA_MS

    /** O último sinal do par: o do motor, se de pé; senão, o da conexão. */
    fun referenciaDoPar(
        motorDePe: Boolean,
        ultimoDoMotorMs: Long,
        conectadaEmMs: Long?,
    ): Long? =
        if (motorDePe) ultimoDoMotorMs else conectadaEmMs

    /** O texto do aviso no fim da ligação. */
    fun avisoDoFim(estadoDaTela: String, statusDoFim: String): String = when {
        // The screen state outranks the end status, so a call answered elsewhere never shows the
        // dropped text.
        estadoDaTela == "answered_elsewhere" -> "Atendida em outro aparelho"
        statusDoFim == CAIU -> "A ligação caiu."
        else -> "Chamada encerrada"
    }

    /** Uma chamada que chega já encerrada é recusada. */
    fun recusaNoWs(type: String, jaEncerrada: Boolean): Boolean =
        type == "call:incoming" && jaEncerrada

    /** O status que cada evento de chamada implica. */
    fun statusDoEvento(type: String): String? = when (type) {
        "call:incoming" -> "ringing"
        "call:ringing" -> "ringing"
        "call:connected" -> "connected"
        "call:ended" -> "ended"
        else -> null
    }

    /** Quanto a tela espera antes de fechar. */
    fun prazoDoFechamento(caiu: Boolean): Long = if (caiu) 3_000L else 900L

    // Idade negativa ou acima de PENDENTE_VIDA_MS conta como vencida.
    fun vencido(idadeMs: Long): Boolean = idadeMs !in 0..PENDENTE_VIDA_MS
}

package br.com.renlelor.chat

/**
 * Decide quando a tela de chamada deve SAIR do ar.
 */
object CallCloseRules {
    /** Os estados em que a ligação terminou de fato. */
    private val TERMINAIS = setOf("ended", "answered_elsewhere")

    /**
     * Este agendamento ainda manda nesta tela?
     *
     * O agendamento TEM de ser o da tela mostrada agora e o estado TEM de
     * ser terminal.
     */
    fun fechaAgendado(
        agendadoPara: String,
        mostraAgora: String,
        estado: String,
    ) = agendadoPara == mostraAgora && estado in TERMINAIS

    /**
     * O evento de fim encerra esta tela?
     *
     * Ids vazios e os de self-test nunca encerram; fora isso, só o id da
     * própria tela.
     */
    fun encerraTela(idDaTela: String, idQueAcabou: String) =
        idQueAcabou.isNotEmpty() &&
            !idQueAcabou.startsWith("self-test-call") &&
            idDaTela == idQueAcabou
}

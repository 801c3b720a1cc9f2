package br.com.renlelor.chat

/**
 * Quando o serviço em primeiro plano se REAFIRMA.
 *
 * Na CRIAÇÃO e no FIM da chamada sempre; nos demais momentos só quando
 * não há chamada ativa promovida.
 */
object CallFgsRules {
    /** O momento em que a reafirmação é considerada. */
    enum class Momento {
        CRIACAO,
        COMANDO,
        WS_CONECTOU,
        WS_CAIU,
        TOQUE_DE_OUTRA,
        TROCA_DE_CONTA,
        FIM_DA_CHAMADA,
        FALHA_DA_PROMOCAO,
    }

    /** Deve reafirmar neste [momento]? */
    fun reafirmaNoMomento(momento: Momento, promovida: Boolean, chamadaAtiva: Boolean): Boolean =
        when (momento) {
            // Creation and call end reaffirm even during an active promoted call. Every other
            // moment is blocked only when the call is both promoted and active.
            Momento.CRIACAO, Momento.FIM_DA_CHAMADA -> true
            else -> podeReafirmarOcioso(promovida, chamadaAtiva)
        }

    /** Pode reafirmar, a não ser que esteja promovida com chamada ativa. */
    fun podeReafirmarOcioso(promovida: Boolean, chamadaAtiva: Boolean): Boolean =
        !(promovida && chamadaAtiva)
}

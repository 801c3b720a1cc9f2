/*
 * Returns USAR only for the current generation with a valid session, otherwise FECHAR.
 */
package br.com.renlelor.chat

object ConexaoDaGeracao {
    enum class Acao { USAR, FECHAR }

    fun aoConectarOuReceber(
        minhaGeracao: Int,
        geracaoAtual: Int,
        sessaoValida: Boolean
    ) = if (minhaGeracao == geracaoAtual && sessaoValida) Acao.USAR else Acao.FECHAR
}

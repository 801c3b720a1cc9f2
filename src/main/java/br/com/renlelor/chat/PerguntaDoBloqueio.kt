package br.com.renlelor.chat

/**
 * Como e por QUAL NOME se pergunta sobre um desbloqueio ao enviar uma
 * mensagem a um contato bloqueado.
 */
object PerguntaDoBloqueio {

    /** O texto EXIBIDO: "...tinha bloqueado {nome}. Deseja desbloquear, ...". Com nome
     *  não em branco; senão o texto NEUTRO [SEM_NOME]. */
    fun texto(nome: String?): String =
        if (!nome.isNullOrBlank()) "Você tinha bloqueado ${nome}. Deseja desbloquear, adicionar aos Confiáveis (✓) e enviar Oi 👋?" else SEM_NOME

    /**
     * This text is used when texto gets a null or blank name, for example when nome finds neither
     * a nickname nor a server name.
     */
    const val SEM_NOME: String = "Você tinha bloqueado este contato. Deseja desbloquear, adicionar aos Confiáveis (✓) e enviar Oi 👋?"

    /**
     * O que é MOSTRADO como nome: o APELIDO quando houver, senão o nome vindo do
     * servidor; sem nenhum dos dois, null (texto neutro). Em branco (espaços) conta como vazio.
     */
    fun nome(apelido: String?, nomeDoServidor: String?): String? =
        apelido?.trim()?.takeIf { it.isNotEmpty() } ?: nomeDoServidor?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Como a RETOMADA do envio deve seguir após o diálogo ser respondido: com unblock só
     * se ele foi pedido, o link da pergunta não é vazio e link e geração da pergunta são
     * os mesmos que os pendentes; senão sem unblock.
     */
    fun comoSegue(
        unblockPedido: Boolean,
        linkDaPergunta: String,
        geracaoDaPergunta: Long,
        linkPendente: String,
        geracaoPendente: Long
    ): Segue =
        if (unblockPedido && linkDaPergunta.isNotEmpty() &&
            linkDaPergunta == linkPendente && geracaoDaPergunta == geracaoPendente
        ) Segue.COM_UNBLOCK else Segue.SEM_UNBLOCK

    /**
     * COM_UNBLOCK needs all of these: an unblock request, a non-empty link, and a link and
     * generation equal to the pending ones. For example, question generation 3 against pending
     * generation 4 gives SEM_UNBLOCK.
     */
    enum class Segue { COM_UNBLOCK, SEM_UNBLOCK }
}

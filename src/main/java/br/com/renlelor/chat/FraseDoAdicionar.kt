package br.com.renlelor.chat

/**
 * Camada pura das frases e do desfecho do adicionar-contato.
 *
 * "Pura" aqui quer dizer: não importa NADA do Android. Só recebe o status HTTP, o
 * `code` do servidor e a frase genérica de quem chama — e devolve a frase a mostrar.
 */
object FraseDoAdicionar {

    /** O `code` do servidor que indica o bloqueio.
     *  Comparar por ele — não pela frase. */
    const val CODIGO_DO_BLOQUEIO = "blocked_by_you"

    /** A frase quando É o usuário que bloqueou. Carrega a pista do que fazer:
     *  "no perfil dele". */
    const val VOCE_BLOQUEOU =
        "Você bloqueou este contato. Desbloqueie no perfil dele."

    /** O aviso genérico de falha ao adicionar um código. */
    const val AVISO_GENERICO =
        "Não foi possível adicionar este código. Confira e tente novamente."

    /**
     * Devolve a frase a mostrar.
     *
     * Decide pelo PAR, não por um lado só: o `409` com este `code` específico.
     */
    fun frase(status: Int, codigo: String, outra: String): String =
        if (status == 409 && codigo == CODIGO_DO_BLOQUEIO) {
            // Both parts must match. A 409 with any other code, or this code with another status,
            // keeps the caller's phrase.
            VOCE_BLOQUEOU
        } else {
            // The caller's text comes back unchanged, including when the code is empty.
            outra
        }

    /** Diz se a resposta era o bloqueio feito pelo próprio usuário. */
    fun voceBloqueou(status: Int, codigo: String): Boolean =
        status == 409 && codigo == CODIGO_DO_BLOQUEIO
}

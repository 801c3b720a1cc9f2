package br.com.renlelor.chat

object CallScreenRules {
    /**
     * An empty id, a self-test call or the current call never closes the screen.
     */
    fun fechaAoVoltar(callId: String, chamadaAtual: Boolean): Boolean {
        return callId.isNotEmpty() &&
            !callId.startsWith("self-test-call") &&
            !chamadaAtual
    }

    // O cronometro so zera quando a tela recebe uma chamada DIFERENTE da anterior.
    fun zeraCronometro(callIdAnterior: String, callIdNovo: String): Boolean {
        return callIdAnterior != callIdNovo
    }
}

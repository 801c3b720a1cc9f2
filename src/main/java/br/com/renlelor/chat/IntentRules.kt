package br.com.renlelor.chat

/**
 * Decisão PURA de intenção de abertura, testável em JVM.
 *
 * REGRA: "tap FRESCO" só vale na PRIMEIRA criação e quando a intenção não carrega
 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY (intenção revivida de uma tarefa ressuscitada).
 */
object IntentRules {
    /** FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY — o Android marca a intenção de uma tarefa ressuscitada. */
    const val FLAG_LAUNCHED_FROM_HISTORY: Int = 0x00100000

    /** O tap é um launch fresco? Só na 1ª criação E sem a flag de histórica. */
    fun tapIsFresh(firstCreation: Boolean, intentFlags: Int): Boolean =
        firstCreation && (intentFlags and FLAG_LAUNCHED_FROM_HISTORY) == 0
}

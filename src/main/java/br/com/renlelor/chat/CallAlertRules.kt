package br.com.renlelor.chat

/**
 * A regra pura do aviso de chamada que chega.
 *
 * Escolhe o canal do aviso conforme o app já esteja tocando ou não.
 */
object CallAlertRules {
    /**
     * Qual aviso esta chamada merece.
     *
     *  - [Canal.SEM_SOM] → o app já toca; o aviso tira som e vibração.
     *  - [Canal.RESERVA_COM_SOM] → o app não toca; o aviso leva o som.
     */
    fun avisoDaChamadaQueChega(appTocando: Boolean): Aviso {
        val canal = if (appTocando) Canal.SEM_SOM else Canal.RESERVA_COM_SOM
        // The second field always equals appTocando, so SEM_SOM always comes with tiraSomEVibracao
        // true, and the backup channel with false.
        return Aviso(canal, appTocando)
    }

    enum class Canal { SEM_SOM, RESERVA_COM_SOM }

    data class Aviso(val canal: Canal, val tiraSomEVibracao: Boolean)
}

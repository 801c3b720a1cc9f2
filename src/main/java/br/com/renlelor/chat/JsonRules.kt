package br.com.renlelor.chat

/**
 * Regras PURAS de parsing do JSON do app, fora do android.jar pra ser testáveis em JVM.
 */
object JsonRules {

    /**
     * Resolve o group_id SEM grupo: null de verdade ou a STRING literal "null" viram "" —
     * e "" significa chat direto. Qualquer outro valor é devolvido como está.
     */
    fun semGrupo(bruto: String?): String =
        if (bruto == null || bruto == "null") "" else bruto
}

/*
 * Picks the end reason the local user reports when leaving a call, or returns null when no reason
 * should be sent.
 */
package br.com.renlelor.chat

object CallSwitchRules {
    const val DESLIGA = "hangup"
    const val RECUSA = "rejected"

    fun motivoDoFim(
        callId: String,
        status: String,
        callerId: String,
        calleeId: String,
        euId: String
    ): String? {
        if (callId.isEmpty() ||
            callId.startsWith("self-test-call") ||
            euId.isEmpty() ||
            (euId != callerId && euId != calleeId)
        ) {
            return null
        }

        // For example, a callee leaving a call still in "ringing" gets RECUSA, while the caller,
        // or a callee in any other status, gets DESLIGA.
        return if (euId == calleeId && status in listOf("calling", "ringing")) {
            RECUSA
        } else {
            DESLIGA
        }
    }
}

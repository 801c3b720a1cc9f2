/*
 * Links the Telecom callbacks for one call id to the app's call state. Each callback runs the
 * framework default first, then either completes a pending self-test or acts on CallSession.
 * runCatching discards any exception.
 */
package br.com.renlelor.chat

import android.content.Context
import android.telecom.Connection

/**
 * Per-call Telecom [Connection] for Renlelor calls.
 *
 * Keeping one connection per in-memory [CallSession.id] lets the Telecom framework and
 * AudioManager distinguish simultaneous ringing calls.
 */
class RenlelorTelecomConnection(
    private val appCtx: Context,
    val callId: String,
) : Connection() {

    override fun onShowIncomingCallUi() {
        runCatching {
            super.onShowIncomingCallUi()
            val call = RenlelorConnectionService.getCurrentActiveCall()
            // The UI opens only if the active call still carries this connection's id. A
            // connection for another ringing call does nothing here.
            if (CallSession.id(call) == callId && call != null) {
                RenlelorConnectionService.launchFullScreenCallUi(appCtx, call, true)
            }
        }
    }

    override fun onAnswer() {
        runCatching {
            super.onAnswer()
            // A self-test for this id takes the answer, so CallSession is left untouched.
            if (RenlelorConnectionService.completeSelfTest(appCtx, callId)) return
            // The full-screen UI is launched only when accept reports success.
            if (CallSession.accept(appCtx, callId)) {
                val call = RenlelorConnectionService.getCurrentActiveCall()
                if (call != null) RenlelorConnectionService.launchFullScreenCallUi(appCtx, call, true)
            }
        }
    }

    override fun onReject() {
        runCatching {
            super.onReject()
            if (RenlelorConnectionService.completeSelfTest(appCtx, callId)) return
            CallSession.end(appCtx, callId, true)
        }
    }

    override fun onDisconnect() {
        runCatching {
            super.onDisconnect()
            if (RenlelorConnectionService.completeSelfTest(appCtx, callId)) return
            // onDisconnect passes false to end, while onReject passes true.
            CallSession.end(appCtx, callId, false)
        }
    }
}

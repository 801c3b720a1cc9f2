/*
 * Registers a self-managed VoIP phone account with Android Telecom and builds the Connection
 * objects Telecom asks for on incoming and outgoing calls. reportIncomingCallToTelecom registers
 * the account and asks TelecomManager to add a call. Telecom then calls onCreateIncomingConnection
 * back with the same extras. The companion holds shared state, activeConnection and
 * allConnections, and each creation callback clears it through markCallEnded before it tracks its
 * new connection. Failures are logged or swallowed, so callers keep their own non-Telecom path.
 */
package br.com.renlelor.chat

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * RENLELOR CHAT — TelecomManager
 *
 * Este serviço ajuda o Android a tratar a chamada como chamada VoIP.
 * Safe fallback: if anything inside Telecom fails, the normal full-screen intent continues.
 */
class RenlelorTelecomService : ConnectionService() {

    companion object {
        private const val TAG = "RenlelorTelecom"
        private const val ACCOUNT_ID = "RenlelorChatVoIP"
        /**
         * Volatile, so a write on one thread is seen by markCallConnected or markCallEnded running
         * on another.
         */
        @Volatile var activeConnection: RenlelorTelecomConnection? = null
        /**
         * Copy-on-write set, so markCallEnded can copy and clear it while a creation callback adds
         * to it.
         */
        private val allConnections = CopyOnWriteArraySet<RenlelorTelecomConnection>()

        /**
         * Built only from this service's component and a fixed id, so every call returns an equal
         * handle, which registration and addNewIncomingCall both need.
         */
        fun getPhoneAccountHandle(ctx: Context): PhoneAccountHandle {
            val component = ComponentName(ctx, RenlelorTelecomService::class.java)
            return PhoneAccountHandle(component, ACCOUNT_ID)
        }

        fun registerPhoneAccountIfNeeded(ctx: Context) {
            try {
                val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                val handle = getPhoneAccountHandle(ctx)
                // Self-managed means the app shows its own call UI. Both the tel scheme and the
                // custom "renlelor" scheme are accepted.
                val account = PhoneAccount.builder(handle, "MapoChat")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .addSupportedUriScheme("renlelor")
                    .build()
                tm.registerPhoneAccount(account)
            } catch (e: Exception) {
                // Exceptions such as a missing telecom service are only logged; callers are not
                // told that registration failed.
                Log.w(TAG, "registerPhoneAccount note: ${e.message}")
            }
        }

        fun reportIncomingCallToTelecom(ctx: Context, callJson: JSONObject) {
            try {
                // Cancels any connection still tracked from an earlier call before a new one is
                // reported.
                markCallEnded(null, DisconnectCause.CANCELED)
                registerPhoneAccountIfNeeded(ctx)
                val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                val handle = getPhoneAccountHandle(ctx)
                // These keys are read back in the creation callbacks. A JSON without caller_phone
                // gives the address tel:0000, and one without caller_name gives "Contato".
                val extras = Bundle().apply {
                    putString("call_id", callJson.optString("call_id", ""))
                    putString("caller_id", callJson.optString("caller_id", ""))
                    putString("caller_name", callJson.optString("caller_name", "Contato"))
                    putString("caller_phone", callJson.optString("caller_phone", ""))
                    putParcelable(
                        TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                        Uri.fromParts(PhoneAccount.SCHEME_TEL, callJson.optString("caller_phone", "0000"), null)
                    )
                }
                // Telecom answers asynchronously by calling onCreateIncomingConnection on this
                // service.
                tm.addNewIncomingCall(handle, extras)
            } catch (e: Exception) {
                Log.w(TAG, "addNewIncomingCall fallback to FullScreenIntent: ${e.message}")
            }
        }

        fun markCallConnected(callId: String) {
            try {
                // Acts only when the tracked connection's callId equals the given id. With no
                // tracked connection or a different id, nothing happens.
                activeConnection?.takeIf { it.callId == callId }?.setActive()
            } catch (_: Exception) {}
        }

        /** Disconnects and destroys every tracked connection, then clears the tracking state. */
        fun markCallEnded(ctx: Context? = null, causeCode: Int = DisconnectCause.LOCAL) {
            try {
                // A LinkedHashSet removes the duplicate when activeConnection is also in
                // allConnections, so each connection is disconnected once, with the active one
                // first.
                val connections = LinkedHashSet<RenlelorTelecomConnection>()
                activeConnection?.let { connections.add(it) }
                connections.addAll(allConnections)
                allConnections.clear()
                activeConnection = null
                for (connection in connections) {
                    // Each call has its own try, so a connection that throws does not stop the
                    // rest. Every connection gets setDisconnected before destroy.
                    try {
                        connection.setDisconnected(DisconnectCause(causeCode))
                    } catch (_: Throwable) {}
                    try {
                        connection.destroy()
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
            // Repeated outside the try, so the tracking state ends up cleared even if building the
            // snapshot throws.
            activeConnection = null
            allConnections.clear()
        }
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // Locks Prefs, so the two creation callbacks, and any other code that locks Prefs, cannot
        // interleave.
        return synchronized(Prefs) {
            try {
                val extras = request?.extras ?: Bundle()
                val callId = extras.getString("call_id", "")
                // The inline synchronized lets this return leave the whole method and release the
                // lock. It rejects any call_id that is neither the current session nor the current
                // self test, including an empty one.
                if (!CallSession.isCurrent(this, callId) && !RenlelorConnectionService.isCurrentSelfTest(callId)) {
                    return Connection.createCanceledConnection()
                }
                val callerName = extras.getString("caller_name", "Contato")
                val callerPhone = extras.getString("caller_phone", "")
                markCallEnded(null, DisconnectCause.CANCELED)
                val connection = RenlelorTelecomConnection(applicationContext, callId)
                connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
                connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
                // An empty caller_phone falls back to the same fixed number used when the call was
                // reported.
                connection.setAddress(
                    Uri.fromParts(PhoneAccount.SCHEME_TEL, if (callerPhone.isNotEmpty()) callerPhone else "0000", null),
                    TelecomManager.PRESENTATION_ALLOWED
                )
                connection.setAudioModeIsVoip(true)
                // If the shared call state already says "connected", the connection starts active
                // instead of ringing.
                if (RenlelorConnectionService.getCurrentActiveCall()?.optString("status") == "connected") {
                    connection.setActive()
                } else {
                    connection.setRinging()
                }
                // Tracked only after setup succeeds, so markCallEnded and markCallConnected can
                // reach it.
                RenlelorTelecomService.allConnections.add(connection)
                activeConnection = connection
                connection
            } catch (e: Throwable) {
                Log.w(TAG, "onCreateIncomingConnection fallback: ${e.message}")
                // On any throw, Telecom gets a canceled connection instead of an exception.
                Connection.createCanceledConnection()
            }
        }
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        return synchronized(Prefs) {
            try {
                val extras = request?.extras ?: Bundle()
                val callId = extras.getString("call_id", "")
                if (!CallSession.isCurrent(this, callId) && !RenlelorConnectionService.isCurrentSelfTest(callId)) {
                    return Connection.createCanceledConnection()
                }
                // Any earlier connection is cancelled first, just as on the incoming path.
                markCallEnded(null, DisconnectCause.CANCELED)
                val connection = RenlelorTelecomConnection(applicationContext, callId)
                connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
                connection.setAudioModeIsVoip(true)
                // Starts in the dialing state; markCallConnected moves it to active once its call
                // id matches.
                connection.setDialing()
                RenlelorTelecomService.allConnections.add(connection)
                activeConnection = connection
                connection
            } catch (e: Throwable) {
                Log.w(TAG, "onCreateOutgoingConnection fallback: ${e.message}")
                Connection.createCanceledConnection()
            }
        }
    }
}

package br.com.renlelor.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import org.json.JSONObject

/**
 * Receives UnifiedPush messages delivered by the installed distributor.
 *
 * - validate install token (anti-spoof broadcasts)
 * - bind to the stored auth token before handing off sync work
 * - short wake lock + immediate foreground sync trigger (no long work in receiver)
 */
class RenlelorPushReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "RenlelorPush"
        const val ACTION_UP_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_UP_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_PUSH_WAKE = "br.com.renlelor.chat.ACTION_PUSH_WAKE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return

        // Short wake lock — we must not hold it long from a receiver.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenlelorChat::PushWakeLock")
        // The 10 * 1000 ms timeout lets the lock drop by itself even when it is never released.
        wl.acquire(10 * 1000L)
        // Once the service has been started the lock is left to its timeout.
        var keepWakeLock = false

        try {
            // This is set before either branch, so the endpoint sync and the started service both
            // use the stored auth token.
            NetworkClient.setCurrentAuthToken(Prefs.getAuthToken(context))

            if (action == ACTION_UP_NEW_ENDPOINT) {
                val expectedToken = Prefs.getOrCreateUnifiedPushConnectorToken(context)
                val incomingToken = intent.getStringExtra("token") ?: ""
                val endpoint = intent.getStringExtra("endpoint")
                    ?: intent.getStringExtra("url")
                    ?: ""
                val isDebug = Prefs.isDebuggable(context)
                val debugTestsMarker = intent.getBooleanExtra("debug_allow_endpoint", false)
                val tokenMatches = incomingToken == expectedToken
                val allowDebugWithoutToken = isDebug && debugTestsMarker
                // A mismatched token passes only in a debuggable build carrying the
                // debug_allow_endpoint marker. An empty endpoint is refused even when the token
                // matches.
                if ((!tokenMatches && !allowDebugWithoutToken) || endpoint.isEmpty()) {
                    Log.w(TAG, "Rejected NEW_ENDPOINT: connector token mismatch")
                    return
                }
                Prefs.setPushToken(context, "unifiedpush", endpoint)
                val appCtx = context.applicationContext
                // The token sync runs on its own thread with the application context, so onReceive
                // returns without waiting on network work.
                Thread {
                    RenlelorFirebaseMessagingService.syncPushTokenForAllSavedAccounts(
                        appCtx,
                        "unifiedpush",
                        endpoint,
                    )
                }.start()
                Log.i(TAG, "Registered UnifiedPush endpoint (url redacted)")
                return
            }

            // Any other action is treated as a wake signal from the distributor
            var wakeKind = intent.getStringExtra("t") ?: intent.getStringExtra("kind") ?: "wake"
            var toUserId = intent.getStringExtra("to_user_id") ?: ""
            var callId = intent.getStringExtra("call_id") ?: intent.getStringExtra("id") ?: ""
            var callerId = intent.getStringExtra("caller_id") ?: ""
            var callerName = intent.getStringExtra("caller_name") ?: ""
            var callerPhone = intent.getStringExtra("caller_phone") ?: ""
            var reason = intent.getStringExtra("reason") ?: intent.getStringExtra("status") ?: ""

            val rawMsg = intent.getStringExtra("message")
                ?: intent.getByteArrayExtra("bytes")?.let { bytes -> String(bytes, Charsets.UTF_8) }
            if (!rawMsg.isNullOrEmpty()) {
                try {
                    val payload = JSONObject(rawMsg)
                    // The payload's t, then kind, replaces the extra value, while the other fields
                    // only fill blanks. For example, extra t=wake with {"kind":"call"} gives
                    // wakeKind=call.
                    wakeKind = payload.optString("t", payload.optString("kind", wakeKind))
                    if (toUserId.isEmpty()) toUserId = payload.optString("to_user_id", "")
                    if (callId.isEmpty()) callId = payload.optString("call_id", payload.optString("id", ""))
                    if (callerId.isEmpty()) callerId = payload.optString("caller_id", "")
                    if (callerName.isEmpty()) callerName = payload.optString("caller_name", "")
                    if (callerPhone.isEmpty()) callerPhone = payload.optString("caller_phone", "")
                    if (reason.isEmpty()) reason = payload.optString("reason", payload.optString("status", ""))
                } catch (_: Exception) {
                    // Opaque wake payload — still safe to trigger sync.
                }
            }

            // Hints from a broadcast without the connector token only trigger a plain sync;
            // call details are then taken from the authenticated server state.
            val wakeToken = intent.getStringExtra("token") ?: ""
            // Without the connector token, call hints are cleared but to_user_id is kept, so the
            // wake still routes to an account.
            if (wakeToken != Prefs.getOrCreateUnifiedPushConnectorToken(context)) {
                wakeKind = "wake"
                callId = ""
                callerId = ""
                callerName = ""
                callerPhone = ""
                reason = ""
            }

            val me = Prefs.getUserId(context) ?: ""
            // With no active user and no saved account, only pending logouts are drained and no
            // service starts.
            if (me.isEmpty() && Prefs.getSavedAccounts(context, false).isEmpty()) {
                Prefs.drainPendingLogoutAccountsAsync(context)
                return
            }

            // Addressed wake for another account — not us
            if (toUserId.isNotEmpty() && toUserId != me && !Prefs.isSavedAccount(context, toUserId, false)) {
                Prefs.drainPendingLogoutAccountsAsync(context, true)
                Log.i(TAG, "UnifiedPush wake ignored for unknown/removed account to_user_id=$toUserId (active=$me)")
                return
            }

            // Hand the sync to the foreground service — never long network work in receiver.
            Log.i(TAG, "Wake signal received action=$action hintKind=$wakeKind -> triggering authenticated sync")
            val svc = Intent(context, RenlelorConnectionService::class.java).apply {
                putExtra("push_wake_kind", wakeKind)
                // A wake with no address goes to the active user.
                putExtra("to_user_id", if (toUserId.isNotEmpty()) toUserId else me)
                putExtra("force_reconnect_now", true)
                putExtra("from_fcm", true)
                if (callId.isNotEmpty()) putExtra("call_id", callId)
                if (callerId.isNotEmpty()) putExtra("caller_id", callerId)
                if (callerName.isNotEmpty()) putExtra("caller_name", callerName)
                if (callerPhone.isNotEmpty()) putExtra("caller_phone", callerPhone)
                if (reason.isNotEmpty()) putExtra("reason", reason)
            }
            context.startForegroundService(svc)
            // From here the finally block leaves the lock held, keeping the device awake until the
            // timeout while the service starts.
            keepWakeLock = true
        } catch (e: Exception) {
            Log.e(TAG, "Push wake error: ${e.message}")
        } finally {
            // This runs on every early return and on errors. Release failures are swallowed so
            // they cannot escape the receiver.
            if (!keepWakeLock && wl.isHeld) {
                try { wl.release() } catch (_: Exception) {}
            }
        }
    }
}

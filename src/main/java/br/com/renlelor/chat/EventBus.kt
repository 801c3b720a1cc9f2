/*
 * Fans app events out to registered listeners, always running the calls on the main looper
 * whatever thread posts them. Each post method queues one block that walks the listener set and
 * calls one callback per listener. Each call has its own try/catch, so a throwing listener does
 * not stop the others. Arguments are passed as given, so the same list, map and JSONObject
 * instances reach every listener.
 */
package br.com.renlelor.chat

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Singleton que distribui eventos para a UI, na thread principal. */
object EventBus {
    /**
     * Volatile so any thread reads the latest value. It is written at once on the posting thread,
     * while listeners hear about the change only when the queued block runs.
     */
    @Volatile var isWsConnected: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set ignores a second add of the same listener. Its iteration works on a
     * snapshot, so listeners may register or unregister from inside a callback without breaking
     * the loop in progress.
     */
    private val listeners = CopyOnWriteArraySet<RenlelorEventListener>()

    /**
     * The set holds listeners strongly, so each register needs a matching unregister, or the
     * listener stays reachable and keeps getting events.
     */
    fun register(l: RenlelorEventListener) {
        listeners.add(l)
    }

    fun unregister(l: RenlelorEventListener) {
        listeners.remove(l)
    }

    fun postConnectionChanged(connected: Boolean) {
        isWsConnected = connected
        // The flag is set before the post, so code that reads isWsConnected can see the new state
        // before any listener is told.
        mainHandler.post { listeners.forEach { try { it.onConnectionChanged(connected) } catch (_: Throwable) {} } }
    }

    fun postNewMessage(msg: ChatMessage) {
        mainHandler.post { listeners.forEach { try { it.onNewMessage(msg) } catch (_: Throwable) {} } }
    }

    fun postStatusUpdate(contactId: String, readerId: String, status: String, ids: List<String>) {
        mainHandler.post {
            listeners.forEach { try { it.onMessageStatusUpdated(contactId, readerId, status, ids) } catch (_: Throwable) {} }
        }
    }

    fun postTyping(senderId: String, isTyping: Boolean) {
        mainHandler.post { listeners.forEach { try { it.onTypingChanged(senderId, isTyping) } catch (_: Throwable) {} } }
    }

    fun postPresence(userId: String, online: Boolean, lastSeen: Long) {
        mainHandler.post { listeners.forEach { try { it.onPresenceUpdated(userId, online, lastSeen) } catch (_: Throwable) {} } }
    }

    /**
     * Catches Exception, not Throwable as most other methods here do. An Error thrown by a
     * listener leaves the block, and later listeners in that round are not called.
     */
    fun postSessionExpired() {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onSessionExpired()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Catches Exception only, like postSessionExpired, with the same effect if a listener throws
     * an Error.
     */
    fun postDevicesChanged(session: SessionSnapshot) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onDevicesChanged(session)
                } catch (_: Exception) {
                }
            }
        }
    }

    fun postUserUpdated() {
        mainHandler.post { listeners.forEach { try { it.onUserUpdated() } catch (_: Throwable) {} } }
    }

    fun postCallEvent(eventType: String, payload: JSONObject) {
        mainHandler.post { listeners.forEach { try { it.onCallEvent(eventType, payload) } catch (_: Throwable) {} } }
    }

    /**
     * Every call queues its own block, so frequent telemetry adds one main-thread message per
     * call.
     */
    fun postAudioTelemetry(sentPackets: Int, receivedPackets: Int, txRms: Int, rxRms: Int) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onAudioTelemetry(sentPackets, receivedPackets, txRms, rxRms)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * The map is not copied, so later changes by the caller or a listener are visible to listeners
     * that run afterwards.
     */
    fun postBadgeUpdated(total: Int, byChat: Map<String, Int>) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onBadgeUpdated(total, byChat)
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun postContactIdRotated(userId: String, userName: String, newCode: String, expiresAt: Long) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onContactIdRotated(userId, userName, newCode, expiresAt)
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun postContactRequestEvent(eventType: String, payload: JSONObject) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onContactRequestEvent(eventType, payload)
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun postAppUpdateAvailable(payload: JSONObject) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onAppUpdateAvailable(payload)
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun postGroupEvent(eventType: String, payload: JSONObject) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onGroupEvent(eventType, payload)
                } catch (_: Throwable) {
                }
            }
        }
    }
}

/*
 * Defines the callbacks for chat, presence, calls, connection, badge and audio events. Every
 * method has an empty default body, so an implementer overrides only what it needs.
 */
package br.com.renlelor.chat

import org.json.JSONException
import org.json.JSONObject

interface RenlelorEventListener {
  /**
   * This declares JSONException so that Java callers can catch it from an override that parses
   * JSON.
   */
  @Throws(JSONException::class)
  fun onNewMessage(message: ChatMessage) {}
  fun onMessageStatusUpdated(contactId: String, readerId: String, status: String, messageIds: List<String>) {}
  fun onTypingChanged(senderId: String, isTyping: Boolean) {}
  fun onPresenceUpdated(userId: String, online: Boolean, lastSeen: Long) {}
  fun onContactIdRotated(userId: String, userName: String, newCode: String, expiresAt: Long) {}
  fun onContactRequestEvent(eventType: String, payload: JSONObject) {}
  fun onGroupEvent(eventType: String, payload: JSONObject) {}
  fun onCallEvent(eventType: String, payload: JSONObject) {}
    fun onAppUpdateAvailable(payload: JSONObject) {}
  fun onConnectionChanged(connected: Boolean) {}
  fun onSessionExpired() {}
  /**
   * byChat holds the per-chat counts that make up total.
   */
  fun onBadgeUpdated(total: Int, byChat: Map<String, Int>) {}
  fun onAudioTelemetry(sentPackets: Int, receivedPackets: Int, txRms: Int, rxRms: Int) {}
  fun onDevicesChanged(session: SessionSnapshot) {}
  fun onUserUpdated() {}
}

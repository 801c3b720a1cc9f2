/*
 * Holds one call's two participants, with their names, phones and display colors, plus the call
 * type, status, start time, duration and audio packet count for each side; fromJson builds it from
 * a JSON object in which every key may be missing.
 */
package br.com.renlelor.chat

import org.json.JSONObject

data class CallRecord(
    val id: String,
    val callerId: String,
    val callerName: String,
    val callerPhone: String,
    val callerColor: String,
    val calleeId: String,
    val calleeName: String,
    val calleePhone: String,
    val calleeColor: String,
    val callType: String,
    val status: String,
    val startedAt: Long,
    val durationSec: Int,
    val audioPacketsCaller: Int,
    val audioPacketsCallee: Int
) {
    companion object {
        fun fromJson(json: JSONObject): CallRecord {
            // The id reads "id" first, then "call_id", and is empty when neither key is present.
            val id = json.optString("id", json.optString("call_id", ""))
            return CallRecord(
                id = id,
                callerId = json.optString("caller_id", ""),
                callerName = json.optString("caller_name", ""),
                callerPhone = json.optString("caller_phone", ""),
                callerColor = json.optString("caller_color", "#00A884"),
                calleeId = json.optString("callee_id", ""),
                calleeName = json.optString("callee_name", ""),
                calleePhone = json.optString("callee_phone", ""),
                calleeColor = json.optString("callee_color", "#128C7E"),
                callType = json.optString("call_type", "audio"),
                status = json.optString("status", "calling"),
                startedAt = json.optLong("started_at", System.currentTimeMillis()),
                durationSec = json.optInt("duration_sec", 0),
                audioPacketsCaller = json.optInt("audio_packets_caller", 0),
                audioPacketsCallee = json.optInt("audio_packets_callee", 0)
            )
        }
    }
}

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
        /**
         * Missing keys never throw; each field falls back to a default, so an empty object still
         * gives a record.
         */
        fun fromJson(obj: JSONObject): CallRecord {
            // With no "id" the key "call_id" is read; with neither, the id is empty.
            val id = obj.optString("id", obj.optString("call_id", ""))
            // A missing started_at takes the parse time, so parsing one payload twice can give
            // different values.
            return CallRecord(
                id = id,
                callerId = obj.optString("caller_id", ""),
                callerName = obj.optString("caller_name", ""),
                callerPhone = obj.optString("caller_phone", ""),
                callerColor = obj.optString("caller_color", "#00A884"),
                calleeId = obj.optString("callee_id", ""),
                calleeName = obj.optString("callee_name", ""),
                calleePhone = obj.optString("callee_phone", ""),
                calleeColor = obj.optString("callee_color", "#128C7E"),
                callType = obj.optString("call_type", "audio"),
                status = obj.optString("status", "calling"),
                startedAt = obj.optLong("started_at", System.currentTimeMillis()),
                durationSec = obj.optInt("duration_sec", 0),
                audioPacketsCaller = obj.optInt("audio_packets_caller", 0),
                audioPacketsCallee = obj.optInt("audio_packets_callee", 0)
            )
        }
    }
}

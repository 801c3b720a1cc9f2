package br.com.renlelor.chat

import org.json.JSONObject

// Encaminha cada JSON do áudio confirmado para o WebSocket.
internal val ConfirmedAudioSender: (JSONObject) -> Unit = { RenlelorConnectionService.sendWs(it) }

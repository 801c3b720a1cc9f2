package br.com.renlelor.chat

import org.json.JSONObject

// Encaminha cada JSON do áudio confirmado para o WebSocket.
internal val confirmedAudioSender: (JSONObject) -> Unit = { RenlelorConnectionService.sendWs(it) }

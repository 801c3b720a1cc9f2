package br.com.renlelor.chat

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast

object BusinessLinkManager {

    private fun processPendingLinkLambda54(activity: Activity, expectedLink: String, l: Long, myId: String, dialogInterface: DialogInterface) {
        processPendingLinkDecline(activity, expectedLink, l, myId)
    }

    /**
     * Resgata o cartão de contato recebido numa mensagem.
     *
     * Mensagens vindas do servidor passam pelo redeem do link; preview vencido, bloqueio pelo próprio
     * usuário e cartão expirado têm tratamento próprio. Mensagens locais e os demais erros do redeem
     * caem no fluxo de adicionar o contato como confiável e mandar a primeira mensagem.
     */
    fun redeemContactCardMessage(
        activity: Activity,
        messageId: String,
        fallbackName: String,
        fallbackUserId: String,
        fallbackCode: String,
        unblock: Boolean = false,
        expectedLinkId: String = "",
        expectedConfirm: String = "",
        onCompleted: (() -> Unit)? = null
    ) {
        val myId = Prefs.getUserId(activity)?.trim() ?: ""
        val authTokenSnapshot = Prefs.getAuthToken(activity).trim()
        val switchGenSnapshot = synchronized(Prefs) { Prefs.getAccountSwitchGeneration() }
        val serverUrl = Prefs.getServerUrl(activity)
        if (myId.isEmpty() || authTokenSnapshot.isEmpty()) return

        val hasImportedMessage = messageId.isNotEmpty() && !messageId.startsWith("local_")

        Thread {
            var addedUser: UserProfile? = null
            try {
                if (hasImportedMessage) {
                    try {
                        // unblock=true: acrescenta o sufixo "|unblock" à chave de idempotência.
                        val idemKey = buildIdempotencyKey(
                            myId, "m:" + messageId + (if (unblock) "|unblock" else "")
                        )
                        // Com link_id e confirm já informados, usa-os direto no redeem; senão consulta o preview.
                        val preview = if (expectedLinkId.isEmpty() || expectedConfirm.isEmpty()) {
                            NetworkClient.previewBusinessLinkHttp(serverUrl, "m:" + messageId, authTokenSnapshot)
                        } else null
                        val effectiveLinkId = expectedLinkId.trim().ifEmpty { preview?.optString("link_id", "")?.trim() ?: "" }
                        val effectiveConfirm = expectedConfirm.trim().ifEmpty { preview?.optString("confirm", "")?.trim() ?: "" }
                        val redeemResponse = NetworkClient.redeemBusinessLinkHttp(
                            serverUrl,
                            "m:" + messageId,
                            idemKey,
                            "contact_card",
                            effectiveLinkId,
                            effectiveConfirm,
                            allowUnblock = unblock,
                            authToken = authTokenSnapshot
                        )
                        if (!redeemContactCardMessageIsSessionStillValid(
                                activity, myId, authTokenSnapshot, switchGenSnapshot
                            )) {
                            return@Thread
                        }
                        val targetJson = redeemResponse.optJSONObject("business")
                            ?: redeemResponse.optJSONObject("user")
                            ?: redeemResponse.optJSONObject("target")
                        val messageJson = redeemResponse.optJSONObject("message")
                        addedUser = targetJson?.let { UserProfile.fromJson(it) }
                        val savedMessage = messageJson?.let { ChatMessage.fromJson(it) }

                        if (addedUser != null && addedUser!!.id.isNotEmpty()) {
                            LocalMessageStore.clearConversationCutoff(activity, myId, addedUser!!.id)
                            Prefs.setDecidedFirstMessageTrust(activity, myId, addedUser!!.id, true)
                        }
                        if (savedMessage != null && savedMessage.id.isNotEmpty()) {
                            LocalMessageStore.saveMessage(activity, myId, savedMessage)
                        }

                        val redeemedUser = addedUser
                        activity.runOnUiThread {
                            redeemContactCardMessageLambda66(
                                redeemedUser, fallbackName, activity, onCompleted, myId, authTokenSnapshot, switchGenSnapshot
                            )
                        }
                        return@Thread
                    } catch (redeemError: Exception) {
                        val (redeemStatus, redeemCode, redeemMessage) = NetworkClient.parseHttpError(redeemError.message)
                        // preview_stale: busca um preview novo e reabre a pergunta com link_id/confirm atualizados.
                        if (redeemStatus == 409 && redeemCode == "preview_stale") {
                            val freshPreview = try {
                                NetworkClient.previewBusinessLinkHttp(serverUrl, "m:" + messageId, authTokenSnapshot)
                            } catch (_: Exception) { null }
                            val freshLinkId = freshPreview?.optString("link_id", "")?.trim() ?: ""
                            val freshConfirm = freshPreview?.optString("confirm", "")?.trim() ?: ""
                            val freshTarget = freshPreview?.optJSONObject("target")
                                ?: freshPreview?.optJSONObject("user")
                                ?: freshPreview?.optJSONObject("business")
                            val freshName = freshTarget?.optString("name", "")?.ifEmpty { fallbackName } ?: fallbackName
                            val freshKind = freshPreview?.optString("kind", "")
                            val freshKindLabel = if (freshTarget?.optBoolean("is_public_business", false) == true || freshKind == "business") {
                                "Empresa (Confiável ✓ mútuo)"
                            } else {
                                "Contato / Bot"
                            }
                            activity.runOnUiThread {
                                redeemContactCardMessageLambda69(
                                    activity, freshName, freshKindLabel, myId, authTokenSnapshot, switchGenSnapshot,
                                    messageId, fallbackUserId, fallbackCode, unblock, freshLinkId, freshConfirm, onCompleted
                                )
                            }
                            return@Thread
                        }
                        // 409 blocked_by_you: o remetente foi bloqueado por este usuário.
                        if (redeemStatus == 409 && redeemCode == "blocked_by_you") {
                            // Pré-busca preview para preencher o modal de bloqueio.
                            val freshPreview = try {
                                NetworkClient.previewBusinessLinkHttp(serverUrl, "m:" + messageId, authTokenSnapshot)
                            } catch (_: Exception) { null }
                            val freshLinkId = freshPreview?.optString("link_id", "")?.trim().let { if (it.isNullOrEmpty()) expectedLinkId else it }
                            val freshConfirm = freshPreview?.optString("confirm", "")?.trim().let { if (it.isNullOrEmpty()) expectedConfirm else it }
                            val freshTarget = freshPreview?.optJSONObject("target")
                                ?: freshPreview?.optJSONObject("user")
                                ?: freshPreview?.optJSONObject("business")
                            val freshUserId = freshTarget?.optString("id", "")?.trim().let { if (it.isNullOrEmpty()) fallbackUserId else it }
                            val resolvedName = PerguntaDoBloqueio.nome(
                                if (freshUserId.isEmpty()) null else Prefs.getContactCustomName(activity, myId, freshUserId),
                                freshTarget?.optString("name", "")
                            )
                            activity.runOnUiThread {
                                redeemContactCardMessageLambda74(
                                    activity, resolvedName, myId, authTokenSnapshot, switchGenSnapshot,
                                    messageId, fallbackName, fallbackUserId, fallbackCode, freshLinkId, freshConfirm, onCompleted
                                )
                            }
                            return@Thread
                        }
                        // 403/410: cartão expirado ou indisponível; avisa o usuário.
                        if (redeemStatus == 403 || redeemStatus == 410) {
                            activity.runOnUiThread {
                                if (redeemContactCardMessageIsSessionStillValid(
                                        activity, myId, authTokenSnapshot, switchGenSnapshot
                                    )
                                ) {
                                    val msgText = redeemMessage.ifEmpty { "Este cartão de contato expirou (15 dias) ou não está mais disponível." }
                                    Toast.makeText(activity, msgText, Toast.LENGTH_LONG).show()
                                }
                            }
                            return@Thread
                        }
                        // Outros erros: cai no fluxo de adicionar contato abaixo.
                    }
                }

                // Fluxo de adicionar contato: mensagem local ou erro genérico no redeem.
                val addResponse = NetworkClient.addContactHttp(
                    serverUrl,
                    fallbackCode,
                    if (fallbackCode.isEmpty()) fallbackUserId else "",
                    "trusted"
                )
                if (!redeemContactCardMessageIsSessionStillValid(
                        activity, myId, authTokenSnapshot, switchGenSnapshot
                    )) {
                    return@Thread
                }
                val userJson = addResponse.optJSONObject("user") ?: addResponse.optJSONObject("contact")
                addedUser = userJson?.let { UserProfile.fromJson(it) }
                val addedId = addedUser?.id?.takeIf { it.isNotEmpty() } ?: fallbackUserId
                if (addedId.isNotEmpty()) {
                    Prefs.setDecidedFirstMessageTrust(activity, myId, addedId, true)
                    LocalMessageStore.clearConversationCutoff(activity, myId, addedId)

                    // Primeira mensagem de boas-vindas.
                    try {
                        val welcomeText = "Oi! 👋"
                        val sentWelcome = NetworkClient.sendMessageHttp(
                            serverUrl, myId, addedId, welcomeText, "text"
                        )
                        if (sentWelcome != null && sentWelcome.id.isNotEmpty()) {
                            LocalMessageStore.saveMessage(activity, myId, sentWelcome)
                        }
                    } catch (_: Exception) {
                        // Falha ao mandar a boas-vindas não é fatal: o contato já foi adicionado.
                    }
                }

                val contactUser = addedUser
                activity.runOnUiThread {
                    redeemContactCardMessageLambda81(
                        contactUser, fallbackName, activity, onCompleted, myId, authTokenSnapshot, switchGenSnapshot
                    )
                }
            } catch (e: Exception) {
                val (status, code, msg) = NetworkClient.parseHttpError(e.message)
                activity.runOnUiThread {
                    if (redeemContactCardMessageIsSessionStillValid(
                            activity, myId, authTokenSnapshot, switchGenSnapshot
                        )
                    ) {
                        val errorText = FraseDoAdicionar.frase(status, code, msg.ifEmpty { "Erro ao adicionar: " + e.message })
                        Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Confere se a activity segue viva e se userId, authToken e geração de troca de conta
     * continuam iguais aos do snapshot.
     */
    private fun redeemContactCardMessageIsSessionStillValid(
        activity: Activity,
        myId: String,
        authTokenSnapshot: String,
        switchGenSnapshot: Long
    ): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        return (Prefs.getUserId(activity)?.trim() ?: "") == myId &&
            Prefs.getAuthToken(activity).trim() == authTokenSnapshot &&
            Prefs.getAccountSwitchGeneration() == switchGenSnapshot
    }
}

package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import java.net.URI

object BusinessLinkManager {
    private val HTTPS_PATH_REGEX = Regex("")
    private val SCHEME_PATH_REGEX = Regex("")
    private val GROUP_TOKEN_REGEX = Regex("")

    private fun normalizeGroupInviteValue(text: String): String? {
        val token = text.removePrefix("").removePrefix("")
        if (GROUP_TOKEN_REGEX.matches(token)) return "" + token
        return try {
            val uri = URI(text)
            if (uri.rawUserInfo != null || uri.port !in -1..65535 || uri.port == 0) return null
            val scheme = uri.scheme?.lowercase()
            val acceptedToken = when {
                scheme in listOf("mapochat", "ziboxchat") &&
                    uri.host.equals("", ignoreCase = true) &&
                    uri.port == -1 -> {
                    uri.rawPath?.trimEnd(*charArrayOf())?.removePrefix("/")
                }
                scheme in listOf("http", "https") &&
                    publicInviteHost(uri.host ?: "") &&
                    uri.rawPath?.startsWith("") == true -> {
                    uri.rawPath.trimEnd(*charArrayOf()).removePrefix("")
                }
                scheme in listOf("http", "https") &&
                    publicInviteHost(uri.host ?: "") &&
                    uri.rawPath?.startsWith("/link/l/") == true -> {
                    uri.rawPath.trimEnd(*charArrayOf()).removePrefix("/link/l/")
                }
                else -> null
            }
            acceptedToken?.takeIf { GROUP_TOKEN_REGEX.matches(it) }?.let { "" + it }
        } catch (_: Exception) {
            null
        }
    }

    fun isShareableGroupInvite(
        url: String,
        serverUrl: String,
        allowTestServer: Boolean = false
    ): Boolean {
        return try {
            val trimmed = url.trim()
            val uri = URI(trimmed)
            val token = uri.rawPath?.removePrefix("")
            if (token == null || uri.rawUserInfo != null || uri.rawQuery != null ||
                uri.rawFragment != null || uri.port !in -1..65535 || uri.port == 0 ||
                uri.rawPath != "" + token || !GROUP_TOKEN_REGEX.matches(token)
            ) return false
            if (uri.scheme == "https" && publicInviteHost(uri.host ?: "")) return true
            val serverUri = URI(serverUrl.trim().trimEnd(*charArrayOf()))
            allowTestServer &&
                uri.scheme in listOf("http", "https") &&
                uri.scheme == serverUri.scheme &&
                uri.host == serverUri.host &&
                uri.port == serverUri.port &&
                uri.host != null &&
                !publicInviteHost(uri.host)
        } catch (_: Exception) {
            false
        }
    }

    fun showGroupInviteEntry(activity: Activity, onCompleted: () -> Unit) {
        val statusMessage = "Cole o link ou token do convite"
        val input = EditText(activity).apply {
            hint = statusMessage
            contentDescription = "Link ou token do convite"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_URI
            isSingleLine = true
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Entrar por convite")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Entrar", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val invite = normalizeGroupInviteInput(input.text.toString())
                if (invite == null) {
                    input.error = "Cole um link público válido ou o token do convite."
                    return@setOnClickListener
                }
                val userId = Prefs.getUserId(activity) ?: return@setOnClickListener
                val serverUrl = Prefs.getServerUrl(activity)
                val authToken = NetworkClient.getCurrentAuthToken()
                input.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                dialog.setCancelable(false)
                Thread {
                    try {
                        val preview = NetworkClient.previewBusinessLinkHttp(
                            serverUrl,
                            invite,
                            authToken,
                            true
                        ) ?: throw IllegalStateException(
                            "Não foi possível verificar o convite. Tente novamente."
                        )
                        if (preview.optString("kind") != "group_invite") {
                            throw IllegalStateException("Este link não é um convite de grupo.")
                        }
                        checkGroupInviteStatus(preview)
                        activity.runOnUiThread {
                            // Skip if the dialog is gone or the account/server changed meanwhile
                            if (activity.isFinishing || activity.isDestroyed ||
                                !dialog.isShowing ||
                                Prefs.getUserId(activity) != userId ||
                                Prefs.getServerUrl(activity) != serverUrl
                            ) {
                                return@runOnUiThread
                            }
                            Prefs.setPendingBusinessLink(activity, invite, "app_link", userId)
                            dialog.dismiss()
                            processPendingBusinessLinkIfAny(activity) { _, _ ->
                                onCompleted()
                            }
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                input.isEnabled = true
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                                dialog.setCancelable(true)
                                input.error = NetworkClient.parseHttpError(e.message).third
                                    .ifEmpty { "Não foi possível entrar no grupo." }
                            }
                        }
                    }
                }.start()
            }
        }
        dialog.show()
    }

    fun extractLinkFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val linkFromListener = intent.getStringExtra("renlelor_business_link")?.trim()
        if (!linkFromListener.isNullOrEmpty()) {
            normalizeGroupInviteInput(linkFromListener)?.let { return it }
            if (isSupportedBusinessLink(linkFromListener)) return linkFromListener
        }

        if (intent.action != Intent.ACTION_VIEW) return null
        val data = intent.dataString?.trim()
        if (data.isNullOrEmpty()) return null
        if (data.contains("://")) {
            normalizeGroupInviteInput(data)?.let { return it }
        }
        return if (isSupportedBusinessLink(data)) data else null
    }

    fun isSupportedBusinessLink(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty()) return false

        if (value.startsWith("", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true)) {
            return isValidCompactPayload(value.substring(4))
        }

        if (value.startsWith("", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true)) {
            return isValidCompactPayload(value)
        }

        try {
            val uri = URI(value)
            if (uri.rawUserInfo != null || uri.userInfo != null || hasDuplicateQueryKeys(uri.rawQuery)) return false
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host?.lowercase().orEmpty()
            val port = uri.port
            val path = uri.rawPath.orEmpty()

            return when (scheme) {
                "https" -> {
                    val validHost = when (host) {
                        "" -> port == -1 || port == 443 || port == 10099
                        "" -> port == -1 || port == 443
                        else -> false
                    }
                    validHost && HTTPS_PATH_REGEX.matches(path)
                }
                "mapochat", "ziboxchat" -> {
                    port == -1 && host in listOf(
                        "",
                        "",
                        "",
                        ""
                    ) &&
                        SCHEME_PATH_REGEX.matches(path)
                }
                else -> false
            }
        } catch (_: Exception) {
            return false
        }
    }

}

/*
 * Accepts business, mini-app, contact-card and group-invite links from pasted text, Intents and
 * Play install referrers, validates them, and stores an accepted link as the pending entry in
 * Prefs. processPendingBusinessLinkIfAny then redeems that entry on a background thread: mini-app
 * links are looked up, other links are previewed and redeemed, and the result opens a chat, opens
 * a group or asks a question in a dialog. After each network step, isStillCurrentIntent compares
 * the snapshot of user, server, link and generation with Prefs, so stale results are dropped.
 * Contact cards inside messages take a separate thread path, checked against an auth-token and
 * account-switch snapshot.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import com.android.installreferrer.api.InstallReferrerClient
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * A singleton that holds its state in two fields. Its methods run on both the UI thread and worker
 * threads. The in-flight flag is therefore atomic, while groupInviteDialog is only read or written
 * inside runOnUiThread blocks and dialog callbacks.
 */
object BusinessLinkManager {
    private const val TAG = "ChatBizLink"
    /**
     * Holds the group-invite preview dialog that is currently open, if any. showGroupInvitePreview
     * dismisses it before it opens a new one, so at most one such dialog is tracked.
     */
    private var groupInviteDialog: AlertDialog? = null

    /** Mitiga duplo resgate concorrente do mesmo link pendente. */
    private val redeemingInFlight = AtomicBoolean(false)

    /**
     * A slug is 1 to 64 characters and starts with a letter or digit; after that only letters,
     * digits, underscore and hyphen may follow. "loja_1" matches, but "-loja" and "loja.x" do not.
     */
    private val SLUG_REGEX = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")
    /**
     * A start parameter is 1 to 64 characters from the same set, and it may start with "_" or "-".
     * An empty string never matches, so callers treat empty as "no parameter" before they apply
     * this check.
     */
    private val START_PARAM_REGEX = Regex("[A-Za-z0-9_-]{1,64}")
    /**
     * The whole path must be exactly one prefix (/b/, /c/, /g/ or /app/) followed by one slug.
     * "/app/shop" matches, while "/app/shop/" and "/app/shop/x" fail because matches() covers the
     * full string.
     */
    private val HTTPS_PATH_REGEX = Regex("/(?:b|c|g|app)/[A-Za-z0-9][A-Za-z0-9_-]{0,63}")
    /**
     * Used for custom-scheme links, where the host carries the kind and the path must be a single
     * slug segment such as "/shop".
     */
    private val SCHEME_PATH_REGEX = Regex("/[A-Za-z0-9][A-Za-z0-9_-]{0,63}")
    /**
     * Keys are compared after trimming and lowercasing, so "a=1&A=2" counts as a duplicate. An
     * empty key such as "=x" also returns true. Empty pairs from "&&" are skipped, so "a=1&&b"
     * returns false.
     */
    private fun hasDuplicateQueryKeys(rawQuery: String?): Boolean {
        if (rawQuery.isNullOrBlank()) return false
        val keys = LinkedHashSet<String>()
        for (pair in rawQuery.trim().split('&')) {
            if (pair.isEmpty()) continue
            val key = pair.substringBefore('=').trim().lowercase()
            if (key.isEmpty() || !keys.add(key)) return true
        }
        return false
    }

    /**
     * A group token is exactly 22 characters, each a letter, digit, "_" or "-". Every normalized
     * invite is "g:" followed by such a token.
     */
    private val GROUP_TOKEN_REGEX = Regex("[A-Za-z0-9_-]{22}")
    /**
     * Finds candidate URLs inside free text. A match stops at whitespace, angle brackets or
     * quotes, and trailing sentence punctuation is trimmed later by normalizeGroupInviteInput.
     */
    private val INVITE_URL_IN_TEXT = Regex(
        "(?:https?://|ziboxchat://|mapochat://)[^\\s<>\"']+",
        RegexOption.IGNORE_CASE,
    )

    private fun publicInviteHost(host: String): Boolean {
        // Lowercases the host, removes the IPv6 brackets and drops trailing dots, so "[::1]" is
        // checked as "::1" and "Example.COM." is checked as "example.com".
        val h = host.lowercase().removePrefix("[").removeSuffix("]").trimEnd('.')
        // Reserved suffixes are rejected before any other test, so "printer.local" is false even
        // though its labels are well-formed.
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") ||
            h.endsWith(".internal") || h.endsWith(".test") || h.endsWith(".invalid")
        ) return false
        // Anything with no colon that is not made only of digits and dots is treated as a name.
        // "intranet" fails for lack of a dot, "a_b.com" fails its label check, and
        // "chat.example.org" passes.
        if (!h.contains(':') && !h.all { it.isDigit() || it == '.' }) {
            // A host name rather than an address: it needs a dot and every label must be well-formed
            return h.contains('.') && h.split('.').all { Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matches(it) }
        }
        // Any failed require or address parse falls into the catch below and counts as not public.
        return try {
            // A colon marks an IPv6 literal, which may contain only hex digits, colons and dots
            // before getByName is called. A host such as "fe80::1%eth0" is rejected here.
            if (h.contains(':')) require(h.all { it in "0123456789abcdef:." })
            else {
                val p = h.split('.')
                require(p.size == 4 && p.all { it.isNotEmpty() && it.toIntOrNull() in 0..255 })
            }
            // Classifies the parsed literal with the standard InetAddress predicates; the two
            // extra checks below cover ranges those predicates do not report.
            !InetAddress.getByName(h).let { a ->
                a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
                    a.isSiteLocalAddress || a.isMulticastAddress ||
                    (a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc) ||
                    (a is Inet4Address && (a.address[0].toInt() and 0xFF).let {
                        it == 0 || it == 100 && (a.address[1].toInt() and 0xFF) in 64..127
                    })
            }
        } catch (e: Exception) {
            false
        }
    }

    fun parseMiniAppDirectLink(raw: String): DirectMiniAppTarget? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Only "zbx:" is stripped here, case-insensitively. "mpc:" and "ren:" forms are not
        // treated as mini-app links by this method.
        val inner = if (value.startsWith("zbx:", ignoreCase = true)) {
            value.substring(4).trim()
        } else value
        if (inner.startsWith("a:", ignoreCase = true)) {
            // limit = 3 keeps any extra slashes inside the third part. For example, "shop/<64
            // hex>/promo" gives slug "shop", that version and param "promo", while
            // "shop/<hex>/a/b" leaves "a/b", which later fails START_PARAM_REGEX and is dropped.
            val parts = inner.substring(2).split('/', limit = 3)
            val slug = parts.firstOrNull()?.trim().orEmpty()
            if (!SLUG_REGEX.matches(slug)) return null
            var version = ""
            val encoded: String
            if (parts.size == 3) {
                // With three parts, a middle segment that is not 64 hex characters becomes an
                // empty version, but the slug and start parameter are still used.
                version = parts[1].trim().lowercase().takeIf { it.length == 64 && it.all { c -> c.isDigit() || c in 'a'..'f' } }.orEmpty()
                encoded = parts[2].trim()
            } else if (parts.size == 2) {
                val single = parts[1].trim()
                // With two parts, a 64-character hex segment is read as the version (lowercased)
                // and anything else is read as the start parameter, so "shop/promo" gives param
                // "promo".
                if (single.length == 64 && single.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                    version = single.lowercase()
                    encoded = ""
                } else encoded = single
            } else {
                encoded = ""
            }
            // An invalid start parameter is replaced by an empty one rather than rejecting the
            // whole link.
            val param = encoded.takeIf { START_PARAM_REGEX.matches(it) }.orEmpty()
            return DirectMiniAppTarget(slug, version, param)
        }

        try {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host?.lowercase().orEmpty()
            val rawPath = uri.rawPath.orEmpty()
            // Decides the slug from the scheme. Custom schemes need host "app" and a
            // single-segment path; https needs a path that starts with /app/ and fully matches
            // HTTPS_PATH_REGEX, so "/app/shop" yields "shop". Any other scheme returns null
            // directly from inside the when.
            val slugPath = when {
                (scheme == "ziboxchat" || scheme == "mapochat") &&
                    host == "app" && SCHEME_PATH_REGEX.matches(rawPath) -> rawPath.removePrefix("/")
                scheme == "https" && rawPath.startsWith("/app/") && HTTPS_PATH_REGEX.matches(rawPath) ->
                    rawPath.removePrefix("/app/")
                else -> return null
            }
            var version = ""
            var startParam = ""
            // Query pairs are split on "&" and "="; a later key overwrites an earlier one. Only
            // the version keys and the start-parameter keys are read, and all others are ignored.
            uri.rawQuery.orEmpty().split('&').forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val key: String
                val decoded: String
                val split = pair.split('=', limit = 2)
                key = split[0].trim().lowercase()
                val raw = if (split.size == 2) split[1].trim() else ""
                // Values are percent-decoded as UTF-8. A malformed escape keeps the raw trimmed
                // text instead of failing the link.
                decoded = try {
                    URLDecoder.decode(raw, "UTF-8").trim()
                } catch (e: Exception) {
                    raw
                }
                // In this URL form the version is taken as given (lowercased), with no length or
                // hex check. The start parameter is kept only if it matches START_PARAM_REGEX.
                when (key) {
                    "v", "version", "version_sha" -> version = decoded.lowercase()
                    "startapp", "start_param" ->
                        if (START_PARAM_REGEX.matches(decoded)) startParam = decoded
                }
            }
            return DirectMiniAppTarget(slugPath, version, startParam)
        } catch (e: Exception) {
            // A malformed URI is not a mini-app link
        }
        return null
    }

    /**
     * Validates the part after any "zbx:"/"mpc:"/"ren:" prefix. Only "b:", "a:" and "c:" payloads
     * (prefix case-insensitive) can pass; anything else returns false.
     */
    private fun isValidCompactPayload(payload: String): Boolean {
        val v = payload.trim()
        if (v.startsWith("b:", ignoreCase = true))
            // "b:" must be followed by exactly one slug: "b:shop" passes, while "b:shop/x" and
            // "b:" fail.
            return SLUG_REGEX.matches(v.substring(2))
        if (v.startsWith("a:", ignoreCase = true)) {
            val parts = v.substring(2).split('/', limit = 3)
            // In the "a:" form, anything after "?" in the first segment is ignored, so
            // "a:shop?x=1" checks slug "shop".
            val slug = parts.firstOrNull()?.substringBefore('?')?.trim().orEmpty()
            if (!SLUG_REGEX.matches(slug)) return false
            var startParam = ""
            // With two segments, the second is a start parameter unless it is a 64-character hex
            // version. With three segments, the third is the start parameter and the middle one is
            // not inspected.
            if (parts.size == 2) {
                val single = parts[1].trim()
                // A lone 64-character hex segment is a version hash, not a start parameter
                if (!(single.length == 64 && single.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })) {
                    startParam = single
                }
            } else if (parts.size == 3) {
                startParam = parts[2]
            }
            // A missing start parameter is allowed; a present one must match START_PARAM_REGEX.
            return startParam.isEmpty() || START_PARAM_REGEX.matches(startParam)
        }
        if (v.startsWith("c:", ignoreCase = true)) {
            val rest = v.substring(2)
            // For "c:" the slug ends at the first "?" or ":", so "c:shop:abc:sig" checks slug
            // "shop". This is the shape that parsePlayInstallReferrer builds from layered referrer
            // keys.
            val slug = rest.substringBefore('?').substringBefore(':')
            // If a query follows "?", repeated or empty keys make the payload invalid.
            return SLUG_REGEX.matches(slug) &&
                (!rest.contains('?') || !hasDuplicateQueryKeys(rest.substringAfter('?')))
        }
        return false
    }

    fun normalizeGroupInviteInput(raw: String): String? {
        val value = raw.trim()
        normalizeGroupInviteValue(value)?.let { return it }
        // asReversed makes the last URL in the pasted text win when several are present.
        return INVITE_URL_IN_TEXT.findAll(value).toList().asReversed()
            .firstNotNullOfOrNull { normalizeGroupInviteValue(it.value.trimEnd('.', ',', ';', '!', '?', ')', ']', '}')) }
    }

    private fun normalizeGroupInviteValue(text: String): String? {
        // Strips "zbx:" and then "g:", case-sensitively and in that order. So "zbx:g:TOKEN",
        // "g:TOKEN" and the bare "TOKEN" all become "g:TOKEN", while "G:TOKEN" falls through to
        // URI parsing.
        val token = text.removePrefix("zbx:").removePrefix("g:")
        if (GROUP_TOKEN_REGEX.matches(token)) return "g:" + token
        return try {
            val uri = URI(text)
            // URI.getPort gives -1 when no port is written. Links with user info, with port 0 or
            // with a port outside 0..65535 are rejected.
            if (uri.rawUserInfo != null || uri.port !in -1..65535 || uri.port == 0) return null
            val scheme = uri.scheme?.lowercase()
            val acceptedToken = when {
                scheme in listOf("mapochat", "ziboxchat") &&
                    uri.host.equals("g", ignoreCase = true) &&
                    uri.port == -1 -> {
                    uri.rawPath?.trimEnd(*charArrayOf('/'))?.removePrefix("/")
                }
                // On http(s), the host must pass publicInviteHost and the path must start with /g/
                // or /link/l/. Extra segments remain after the prefix, so "/g/TOKEN/x" yields
                // "TOKEN/x", which fails the final regex.
                scheme in listOf("http", "https") &&
                    publicInviteHost(uri.host ?: "") &&
                    uri.rawPath?.startsWith("/g/") == true -> {
                    uri.rawPath.trimEnd(*charArrayOf('/')).removePrefix("/g/")
                }
                scheme in listOf("http", "https") &&
                    publicInviteHost(uri.host ?: "") &&
                    uri.rawPath?.startsWith("/link/l/") == true -> {
                    uri.rawPath.trimEnd(*charArrayOf('/')).removePrefix("/link/l/")
                }
                else -> null
            }
            // Whatever the branch yields must still be a 22-character token; the result is always
            // "g:" plus that token, or null.
            acceptedToken?.takeIf { GROUP_TOKEN_REGEX.matches(it) }?.let { "g:" + it }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stricter than normalizeGroupInviteValue: the URL must be exactly /link/l/<token>, with no
     * query, fragment or user info. An https URL on a public host is accepted. A non-public host
     * is accepted only when allowTestServer is set and the URL matches serverUrl's scheme, host
     * and port.
     */
    fun isShareableGroupInvite(
        url: String,
        serverUrl: String,
        allowTestServer: Boolean = false
    ): Boolean {
        return try {
            val trimmed = url.trim()
            val uri = URI(trimmed)
            // removePrefix leaves the path unchanged if the prefix is absent, so the equality test
            // below rejects paths like "/g/TOKEN" or "/link/l/TOKEN/".
            val token = uri.rawPath?.removePrefix("/link/l/")
            if (token == null || uri.rawUserInfo != null || uri.rawQuery != null ||
                uri.rawFragment != null || uri.port !in -1..65535 || uri.port == 0 ||
                uri.rawPath != "/link/l/" + token || !GROUP_TOKEN_REGEX.matches(token)
            ) return false
            // The scheme comparison is exact, so only lowercase "https" takes this shortcut.
            if (uri.scheme == "https" && publicInviteHost(uri.host ?: "")) return true
            val serverUri = URI(serverUrl.trim().trimEnd(*charArrayOf('/')))
            // The last condition limits this path to non-public hosts, so an http URL on a public
            // host is never shareable.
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

    /**
     * Shows a one-line input dialog. The positive button's click handler is replaced inside
     * onShow, because AlertDialog closes itself on a builder-set click. Replacing it keeps the
     * dialog open so that an invalid input or a failed check can show an error on the field.
     */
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
        // getButton only returns the buttons after the dialog has been shown, which is why the
        // handler is installed in the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val invite = normalizeGroupInviteInput(input.text.toString())
                if (invite == null) {
                    input.error = "Cole um link público válido ou o token do convite."
                    return@setOnClickListener
                }
                // With no logged-in user the click does nothing and the dialog stays open.
                val userId = Prefs.getUserId(activity) ?: return@setOnClickListener
                // The server URL and auth token are read on the UI thread, before the worker
                // starts, and compared again when the result comes back.
                val serverUrl = Prefs.getServerUrl(activity)
                val authToken = NetworkClient.getCurrentAuthToken()
                // Input, both buttons and cancel are disabled while the check runs, so the same
                // invite cannot be submitted twice.
                input.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                dialog.setCancelable(false)
                // The preview is a network call, so it runs on a plain background thread. Every UI
                // change goes back through runOnUiThread.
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
                        // Only a preview of kind "group_invite" continues. Any other link kind is
                        // reported as an error on the field.
                        if (preview.optString("kind") != "group_invite") {
                            throw IllegalStateException("Este link não é um convite de grupo.")
                        }
                        // Throws with an "HTTP <status>: <json>" message for removed members and
                        // inactive invites, which the catch below turns into a field error.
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
                            // The invite is stored as the pending link bound to the captured user,
                            // then redeemed through the normal pending pipeline. That pipeline
                            // shows the group preview and asks for consent.
                            Prefs.setPendingBusinessLink(activity, invite, "app_link", userId)
                            dialog.dismiss()
                            // onCompleted is wrapped so its caller never sees the profile or
                            // message arguments.
                            processPendingBusinessLinkIfAny(activity) { _, _ ->
                                onCompleted()
                            }
                        }
                    } catch (e: Exception) {
                        // On failure the controls are restored only if the activity is still
                        // alive. A destroyed activity just drops the error.
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                input.isEnabled = true
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                                dialog.setCancelable(true)
                                // The third element of parseHttpError's result is the user-facing
                                // message. When it is empty a generic text is shown instead.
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

    /**
     * Checks the custom extra first (accepted for any action) and then ACTION_VIEW data. Group
     * invites are returned in "g:TOKEN" form; other links are returned as the trimmed original
     * text after isSupportedBusinessLink accepts them.
     */
    fun extractLinkFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val linkFromListener = intent.getStringExtra("renlelor_business_link")?.trim()
        if (!linkFromListener.isNullOrEmpty()) {
            normalizeGroupInviteInput(linkFromListener)?.let { return it }
            // The extra is accepted for any action, but it still has to pass the same validation
            // as Intent data.
            if (isSupportedBusinessLink(linkFromListener)) return linkFromListener
        }

        if (intent.action != Intent.ACTION_VIEW) return null
        val data = intent.dataString?.trim()
        if (data.isNullOrEmpty()) return null
        // Data without "://" skips invite normalization, so a bare "zbx:g:TOKEN" must pass
        // isSupportedBusinessLink as written, where "g:" is not an accepted compact kind.
        if (data.contains("://")) {
            normalizeGroupInviteInput(data)?.let { return it }
        }
        return if (isSupportedBusinessLink(data)) data else null
    }

    /**
     * Accepts three shapes: a four-character prefix followed by a compact payload, a bare compact
     * payload, or a URL. Each is routed to the matching check below; empty input is false.
     */
    fun isSupportedBusinessLink(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty()) return false

        // "zbx:", "mpc:" and "ren:" all have four characters, so substring(4) leaves exactly the
        // compact payload: "ren:b:shop" checks "b:shop".
        if (value.startsWith("zbx:", ignoreCase = true) ||
            value.startsWith("mpc:", ignoreCase = true) ||
            value.startsWith("ren:", ignoreCase = true)) {
            return isValidCompactPayload(value.substring(4))
        }

        if (value.startsWith("b:", ignoreCase = true) ||
            value.startsWith("a:", ignoreCase = true) ||
            value.startsWith("c:", ignoreCase = true)) {
            return isValidCompactPayload(value)
        }

        try {
            val uri = URI(value)
            // User info in either raw or decoded form, or a repeated or empty query key, rejects
            // the URL before the scheme is looked at.
            if (uri.rawUserInfo != null || uri.userInfo != null || hasDuplicateQueryKeys(uri.rawQuery)) return false
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host?.lowercase().orEmpty()
            val port = uri.port
            val path = uri.rawPath.orEmpty()

            return when (scheme) {
                "https" -> {
                    // Each listed https host accepts only its own set of ports; any other host is
                    // rejected, whatever its path.
                    val validHost = when (host) {
                        "chat-api.example" -> port == -1 || port == 443 || port == 10099
                        "chat.example" -> port == -1 || port == 443
                        else -> false
                    }
                    validHost && HTTPS_PATH_REGEX.matches(path)
                }
                "mapochat", "ziboxchat" -> {
                    port == -1 && host in listOf(
                        "b",
                        "c",
                        "g",
                        "app"
                    ) &&
                        SCHEME_PATH_REGEX.matches(path)
                }
                else -> false
            }
        } catch (_: Exception) {
            return false
        }
    }


    /**
     * Interpreta o referrer do Play e extrai um único link de negócio.
     * Retorna o link aceito ou null se inválido.
     */
    fun parsePlayInstallReferrer(rawReferrer: String?): String? {
        // Compact results are returned as "zbx:" plus the payload; URL results are returned
        // unchanged. A null, blank, ambiguous or invalid referrer gives null.
        if (rawReferrer == null) return null
        var decodedReferrer = rawReferrer.trim()
        if (decodedReferrer.isEmpty()) return null
        // Referrer sem `=` mas com `%` ainda está urlencoded: decodifica; em erro
        // preservamos o valor original.
        if (!decodedReferrer.contains('=') && decodedReferrer.contains('%')) {
            try {
                // For example, "zbx%3Db%3Ashop" decodes to "zbx=b:shop" and is then parsed as a
                // key/value pair below.
                decodedReferrer = URLDecoder.decode(decodedReferrer, Charsets.UTF_8.name()).trim()
            } catch (_: Exception) {
                // mantém o valor original urlencoded
            }
        }
        // Payload compacto isolado (sem pares chave=valor) é validado diretamente.
        if (!decodedReferrer.contains('&') &&
            (decodedReferrer.startsWith("b:", ignoreCase = true) ||
                decodedReferrer.startsWith("a:", ignoreCase = true) ||
                decodedReferrer.startsWith("c:", ignoreCase = true))
        ) {
            // A lone payload such as "b:shop" becomes "zbx:b:shop" when valid; otherwise the whole
            // referrer is rejected.
            return if (BusinessLinkManager.isValidCompactPayload(decodedReferrer)) "zbx:" + decodedReferrer else null
        }
        // From here the referrer is read as "&"-separated key=value pairs, such as those sent by
        // the Play Install Referrer library.
        val params = decodedReferrer.split(*charArrayOf('&'))
        val linksEncontrados = ArrayList<String>()
        val chavesVistas = HashSet<String>()
        var compactEmCamadas: String? = null
        var eic = ""
        var sigC = ""
        for (pair in params) {
            if (pair.isEmpty()) continue
            val kv = pair.split(*charArrayOf('='), limit = 2)
            // A pair without "=" is skipped rather than rejected.
            if (kv.size != 2) continue
            val key = kv[0].trim().lowercase(Locale.ROOT)
            // An empty key such as in "=x" makes the whole referrer invalid. Keys are lowercased
            // first, so "ZBX" and "zbx" count as duplicates on the next line.
            if (key.isEmpty()) return null
            if (!chavesVistas.add(key)) return null // chave duplicada invalida o referrer
            // Values are percent-decoded; a malformed escape keeps the raw trimmed value.
            val valor = try {
                URLDecoder.decode(kv[1].trim(), Charsets.UTF_8.name()).trim()
            } catch (_: Exception) {
                kv[1].trim()
            }
            // "c" and "s" only supply the second and third segments of the layered compact form,
            // and "zbx_c" supplies its slug part. A "zbx_c" key with an empty value rejects the
            // referrer.
            when (key) {
                "c" -> { eic = valor; continue }
                "s" -> { sigC = valor; continue }
                "zbx_c" -> {
                    if (valor.isEmpty()) return null
                    compactEmCamadas = valor
                    continue
                }
            }
            // Only these three keys carry a whole link; every other key, such as utm_source, is
            // ignored.
            if (key != "renlelor" && key != "zbx" && key != "zbx_link") continue
            // A link key that is present but empty rejects the referrer instead of being skipped.
            if (valor.isEmpty()) return null
            linksEncontrados.add(valor)
        }
        // Builds the layered form: "zbx_c=shop&c=abc&s=sig" gives "c:shop:abc:sig", and missing c
        // and s give "c:shop::".
        compactEmCamadas?.let { linksEncontrados.add("c:" + it + ":" + eic + ":" + sigC) }
        // Exactly one link must be found. Two link keys, or a link key together with zbx_c, make
        // the result ambiguous and return null.
        if (linksEncontrados.size != 1) return null
        val extraido = linksEncontrados.single()
        // A bare compact payload is validated and returned with the "zbx:" prefix.
        if (extraido.startsWith("b:", ignoreCase = true) ||
            extraido.startsWith("a:", ignoreCase = true) ||
            extraido.startsWith("c:", ignoreCase = true)
        ) return if (BusinessLinkManager.isValidCompactPayload(extraido)) "zbx:" + extraido else null
        // A prefixed payload is rewritten to the "zbx:" prefix, so "ren:b:shop" becomes
        // "zbx:b:shop". Anything else is kept only if isSupportedBusinessLink accepts it, and is
        // then returned as written.
        val temPrefixoSecundario = extraido.startsWith("zbx:", ignoreCase = true) || extraido.startsWith("mpc:", ignoreCase = true) || extraido.startsWith("ren:", ignoreCase = true)
        if (temPrefixoSecundario) {
            val payloadLegado = extraido.substring(4)
            return if (BusinessLinkManager.isValidCompactPayload(payloadLegado)) "zbx:" + payloadLegado else null
        }
        // Qualquer outro formato passa pela validação geral de link.
        return if (isSupportedBusinessLink(extraido)) extraido else null
    }

    /**
     * Lê o link do Intent e persiste como pendente. Retorna true se capturou algo.
     */
    fun captureFromIntent(ctx: Context, intent: Intent?): Boolean {
        val link = BusinessLinkManager.extractLinkFromIntent(intent) ?: return false
        // Limpa o Intent para não reprocessar o mesmo link.
        try {
            // Clearing the data and the extra means the same Intent, if it is delivered or read
            // again, no longer yields a link. Failures here are ignored because the link has
            // already been extracted.
            intent?.data = null
            intent?.removeExtra("renlelor_business_link")
        } catch (_: Exception) {
        }
        // With nobody logged in the link is stored with an empty target user. processPendingLink
        // binds it to the first user who processes it.
        val uid = Prefs.getUserId(ctx) ?: ""
        // The new link is stored with via "app_link" and overwriteExplicit = true, and is not
        // redeemed here; redemption waits for processPendingBusinessLinkIfAny.
        Prefs.setPendingBusinessLink(ctx, link, via = "app_link", targetUserId = uid, overwriteExplicit = true)
        Log.i(TAG, "Captured business link from Intent (via=app_link, activeUid=$uid)")
        return true
    }

    /**
     * Consulta o Play Install Referrer no máximo uma vez por instalação do app.
     */
    fun checkPlayInstallReferrerOnce(ctx: Context, onComplete: (() -> Unit)? = null) {
        // When Prefs already records a check, the callback runs synchronously and no client is
        // created.
        if (Prefs.hasCheckedInstallReferrer(ctx)) {
            onComplete?.invoke()
            return
        }
        // The client and the listener get the application context, not the caller's context.
        val appCtx = ctx.applicationContext
        // Garante `onComplete` no máximo uma vez mesmo se callbacks do OS duplicarem.
        val completed = AtomicBoolean(false)
        // Local helper that runs onComplete only for whoever first flips the shared flag.
        fun completeOnce() {
            if (completed.compareAndSet(false, true)) onComplete?.invoke()
        }
        // Building the client can throw, for example when the library cannot be used. Any
        // Throwable is logged and the callback still fires once.
        val client = try {
            InstallReferrerClient.newBuilder(appCtx).build()
        } catch (t: Throwable) {
            Log.w(TAG, "InstallReferrer build failed: ${t.message}")
            completeOnce()
            return
        }
        try {
            // The listener receives the same completed flag that completeOnce uses, so the failure
            // path here and the listener share one guard.
            client.startConnection(PlayInstallReferrerListener(client, appCtx, completed) { onComplete?.invoke() })
        } catch (t: Throwable) {
            // If starting the connection throws, the client is closed (errors ignored) and the
            // caller is released through completeOnce.
            try { client.endConnection() } catch (_: Throwable) { }
            completeOnce()
        }
    }

    /**
     * Chave de idempotência derivada do usuário e do link.
     */
    fun buildIdempotencyKey(userId: String, link: String): String {
        // Both parts are trimmed and joined with "|", hashed with NetworkClient.sha256Hex, and cut
        // to 32 characters with a "bl_" prefix. The same user and link always give the same key.
        // Callers append "|unblock" to the link for the unblocking retry, which gives a different
        // key.
        val composta = "${userId.trim()}|${link.trim()}"
        return "bl_" + NetworkClient.sha256Hex(composta.toByteArray(Charsets.UTF_8)).take(32)
    }

    /**
     * Erros definitivos de resgate.
     */
    fun isTerminalRedeemError(message: String?): Boolean {
        // Only the status and code are used here. For example, 409 "blocked_by_you" gives false,
        // 409 "full" gives true, and 429 or 500 give false, so those leave the pending link
        // stored.
        val (status, code) = NetworkClient.parseHttpError(message)
        // 409 por bloqueio próprio ou preview desatualizado não é terminal.
        if (status == 409 && (code == "blocked_by_you" || code == "preview_stale")) {
            return false
        }
        return status in listOf(400, 403, 404, 409, 410, 422)
    }

    /**
     * The public entry for redeeming the stored link. It always starts without group consent and
     * without forced confirmation. linkDaPergunta and geracaoDaPergunta name the link and
     * generation that an earlier question was about; they are passed on to
     * PerguntaDoBloqueio.comoSegue.
     */
    fun processPendingBusinessLinkIfAny(
        activity: Activity,
        unblock: Boolean = false,
        expectedLinkId: String = "",
        expectedConfirm: String = "",
        linkDaPergunta: String = "",
        geracaoDaPergunta: Long = 0L,
        onCompleted: ((UserProfile?, ChatMessage?) -> Unit)? = null
    ) {
        processPendingLink(
            activity,
            unblockPedido = unblock,
            expectedLinkId = expectedLinkId,
            expectedConfirm = expectedConfirm,
            onCompleted = onCompleted,
            groupInviteConsent = null,
            linkDaPergunta = linkDaPergunta,
            geracaoDaPergunta = geracaoDaPergunta
        )
    }

    /**
     * Returns normally when the user is already a member or the invite status is "active".
     * Otherwise it throws an IllegalStateException whose message has the "HTTP <status>: <json>"
     * shape that callers pass to NetworkClient.parseHttpError.
     */
    private fun checkGroupInviteStatus(preview: org.json.JSONObject) {
        // Já membro: não há convite a validar.
        if (preview.optBoolean("already_member")) return
        // Removido por um administrador.
        if (preview.optBoolean("removed")) {
            // Reported as 403 with code "removed_by_admin". 403 is in isTerminalRedeemError's
            // list, and showLinkError shows this code as a dialog instead of a toast.
            throw IllegalStateException(
                "HTTP 403: " + org.json.JSONObject()
                    .put("code", "removed_by_admin")
                    .put(
                        "detail",
                        "Um administrador removeu você deste grupo. Para voltar, peça a " +
                            "um administrador que adicione você."
                    )
            )
        }
        // Any status other than "active" is an error; unknown values get the generic fallback
        // text.
        val status = preview.optString("status")
        if (status == "active") return
        val detailFallback = when (status) {
            "full" -> "O grupo chegou ao limite de participantes."
            "revoked" -> "Este convite foi cancelado."
            "expired" -> "Este convite expirou. Peça um novo a quem te enviou."
            "used_up" -> "Este convite já foi usado o número máximo de vezes."
            else -> "Este convite não está mais disponível."
        }
        // Usa o detail do servidor quando presente.
        val detail = preview.optString("detail").ifBlank { detailFallback }
        // "full" becomes 409 and every other inactive status becomes 410. For example, "expired"
        // throws "HTTP 410: {detail, code: expired}". Both are terminal for isTerminalRedeemError,
        // so the pending link gets cleared.
        val httpCode = if (status == "full") 409 else 410
        throw IllegalStateException(
            "HTTP $httpCode: " + org.json.JSONObject()
                .put("detail", detail)
                .put("code", status)
        )
    }

    private fun processPendingLink(
        activity: Activity,
        unblockPedido: Boolean,
        expectedLinkId: String,
        expectedConfirm: String,
        onCompleted: ((UserProfile?, ChatMessage?) -> Unit)?,
        groupInviteConsent: GroupInviteConsent?,
        forceGroupConfirmation: Boolean = false,
        linkDaPergunta: String = "",
        geracaoDaPergunta: Long = 0L
    ) {
        val ctx: Context = activity
        // No logged-in user, or an empty id, means nothing is redeemed and the pending link stays
        // stored.
        val userId = Prefs.getUserId(ctx) ?: return
        if (userId.isEmpty()) return

        var pending = Prefs.getPendingBusinessLink(ctx) ?: return
        // A link bound to another account is left untouched for that account.
        if (pending.targetUserId.isNotEmpty() && pending.targetUserId != userId) {
            // Link pendente vinculado a outra conta: não resgatar no login atual.
            Log.i(TAG, "Skipping pending business link bound to another account (${pending.targetUserId} != $userId)")
            return
        }
        if (pending.targetUserId.isEmpty()) {
            // An unbound link is bound to the current user, and Prefs is read again so the checks
            // below use what was actually stored.
            Prefs.bindPendingBusinessLinkToUser(ctx, userId)
        }
        pending = Prefs.getPendingBusinessLink(ctx) ?: return
        if (pending.targetUserId.isNotEmpty() && pending.targetUserId != userId) {
            return
        }

        // Decide se o resgate segue com desbloqueio.
        val unblockUsar = PerguntaDoBloqueio.comoSegue(
            unblockPedido, linkDaPergunta, geracaoDaPergunta,
            pending.link, pending.generation
        ) == PerguntaDoBloqueio.Segue.COM_UNBLOCK
        // The stored generation is snapshotted together with the link. The compareAndSet just
        // below makes a second call return at once while a redeem thread holds the flag; the
        // pending link stays stored, and the finally block in redeemPendingLink starts the next
        // different pending link.
        val geracaoAposDesbloqueio = pending.generation

        // Evita disparar várias threads de resgate em paralelo.
        if (!redeemingInFlight.compareAndSet(false, true)) return
        // Usa o token persistido; se vazio, o token atual do cliente de rede.
        val baseUrl = Prefs.getServerUrl(ctx)
        // The persisted token is preferred, and the network client's current token is used only
        // when the persisted one is empty. Both are read before the thread starts.
        val persistedToken = Prefs.getAuthToken(ctx)
        val authToken = if (persistedToken.isNotEmpty()) persistedToken else NetworkClient.getCurrentAuthToken()
        // The key covers user and link, plus "|unblock" when unblocking, so a retry that unblocks
        // is sent as a different request from the first attempt.
        val idempotencyKey = BusinessLinkManager.buildIdempotencyKey(
            userId,
            pending.link + if (unblockUsar) "|unblock" else ""
        )
        val linkPendente = pending.link
        val provenienciaDoLink = pending.via

        // The finally block always releases the in-flight flag, whether the redeem returned early,
        // finished or threw.
        Thread({
            try {
                // Checked once more on the worker, because user, server or pending link may have
                // changed between scheduling and start.
                if (!isStillCurrentIntent(activity, userId, baseUrl, geracaoAposDesbloqueio, linkPendente)) return@Thread
                redeemPendingLink(
                    activity = activity,
                    expectedLink = linkPendente,
                    generation = geracaoAposDesbloqueio,
                    serverUrl = baseUrl,
                    authTokenSnapshot = authToken,
                    myId = userId,
                    forceConsent = forceGroupConfirmation,
                    approvedConsent = groupInviteConsent,
                    expectedLinkId = expectedLinkId,
                    expectedConfirm = expectedConfirm,
                    idempKey = idempotencyKey,
                    expectedVia = provenienciaDoLink,
                    unblockConfirmed = unblockUsar,
                    onResult = onCompleted
                )
            } finally {
                redeemingInFlight.set(false)
            }
        }, "RenlelorRedeemLink").start()
    }

    /** O pendente persistido ainda é o que esta tarefa possuía. */
    private fun isStillCurrentIntent(
        activity: Activity,
        userId: String,
        baseUrl: String,
        generation: Long,
        link: String
    ): Boolean {
        // True only when the logged-in user, the server URL and the stored link are all unchanged,
        // and the stored binding allows this user. The generation is compared only when the
        // snapshot is positive, so generation 0 skips that test but still needs the same link
        // text.
        val ctx: Context = activity
        if (Prefs.getUserId(ctx) != userId) return false
        if (Prefs.getServerUrl(ctx) != baseUrl) return false
        val current = Prefs.getPendingBusinessLink(ctx) ?: return false
        if (generation > 0L && current.generation != generation) return false
        if (current.link != link) return false
        if (current.targetUserId.isNotEmpty() && current.targetUserId != userId) return false
        return true
    }

    /**
     * Runs on the redeem worker. Mini-app links are resolved directly. Every other link is
     * previewed, checked for group consent, redeemed (or, after a 404 with a contact code, added
     * directly), and then saved and opened. Errors are turned into dialogs, toasts, retries or a
     * cleared pending link, and the finally block chains into the next pending link.
     */
    private fun redeemPendingLink(
        expectedLink: String,
        serverUrl: String,
        authTokenSnapshot: String,
        myId: String,
        activity: Activity,
        generation: Long,
        forceConsent: Boolean,
        approvedConsent: GroupInviteConsent?,
        expectedLinkId: String,
        expectedConfirm: String,
        idempKey: String,
        expectedVia: String,
        unblockConfirmed: Boolean,
        onResult: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // Both flags are set inside the try and read by the catch and finally blocks.
        var isGroupInvite = false
        var reopenStaleGroupInvite = false
        try {
            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            // A link that parses as a mini-app target never reaches the preview or redeem calls.
            val target = parseMiniAppDirectLink(expectedLink)
            if (target != null) {
                // A null response becomes an "HTTP 404" error; 404 is in isTerminalRedeemError's
                // list, so the pending link is cleared and an error is shown.
                val response = NetworkClient.getMiniAppHttp(serverUrl, target.appId, authTokenSnapshot)
                    ?: throw RuntimeException("HTTP 404: Mini App não encontrado")
                if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
                // The response may wrap the app under "app" or be the app itself. The id falls
                // back from "app_id" to "id" to the slug, and the title from "name" to "title" to
                // "Mini App".
                val app = response.optJSONObject("app") ?: response
                val ownerJson = response.optJSONObject("owner")
                val appId = app.optString("app_id", app.optString("id", target.appId))
                val appTitle = app.optString("name", app.optString("title", "Mini App"))
                val owner = ownerJson?.let { UserProfile.fromJson(it) }
                // The owner is added as a trusted contact unless it is the user; failures are
                // ignored so that the app still opens.
                if (owner != null && owner.id.isNotEmpty() && owner.id != myId) {
                    try {
                        NetworkClient.addContactHttp(serverUrl, userId = owner.id, trustMode = "trusted")
                    } catch (ignored: Throwable) {
                    }
                }
                // The pending link is cleared before the UI step, so a later pass does not open
                // the same app again.
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    // On the UI thread the user and the latest generation are checked again; a
                    // newer link or another account drops the result.
                    if (Prefs.getUserId(activity) != myId) return@runOnUiThread
                    if (generation > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != generation) {
                        return@runOnUiThread
                    }
                    // With a known owner, the mini app is launched from the owner's chat through
                    // launch extras. Without one, it opens directly in the host dialog with the
                    // version and start parameter from the link.
                    if (owner != null && owner.id.isNotEmpty()) {
                        // Open the owner's chat and launch the mini app from there.
                        val intent = Intent(activity, ChatActivity::class.java)
                        intent.putExtra("contact_id", owner.id)
                        intent.putExtra("contact_name", owner.name)
                        intent.putExtra("contact_phone", owner.phone.ifEmpty { owner.renlelorCode })
                        intent.putExtra("contact_color", owner.avatarColor)
                        intent.putExtra("contact_online", owner.online)
                        intent.putExtra("contact_last_seen", owner.lastSeen)
                        intent.putExtra("contact_renlelor_code", owner.renlelorCode)
                        intent.putExtra("contact_bio", owner.bio)
                        intent.putExtra("contact_avatar_url", owner.avatarUrl)
                        intent.putExtra("contact_is_trusted", true)
                        intent.putExtra("contact_trust_mode", "trusted")
                        intent.putExtra("launch_miniapp_id", appId)
                        intent.putExtra("launch_miniapp_title", appTitle)
                        intent.putExtra("launch_miniapp_start_param", target.startParam)
                        activity.startActivity(intent)
                    } else {
                        MiniAppHostDialog(
                            activity,
                            appId,
                            initialMiniAppName = appTitle,
                            versionSha = target.versionSha,
                            initialStartParam = target.startParam,
                            usingAppSource = "other"
                        ).show()
                    }
                    onResult?.invoke(owner, null)
                }
                return
            }

            // Every non-mini-app link is previewed first; a null preview becomes an error with a
            // retry message.
            val preview = NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot, true)
                ?: throw IllegalStateException("Não foi possível verificar o convite. Tente novamente.")
            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            isGroupInvite = preview.optString("kind") == "group_invite"
            if (isGroupInvite) {
                checkGroupInviteStatus(preview)
                // A group invite must name both a group id and a link id; if either is missing,
                // check() throws and the catch path handles it.
                val groupId = preview.optJSONObject("group")?.optString("id") ?: ""
                val previewLinkId = preview.optString("link_id").trim()
                check(groupId.isNotEmpty() && previewLinkId.isNotEmpty()) {
                    "O servidor não identificou o grupo e o convite."
                }
                // GroupInviteConsent is a data class, so equality compares all six fields. Consent
                // given for another link id, user, server, link or generation does not match, and
                // the preview is shown again.
                val consentKey = GroupInviteConsent(groupId, previewLinkId, myId, serverUrl, expectedLink, generation)
                // Joining needs explicit consent for this exact invite, unless the user is already a member.
                if (!(preview.optBoolean("already_member") && !forceConsent) && approvedConsent != consentKey) {
                    // The flag is released before the dialog is posted, so the consent answer can
                    // claim it again through processPendingLink.
                    redeemingInFlight.set(false)
                    activity.runOnUiThread {
                        showGroupInvitePreview(
                            activity, preview, myId, serverUrl, generation, expectedLink,
                            unblockConfirmed, expectedLinkId, expectedConfirm, onResult
                        )
                    }
                    return
                }
            }

            // Group redeems use the link id the user consented to. Other links use the caller's
            // link id, then the preview's; the confirm code follows the same order.
            val linkId = if (isGroupInvite) {
                approvedConsent?.linkId ?: preview.optString("link_id").trim()
            } else {
                expectedLinkId.trim().ifEmpty { preview.optString("link_id", "").trim() }
            }
            val confirm = expectedConfirm.trim().ifEmpty { preview.optString("confirm", "")?.trim() ?: "" }

            // Only a 404 with a contact code in the link text is recovered here; every other
            // redeem error is rethrown to the outer catch.
            val result = try {
                NetworkClient.redeemBusinessLinkHttp(
                    serverUrl, expectedLink, idempKey, expectedVia, linkId, confirm,
                    unblockConfirmed, authTokenSnapshot
                )
            } catch (redeemError: Exception) {
                // The link may carry a plain contact code; add that contact directly instead.
                val status = NetworkClient.parseHttpError(redeemError.message).first
                // Finds a code such as "ZBX-AB12" or "ZBX-AI-AB12" anywhere in the link, ignoring
                // case, and uppercases it for the add call.
                val codeMatch = Regex("(ZBX-(?:AI-)?[A-Z0-9-]{4,32})", RegexOption.IGNORE_CASE).find(expectedLink)
                if (status != 404 || codeMatch == null) throw redeemError
                val code = codeMatch.groupValues[1].uppercase(Locale.ROOT)
                // Adds the code's owner as trusted (unblocking when confirmed), then sends a
                // greeting unless the contact is the user. A failed greeting is ignored.
                val added = NetworkClient.addContactHttp(
                    serverUrl, code, trustMode = "trusted", unblock = unblockConfirmed
                )
                val user = added.optJSONObject("user") ?: added.optJSONObject("contact")
                val userId = user?.optString("id", "") ?: ""
                val greeting = if (userId.isNotEmpty() && userId != myId) {
                    try {
                        NetworkClient.sendMessageHttp(serverUrl, myId, userId, "Oi! 👋", "text")
                    } catch (ignored: Exception) {
                        null
                    }
                } else {
                    null
                }
                // Builds a response with the same "user" and "message" keys as a redeem response,
                // so the code below handles both cases the same way.
                val fallback = JSONObject()
                if (user != null) fallback.put("user", user)
                if (greeting != null) {
                    val messageJson = JSONObject()
                    messageJson.put("id", greeting.id)
                    messageJson.put("sender_id", greeting.senderId)
                    messageJson.put("receiver_id", greeting.receiverId)
                    messageJson.put("content", greeting.content)
                    messageJson.put("msg_type", greeting.msgType)
                    messageJson.put("created_at", greeting.createdAt)
                    fallback.put("message", messageJson)
                }
                fallback
            }

            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            // Any of three markers (kind, a group object, or a group id) sends the result down the
            // group path.
            val group = result.optJSONObject("group")
            val groupIdFromGroup = group?.optString("id", "")
            val resultGroupId = result.optString("group_id", groupIdFromGroup ?: "").trim()
            if (result.optString("kind") == "group_invite" || group != null || resultGroupId.isNotEmpty()) {
                // The profile comes from the response, or is fetched by id when only the id came
                // back. A failed fetch throws and is reported through the catch path.
                val groupProfile = if (group != null) {
                    GroupProfile.fromJson(group, myId)
                } else {
                    NetworkClient.getGroupHttp(serverUrl, resultGroupId, myId)
                        ?: throw IllegalStateException("Não foi possível confirmar a entrada no grupo. Tente abrir o convite novamente.")
                }
                // Clears the conversation cutoff for the group and stores its mute state, then
                // clears the pending link, posts the update event and opens the chat on the UI
                // thread.
                LocalMessageStore.clearConversationCutoff(activity, myId, groupProfile.id)
                Prefs.setChatMuted(activity, myId, groupProfile.id, groupProfile.muted, groupProfile.mutedUntil)
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                EventBus.postUserUpdated()
                activity.runOnUiThread { openGroupChat(activity, myId, generation, groupProfile, onResult) }
                return
            }

            // The peer is taken from "business", else "user", else "target", matching the keys of
            // the preview responses.
            val peerJson = result.optJSONObject("business")
                ?: result.optJSONObject("user")
                ?: result.optJSONObject("target")
            val messageJson = result.optJSONObject("message")
            val peer = peerJson?.let { UserProfile.fromJson(it) }
            // A message is kept only if this user sent or received it.
            val message = messageJson?.let { ChatMessage.fromJson(it) }
                ?.takeIf { it.senderId == myId || it.receiverId == myId }
            if (peer != null && peer.id.isNotEmpty()) {
                LocalMessageStore.clearConversationCutoff(activity, myId, peer.id)
            }
            // The message counts as stored if it was already present, or if both the save and a
            // second lookup succeed; storage exceptions count as failures. For example, not
            // present before, saved true but still missing afterwards: the method returns and
            // keeps the pending link so a later pass retries.
            if (message != null && message.id.isNotEmpty()) {
                val hadMessage = try {
                    LocalMessageStore.hasMessage(activity, myId, message.id)
                } catch (ignored: Throwable) {
                    false
                }
                val saved = try {
                    LocalMessageStore.saveMessage(activity, myId, message)
                } catch (ignored: Throwable) {
                    false
                }
                val hasMessage = try {
                    LocalMessageStore.hasMessage(activity, myId, message.id)
                } catch (ignored: Throwable) {
                    false
                }
                if ((!saved || !hasMessage) && !hadMessage) {
                    Log.w(
                        "NuvoBizLink",
                        "LocalMessageStore failed to persist redeemed message; keeping pending link for retry"
                    )
                    return
                }
            }
            // Clearing before opening the chat, and marking the peer as trusted for first
            // messages, means a second pass will not redeem this link again.
            Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
            if (peer != null && peer.id.isNotEmpty()) {
                Prefs.setDecidedFirstMessageTrust(activity, myId, peer.id, true)
            }
            activity.runOnUiThread {
                openContactChat(activity, myId, generation, expectedLink, peer, onResult, message)
            }
        } catch (e: Exception) {
            // Every branch below first checks isStillCurrentIntent; when the user, server or link
            // has changed, the error is dropped without UI.
            Log.w("NuvoBizLink", "redeemBusinessLinkHttp error: " + e.message)
            val (status, errorCode, errorMessage) = NetworkClient.parseHttpError(e.message)
            // A stale preview of a group invite is not handled here; the flag makes the finally
            // block reopen the flow once the in-flight flag is released.
            if (status == 409 && errorCode == "preview_stale" && isGroupInvite &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                reopenStaleGroupInvite = true
            } else if (status == 409 && errorCode == "preview_stale" &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                // The preview changed since it was shown; ask again with fresh data.
                val freshPreview = try {
                    // The new preview is fetched without the fourth argument used on the first
                    // call. A failure leaves empty ids and the default name "Contato".
                    NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot)
                } catch (ignored: Exception) {
                    null
                }
                val freshLinkId = freshPreview?.optString("link_id", "")?.trim() ?: ""
                val freshConfirm = freshPreview?.optString("confirm", "")?.trim() ?: ""
                val previewTarget = freshPreview?.optJSONObject("target")
                    ?: freshPreview?.optJSONObject("user")
                    ?: freshPreview?.optJSONObject("business")
                val name = previewTarget?.optString("name", "")
                    ?.ifEmpty { freshPreview?.optString("name", "Contato") ?: "Contato" }
                    ?: "Contato"
                // The label says business when the target is marked as a public business or the
                // preview kind is "business"; otherwise it shows the contact/bot label.
                val kindLabel = if (previewTarget?.optBoolean("is_public_business", false) == true ||
                    freshPreview?.optString("kind", "") == "business"
                ) {
                    "Empresa (Confiável ✓ mútuo)"
                } else {
                    "Contato / Bot"
                }
                activity.runOnUiThread {
                    showInviteChangedDialog(
                        activity, name, kindLabel, myId, serverUrl, generation, expectedLink,
                        unblockConfirmed, freshLinkId, freshConfirm, onResult
                    )
                }
            } else if (status == 409 && errorCode == "blocked_by_you" && unblockConfirmed &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                // The user had already confirmed the unblock and is still blocked, so the pending
                // link is cleared and only a toast is shown.
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    if (Prefs.getUserId(activity) != myId) return@runOnUiThread
                    if (generation > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != generation) {
                        return@runOnUiThread
                    }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(
                            activity,
                            "Você bloqueou este contato. Desbloqueie no perfil dele.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else if (status == 409 && errorCode == "blocked_by_you" &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                // Blocked and not yet confirmed: a fresh preview supplies ids for the question,
                // falling back to the ids this call received.
                val freshPreview = try {
                    NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot)
                } catch (ignored: Exception) {
                    null
                }
                val freshLinkId = freshPreview?.optString("link_id", "")?.trim()?.ifEmpty { expectedLinkId }
                    ?: expectedLinkId
                val freshConfirm = freshPreview?.optString("confirm", "")?.trim()?.ifEmpty { expectedConfirm }
                    ?: expectedConfirm
                val previewTarget = freshPreview?.optJSONObject("target")
                    ?: freshPreview?.optJSONObject("user")
                    ?: freshPreview?.optJSONObject("business")
                val targetId = previewTarget?.optString("id", "")?.trim() ?: ""
                // The display name is chosen by PerguntaDoBloqueio.nome from the locally saved
                // custom name (when the target id is known) and the server's name.
                val displayName = PerguntaDoBloqueio.nome(
                    if (targetId.isEmpty()) null else Prefs.getContactCustomName(activity, myId, targetId),
                    previewTarget?.optString("name", "")
                )
                activity.runOnUiThread {
                    showBlockedContactDialog(
                        activity, displayName, myId, serverUrl, generation, expectedLink,
                        freshLinkId, freshConfirm, onResult
                    )
                }
            } else if (status == 429 && isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) {
                // A rate limit shows a toast and keeps the pending link for a later attempt.
                activity.runOnUiThread {
                    showRateLimitMessage(activity, errorMessage, myId, serverUrl, generation, expectedLink)
                }
            } else if (isTerminalRedeemError(e.message) &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                // Terminal errors (see isTerminalRedeemError) clear the pending link before the
                // message is shown.
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    showLinkError(activity, myId, generation, expectedLink, errorMessage, errorCode)
                }
            } else if (isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) {
                // Any other failure keeps the pending link and shows a retry message.
                activity.runOnUiThread {
                    showOpenInviteError(activity, errorMessage, myId, serverUrl, generation, expectedLink)
                }
            }
        } finally {
            // Released here as well as in processPendingLink's finally, so the reprocess and
            // chaining below can claim the flag.
            redeemingInFlight.set(false)
            // Reopens the group flow with confirmation forced, which shows the group preview again
            // even to members.
            if (reopenStaleGroupInvite) {
                activity.runOnUiThread {
                    reprocessPendingLink(
                        activity, unblockConfirmed, onResult, expectedLink, generation, myId, serverUrl
                    )
                }
            }
            // If Prefs now holds a different link or generation that this user may redeem, it is
            // processed next. The same link is not chained, which avoids a loop on a failure that
            // left it stored.
            val currentUserId = Prefs.getUserId(activity) ?: ""
            val pending = Prefs.getPendingBusinessLink(activity)
            // Another link is pending for this user; process it next.
            if (currentUserId.isNotEmpty() && pending != null &&
                (pending.targetUserId.isEmpty() || pending.targetUserId == currentUserId) &&
                (pending.generation != generation || pending.link != expectedLink)
            ) {
                activity.runOnUiThread {
                    processPendingBusinessLinkIfAny(activity, onCompleted = onResult)
                }
            }
        }
    }

    /**
     * UI-thread step after a group join. It is skipped when the account changed or a newer link
     * generation exists, and it calls onComplete with null profile and message.
     */
    private fun openGroupChat(activity: Activity, myId: String, linkGen: Long, grp: GroupProfile, onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        if (Prefs.getUserId(activity) != myId) return
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        Toast.makeText(activity, "✅ Grupo ${grp.name} aberto!", Toast.LENGTH_SHORT).show()
        activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
            putExtra("is_group", true)
            putExtra("group_id", grp.id)
            putExtra("contact_id", grp.id)
            putExtra("contact_name", grp.name)
            putExtra("contact_color", grp.avatarColor)
            putExtra("contact_avatar_url", grp.avatarUrl)
        })
        onComplete?.invoke(null, null)
    }

    private fun openContactChat(
        activity: Activity,
        myId: String,
        linkGen: Long,
        originalLink: String,
        contact: UserProfile?,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?,
        msg: ChatMessage?
    ) {
        // Besides the user and generation checks, a stored pending entry for another link or
        // generation stops the chat from opening. A null entry, which is normal after clearing,
        // passes.
        if (Prefs.getUserId(activity) != myId) return
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        val pendingContact = Prefs.getPendingBusinessLink(activity)
        if (pendingContact != null && (pendingContact.generation != linkGen || pendingContact.link != originalLink)) return
        // A null contact or one without an id opens no chat, but onComplete still receives the
        // contact and message.
        contact?.let { matched ->
            if (matched.id.isNotEmpty()) {
                Toast.makeText(activity, "✅ Conectado com ${matched.name} (Confiável ✓)!", Toast.LENGTH_SHORT).show()
                activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                    putExtra("contact_id", matched.id)
                    putExtra("contact_name", matched.name)
                    // An empty phone falls back to the renlelor code, so the extra always holds one
                    // of the two.
                    putExtra("contact_phone", matched.phone.ifEmpty { matched.renlelorCode })
                    putExtra("contact_color", matched.avatarColor)
                    putExtra("contact_online", matched.online)
                    putExtra("contact_last_seen", matched.lastSeen)
                    putExtra("contact_renlelor_code", matched.renlelorCode)
                    putExtra("contact_bio", matched.bio)
                    putExtra("contact_avatar_url", matched.avatarUrl)
                    putExtra("contact_instagram", matched.instagram)
                    putExtra("contact_tiktok", matched.tiktok)
                    putExtra("contact_youtube", matched.youtube)
                    putExtra("contact_website", matched.website)
                    putExtra("contact_is_trusted", true)
                    putExtra("contact_trust_mode", "trusted")
                })
            }
        }
        onComplete?.invoke(contact, msg)
    }

    /**
     * Asks the user again after a stale preview. Confirming re-runs the pending flow with the
     * fresh ids and passes the original link and generation as the question's link. Cancelling
     * clears the pending link. Dismissing the dialog any other way leaves the pending link in
     * place.
     */
    private fun showInviteChangedDialog(
        activity: Activity,
        name: String,
        kindLabel: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        unblock: Boolean,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // Opened only while the activity is alive and the link is still current.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        AlertDialog.Builder(activity)
            .setTitle("🔄 Dados do Convite Atualizados")
            .setMessage("Os dados de $name ($kindLabel) mudaram desde a pré-visualização anterior.\n\nDeseja confirmar e conectar com os dados atuais?")
            .setPositiveButton("Confirmar e dar Oi") { _, _ ->
                processPendingBusinessLinkIfAny(activity, unblock, linkId, confirmCode, originalLink, linkGen, onComplete)
            }
            .setNegativeButton("Cancelar") { _, _ ->
                Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
            }
            .show()
    }

    /**
     * Asks whether to unblock before redeeming. Confirming re-runs with unblock = true, which adds
     * "|unblock" to the idempotency key; cancelling clears the pending link.
     */
    private fun showBlockedContactDialog(
        activity: Activity,
        name: String?,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        AlertDialog.Builder(activity)
            .setTitle("🚫 Contato Bloqueado")
            .setMessage(PerguntaDoBloqueio.texto(name))
            .setPositiveButton("Desbloquear e dar Oi") { _, _ ->
                processPendingBusinessLinkIfAny(activity, true, linkId, confirmCode, originalLink, linkGen, onComplete)
            }
            .setNegativeButton("Cancelar") { _, _ ->
                Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
            }
            .show()
    }

    /**
     * Toast for a 429; the server's message is used when present.
     */
    private fun showRateLimitMessage(
        activity: Activity,
        message: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        Toast.makeText(
            activity,
            message.ifEmpty { "Muitas solicitações agora. Tente novamente em instantes." },
            Toast.LENGTH_LONG
        ).show()
    }

    private fun showLinkError(
        activity: Activity,
        myId: String,
        linkGen: Long,
        originalLink: String,
        message: String,
        error: String
    ) {
        // A message that is empty or starts with "{" (a raw JSON body) is replaced with a generic
        // expiry text.
        var safeMessage = message
        // The same user, generation and pending-link checks as openContactChat; a cleared (null)
        // pending entry passes.
        if (Prefs.getUserId(activity) != myId) return
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        val pending = Prefs.getPendingBusinessLink(activity)
        if (pending != null && (pending.generation != linkGen || pending.link != originalLink)) return
        if (safeMessage.isEmpty() || safeMessage.startsWith("{")) safeMessage = "Este link expirou ou não está mais disponível."
        // "removed_by_admin" gets a dialog that stays until acknowledged; every other terminal
        // error is a long toast.
        if (error == "removed_by_admin") {
            if (!activity.isFinishing && !activity.isDestroyed) {
                AlertDialog.Builder(activity)
                    .setTitle("Não é possível entrar neste grupo")
                    .setMessage(safeMessage)
                    .setPositiveButton("Entendi", null)
                    .show()
            }
        } else {
            Toast.makeText(activity, safeMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun showOpenInviteError(
        activity: Activity,
        message: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String
    ) {
        // Toast for non-terminal failures; the pending link stays stored.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        Toast.makeText(
            activity,
            message.ifEmpty { "Não foi possível abrir o convite. Tente novamente." },
            Toast.LENGTH_LONG
        ).show()
    }

    private fun reprocessPendingLink(
        activity: Activity,
        unblock: Boolean,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?,
        originalLink: String,
        linkGen: Long,
        myId: String,
        serverUrl: String
    ) {
        // Re-runs with no consent, empty ids and forced confirmation, so the group preview is
        // fetched and shown fresh.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        processPendingLink(activity, unblock, "", "", onComplete, null, true, originalLink, linkGen)
    }

    private fun showGroupInvitePreview(
        activity: Activity,
        preview: JSONObject,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        unblock: Boolean,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // Skip when the activity is gone or the link is no longer the current one.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(
                activity, myId, serverUrl, linkGen, originalLink
            )
        ) return
        // Dismiss any existing dialog before showing a new one.
        groupInviteDialog?.dismiss()
        // get* calls are used because redeemPendingLink only reaches this dialog after checking
        // that the group id and link id are non-empty.
        val group = preview.getJSONObject("group")
        val groupId = group.getString("id")
        val efetivoLinkId = preview.getString("link_id")
        val groupName = group.optString("name", "Grupo")
        val invitedBy = preview.optJSONObject("invited_by")
        val inviterName = invitedBy?.optString("name").orEmpty()
        // The member count uses optInt, so a missing count shows as 0 participants.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(groupName)
            .setMessage(
                "${group.optInt("member_count")} participantes" +
                        (if (inviterName.isNotBlank()) " · Convite de $inviterName" else "") +
                        "\n\nDeseja entrar neste grupo?"
            )
            .setPositiveButton("Entrar no grupo") { _, _ ->
                // Re-process the link with the group consent attached, if it is still current.
                if (isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) {
                    // The consent carries the link id shown in this dialog. If the next preview
                    // returns another link id, the consent no longer matches and the question is
                    // asked again.
                    processPendingLink(
                        activity, unblock,
                        linkId, confirmCode, onComplete,
                        GroupInviteConsent(groupId, efetivoLinkId, myId, serverUrl, originalLink, linkGen),
                        linkDaPergunta = originalLink,
                        geracaoDaPergunta = linkGen
                    )
                }
            }
            .setNegativeButton("Agora não") { _, _ ->
                declinePendingLink(activity, originalLink, linkGen, myId)
            }
            .setOnCancelListener { onGroupInviteCancelled(activity, originalLink, linkGen, myId, it) }
            .create()
        // The dismiss listener clears the field only if it still points to this dialog. When an
        // older dialog is dismissed at the start of this method, its listener leaves the newer
        // reference in place.
        groupInviteDialog = dialog
        dialog.setOnDismissListener { if (groupInviteDialog === dialog) groupInviteDialog = null }
        dialog.show()
    }

    /**
     * Declining, whether through the "Agora não" button or by cancelling the dialog, clears the
     * pending link for this generation and user.
     */
    private fun declinePendingLink(activity: Activity, originalLink: String, linkGen: Long, myId: String) {
        Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
    }

    private fun onGroupInviteCancelled(activity: Activity, expectedLink: String, linkGen: Long, myId: String, dialogInterface: DialogInterface) {
        declinePendingLink(activity, expectedLink, linkGen, myId)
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
        // Snapshots the user, token, account-switch generation and server. Every later step checks
        // the user, token and generation through redeemContactCardMessageIsSessionStillValid and
        // drops results from an older session. The generation is read under Prefs' monitor.
        val myId = Prefs.getUserId(activity)?.trim() ?: ""
        val authTokenSnapshot = Prefs.getAuthToken(activity).trim()
        val switchGenSnapshot = synchronized(Prefs) { Prefs.accountSwitchGeneration }
        val serverUrl = Prefs.getServerUrl(activity)
        // Without a user or token nothing happens and onCompleted is not called.
        if (myId.isEmpty() || authTokenSnapshot.isEmpty()) return

        // Messages whose id starts with "local_" (or is empty) skip the redeem and go straight to
        // adding the contact.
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
                        // Caller-supplied ids take priority. When the preview was skipped because
                        // both were given, the ids are used as they are.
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
                        // After the redeem, a session change drops the result before anything is
                        // stored locally.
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
                        // A storage exception here, like any other in this inner try, lands in the
                        // redeemError handler. Unless it parses as 409 or 403/410, the flow
                        // continues into the add-contact path.
                        if (savedMessage != null && savedMessage.id.isNotEmpty()) {
                            LocalMessageStore.saveMessage(activity, myId, savedMessage)
                        }

                        // Copied into a val so the UI lambda sees a fixed value and not the
                        // thread's mutable variable.
                        val redeemedUser = addedUser
                        activity.runOnUiThread {
                            onTrustedContactAddedWithHi(
                                redeemedUser, fallbackName, activity, onCompleted, myId, authTokenSnapshot, switchGenSnapshot
                            )
                        }
                        return@Thread
                    } catch (redeemError: Exception) {
                        // Only three error cases end the thread here: 409 preview_stale, 409
                        // blocked_by_you, and 403/410. Every other error falls through to add the
                        // contact directly.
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
                            // The fresh name falls back to fallbackName, and on confirmation it
                            // becomes the fallback name of the retried call.
                            val freshName = freshTarget?.optString("name", "")?.ifEmpty { fallbackName } ?: fallbackName
                            val freshKind = freshPreview?.optString("kind", "")
                            val freshKindLabel = if (freshTarget?.optBoolean("is_public_business", false) == true || freshKind == "business") {
                                "Empresa (Confiável ✓ mútuo)"
                            } else {
                                "Contato / Bot"
                            }
                            activity.runOnUiThread {
                                showContactDataChangedDialog(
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
                            // When the fresh preview lacks them, the caller's link id, confirm and
                            // user id are used, so the unblock retry still has ids to send.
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
                            // This calls the contact-card overload of showBlockedContactDialog,
                            // chosen by its parameter list, which re-runs this method with unblock
                            // = true.
                            activity.runOnUiThread {
                                showBlockedContactDialog(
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
                                    // The server message is preferred; the fallback text is shown
                                    // only when it is empty.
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
                // The add call just above sends fallbackCode, and fallbackUserId only when the
                // code is empty. The session is checked again before its result touches local
                // state.
                if (!redeemContactCardMessageIsSessionStillValid(
                        activity, myId, authTokenSnapshot, switchGenSnapshot
                    )) {
                    return@Thread
                }
                val userJson = addResponse.optJSONObject("user") ?: addResponse.optJSONObject("contact")
                addedUser = userJson?.let { UserProfile.fromJson(it) }
                // Without an id in the response, the caller's user id is used for trust, cutoff
                // and the greeting.
                val addedId = addedUser?.id?.takeIf { it.isNotEmpty() } ?: fallbackUserId
                if (addedId.isNotEmpty()) {
                    Prefs.setDecidedFirstMessageTrust(activity, myId, addedId, true)
                    LocalMessageStore.clearConversationCutoff(activity, myId, addedId)

                    // Primeira mensagem de boas-vindas.
                    try {
                        val welcomeText = "Oi! 👋"
                        // The greeting is saved locally only when the server returns it with an
                        // id; a failed send leaves the contact added.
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
                    onTrustedContactAdded(
                        contactUser, fallbackName, activity, onCompleted, myId, authTokenSnapshot, switchGenSnapshot
                    )
                }
            } catch (e: Exception) {
                // Errors from add-contact, or from outside the inner try, become a toast worded by
                // FraseDoAdicionar. The toast is shown only if the session is unchanged.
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
        // False once the activity is finishing or destroyed, or when the user id, auth token or
        // account-switch generation differs from the snapshot.
        if (activity.isFinishing || activity.isDestroyed) return false
        return (Prefs.getUserId(activity)?.trim() ?: "") == myId &&
            Prefs.getAuthToken(activity).trim() == authTokenSnapshot &&
            Prefs.accountSwitchGeneration == switchGenSnapshot
    }

    /**
     * Represents the user's approval of one specific group invite; redeemPendingLink proceeds only
     * when a new consent equals this value field by field.
     */
    private data class GroupInviteConsent(
        val groupId: String,
        val linkId: String,
        val userId: String,
        val serverUrl: String,
        val link: String,
        val generation: Long,
    )

    /**
     * appId is the slug. versionSha is empty, 64 lowercase hex characters (compact form) or the
     * query value as given (URL form). startParam is empty or matches START_PARAM_REGEX.
     */
    data class DirectMiniAppTarget(
        val appId: String,
        val versionSha: String,
        val startParam: String
    )

    private fun onTrustedContactAddedWithHi(
        profile: UserProfile?,
        fallbackName: String,
        activity: Activity,
        onDone: (() -> Unit)?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long
    ) {
        // Results that arrive after the session changed are ignored
        if (!redeemContactCardMessageIsSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        /**
         * A null profile or an empty name falls back to the name given by the caller.
         */
        val displayName = profile?.name?.ifEmpty { fallbackName } ?: fallbackName
        Toast.makeText(
            activity,
            "✅ $displayName adicionado como Confiável (✓) e Oi enviado!",
            Toast.LENGTH_SHORT
        ).show()
        /**
         * onDone runs before the chat opens; the chat is opened only for a profile with a
         * non-empty id.
         */
        onDone?.invoke()
        profile?.takeIf { it.id.isNotEmpty() }?.let {
            activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                putExtra("contact_id", it.id)
                putExtra("contact_name", it.name)
                // Contacts without a phone show their renlelor code in the phone slot instead.
                putExtra("contact_phone", it.phone.ifEmpty { it.renlelorCode })
                putExtra("contact_color", it.avatarColor)
                putExtra("contact_online", it.online)
                putExtra("contact_last_seen", it.lastSeen)
                putExtra("contact_renlelor_code", it.renlelorCode)
                putExtra("contact_bio", it.bio)
                putExtra("contact_avatar_url", it.avatarUrl)
                putExtra("contact_is_trusted", true)
                putExtra("contact_trust_mode", "trusted")
            })
        }
    }

    private fun showContactDataChangedDialog(
        activity: Activity,
        targetName: String,
        kindLabel: String,
        myId: String,
        authTokenSnapshot: String,
        generation: Long,
        messageId: String,
        fallbackUserId: String,
        fallbackCode: String,
        unblock: Boolean,
        freshLinkId: String,
        freshConfirm: String,
        onDone: (() -> Unit)?
    ) {
        // Re-checks the session before asking. Confirming re-runs the card redeem with the fresh
        // ids; cancelling stores nothing, because cards have no pending link.
        if (!redeemContactCardMessageIsSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        AlertDialog.Builder(activity)
            .setTitle("🔄 Dados do Contato Atualizados")
            .setMessage("Os dados de $targetName ($kindLabel) mudaram. Deseja confirmar a adição com os dados atuais?")
            .setPositiveButton("Confirmar e Adicionar") { _, _ -> redeemContactCardMessage(activity, messageId, targetName, fallbackUserId, fallbackCode, unblock, freshLinkId, freshConfirm, onDone) }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun showBlockedContactDialog(
        activity: Activity,
        blockedName: String?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long,
        messageId: String,
        fallbackName: String,
        fallbackUserId: String,
        fallbackCode: String,
        freshLinkId: String,
        freshConfirm: String,
        onDone: (() -> Unit)?
    ) {
        // Confirming re-runs the card redeem with unblock = true and the fresh ids; cancelling
        // does nothing.
        if (!redeemContactCardMessageIsSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        AlertDialog.Builder(activity)
            .setTitle("🚫 Contato Bloqueado")
            .setMessage(PerguntaDoBloqueio.texto(blockedName))
            .setPositiveButton("Desbloquear e dar Oi") { _, _ -> redeemContactCardMessage(activity, messageId, fallbackName, fallbackUserId, fallbackCode, true, freshLinkId, freshConfirm, onDone) }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun onTrustedContactAdded(
        profile: UserProfile?,
        fallbackName: String,
        activity: Activity,
        onDone: (() -> Unit)?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long
    ) {
        // Used after the direct add-contact path. It differs from onTrustedContactAddedWithHi only
        // in the toast text.
        if (!redeemContactCardMessageIsSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        val displayName = profile?.name?.ifEmpty { fallbackName } ?: fallbackName
        Toast.makeText(
            activity,
            "✅ $displayName adicionado como Confiável (✓)!",
            Toast.LENGTH_SHORT
        ).show()
        onDone?.invoke()
        profile?.takeIf { it.id.isNotEmpty() }?.let {
            activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                putExtra("contact_id", it.id)
                putExtra("contact_name", it.name)
                putExtra("contact_phone", it.phone.ifEmpty { it.renlelorCode })
                putExtra("contact_color", it.avatarColor)
                putExtra("contact_online", it.online)
                putExtra("contact_last_seen", it.lastSeen)
                putExtra("contact_renlelor_code", it.renlelorCode)
                putExtra("contact_bio", it.bio)
                putExtra("contact_avatar_url", it.avatarUrl)
                putExtra("contact_is_trusted", true)
                putExtra("contact_trust_mode", "trusted")
            })
        }
    }
}

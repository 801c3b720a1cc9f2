package br.com.renlelor.chat

import android.app.AlertDialog
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

object BusinessLinkManager {
    private const val TAG = ""
    private var groupInviteDialog: AlertDialog? = null
    private val redeemingInFlight = AtomicBoolean(false)

    private val SLUG_REGEX = Regex("")
    private val START_PARAM_REGEX = Regex("")
    private val HTTPS_PATH_REGEX = Regex("")
    private val SCHEME_PATH_REGEX = Regex("")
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

    private val GROUP_TOKEN_REGEX = Regex("")
    private val INVITE_URL_IN_TEXT = Regex(
        "(?:https?://|ziboxchat://|mapochat://)[^\\s<>\"']+",
        RegexOption.IGNORE_CASE,
    )

    private fun publicInviteHost(host: String): Boolean {
        val h = host.lowercase().removePrefix("[").removeSuffix("]").trimEnd('.')
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") ||
            h.endsWith(".internal") || h.endsWith(".test") || h.endsWith(".invalid")
        ) return false
        if (!h.contains(':') && !h.all { it.isDigit() || it == '.' }) {
            // A host name rather than an address: it needs a dot and every label must be well-formed
            return h.contains('.') && h.split('.').all { Regex("").matches(it) }
        }
        return try {
            if (h.contains(':')) require(h.all { it in "0123456789abcdef:." })
            else {
                val p = h.split('.')
                require(p.size == 4 && p.all { it.isNotEmpty() && it.toIntOrNull() in 0..255 })
            }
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
        val inner = if (value.startsWith("", ignoreCase = true)) {
            value.substring(4).trim()
        } else value
        if (inner.startsWith("", ignoreCase = true)) {
            val parts = inner.substring(2).split('/', limit = 3)
            val slug = parts.firstOrNull()?.trim().orEmpty()
            if (!SLUG_REGEX.matches(slug)) return null
            var version = ""
            val encoded: String
            if (parts.size == 3) {
                version = parts[1].trim().lowercase().takeIf { it.length == 64 && it.all { c -> c.isDigit() || c in 'a'..'f' } }.orEmpty()
                encoded = parts[2].trim()
            } else if (parts.size == 2) {
                val single = parts[1].trim()
                if (single.length == 64 && single.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                    version = single.lowercase()
                    encoded = ""
                } else encoded = single
            } else {
                encoded = ""
            }
            val param = encoded.takeIf { START_PARAM_REGEX.matches(it) }.orEmpty()
            return DirectMiniAppTarget(slug, version, param)
        }

        try {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host?.lowercase().orEmpty()
            val rawPath = uri.rawPath.orEmpty()
            val slugPath = when {
                (scheme == "ziboxchat" || scheme == "mapochat") &&
                    host == "app" && SCHEME_PATH_REGEX.matches(rawPath) -> rawPath.removePrefix("/")
                scheme == "https" && rawPath.startsWith("/app/") && HTTPS_PATH_REGEX.matches(rawPath) ->
                    rawPath.removePrefix("/app/")
                else -> return null
            }
            var version = ""
            var startParam = ""
            uri.rawQuery.orEmpty().split('&').forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val key: String
                val encoded: String
                val split = pair.split('=', limit = 2)
                key = split[0].trim().lowercase()
                val raw = if (split.size == 2) split[1].trim() else ""
                encoded = try {
                    URLDecoder.decode(raw, "UTF-8").trim()
                } catch (e: Exception) {
                    raw
                }
                when (key) {
                    "v", "version", "version_sha" -> version = encoded.lowercase()
                    "startapp", "start_param" ->
                        if (START_PARAM_REGEX.matches(encoded)) startParam = encoded
                }
            }
            return DirectMiniAppTarget(slugPath, version, startParam)
        } catch (e: Exception) {
            // A malformed URI is not a mini-app link
        }
        return null
    }

    private fun isValidCompactPayload(payload: String): Boolean {
        val v = payload.trim()
        if (v.startsWith("", ignoreCase = true))
            return SLUG_REGEX.matches(v.substring(2))
        if (v.startsWith("", ignoreCase = true)) {
            val parts = v.substring(2).split('/', limit = 3)
            val slug = parts.firstOrNull()?.substringBefore('?')?.trim().orEmpty()
            if (!SLUG_REGEX.matches(slug)) return false
            var startParam = ""
            if (parts.size == 2) {
                val single = parts[1].trim()
                // A lone 64-character hex segment is a version hash, not a start parameter
                if (!(single.length == 64 && single.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })) {
                    startParam = single
                }
            } else if (parts.size == 3) {
                startParam = parts[2]
            }
            return startParam.isEmpty() || START_PARAM_REGEX.matches(startParam)
        }
        if (v.startsWith("", ignoreCase = true)) {
            val rest = v.substring(2)
            val slug = rest.substringBefore('?').substringBefore(':')
            return SLUG_REGEX.matches(slug) &&
                (!rest.contains('?') || !hasDuplicateQueryKeys(rest.substringAfter('?')))
        }
        return false
    }

    fun normalizeGroupInviteInput(raw: String): String? {
        val value = raw.trim()
        normalizeGroupInviteValue(value)?.let { return it }
        return INVITE_URL_IN_TEXT.findAll(value).toList().asReversed()
            .firstNotNullOfOrNull { normalizeGroupInviteValue(it.value.trimEnd('.', ',', ';', '!', '?', ')', ']', '}')) }
    }

}

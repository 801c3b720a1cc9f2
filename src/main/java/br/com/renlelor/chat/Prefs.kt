/*
 * Stores the app's local state in SharedPreferences. The active session's profile and auth token
 * live in one file. A second file holds a JSON list of saved accounts and a queue of tokens
 * waiting for server logout. Drafts, nicknames, mute flags, invite links and a pending business
 * deep link each have their own per-account keys. Session writes run under savedAccountsLock and
 * check the volatile accountSwitchGeneration, the onboarding intent_seq, an expected token or
 * server, and removingAccountId, so a result computed before a login, switch or removal is dropped
 * rather than overwriting the newer session. Many writers then call syncCurrentAccountToSavedList
 * to mirror the active session into the saved list, while token revocation runs on a background
 * thread outside the lock.
 */
package br.com.renlelor.chat

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    const val DEFAULT_SERVER_URL = "https://chat-api.example:10099"

    /**
     * `user_id` da conta que está sendo apagada por [removeSavedAccount]. Checado dentro de
     * [saveUser], [setAuthToken] e [syncCurrentAccountToSavedList] (sob [savedAccountsLock]) para
     * que nenhum salvamento concorrente regrave a conta em remoção.
     */
    @Volatile private var removingAccountId: String? = null

    private const val PREF_NAME = "ziboxchat_prefs"
    private const val CHAT_DRAFTS_PREF = "renlelor_chat_drafts"
    private const val CONTACT_NICKNAMES_PREF = "renlelor_contact_nicknames"
    private const val CHAT_MUTE_PREF = "renlelor_chat_mute"
    private const val MULTI_ACCOUNTS_PREF = "renlelor_multi_accounts"
    private const val KEY_ACCOUNTS_JSON = "saved_accounts_json"

    // Mesmo monitor usado por @Synchronized neste objeto.
    private val savedAccountsLock: Any = this

    /** Chat atualmente aberto. */
    @Volatile var activeChatContactId: String? = null

    /** Inicial do avatar a partir do nome; [fallback] se não houver letra ou dígito. */
    fun avatarInitial(name: String, fallback: String = "U"): String {
        // Leading spaces and symbols are skipped, so "  ana" gives "A" and "@9x" gives "9"; a name
        // with no letter or digit, such as "" or "!!", returns fallback.
        val first = name.firstOrNull { it.isLetterOrDigit() } ?: return fallback
        return first.uppercaseChar().toString()
    }

    /**
     * Aplica insets manualmente, evitando conteúdo sob a barra de status/navegação.
     */
    fun applyEdgeToEdgeInsets(
            root: View,
            topView: View? = null,
            bottomView: View? = null,
            baseTopPad: Int = 0,
            baseBottomPad: Int = 0
    ) {
        // Padding is set in two stages. The first uses framework dimension resources, so views are
        // offset before any insets arrive. The listener below then replaces it with live insets.
        // With density 2.0, a missing status resource gives a 56px top and a missing navigation
        // resource gives 32px. A navigation resource of 96px is cut to 48px.
        val ctx = root.context
        // A altura da barra de navegação vinda do recurso é limitada a 24dp no padding inicial.
        val statusId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusFallbackPx = (28 * ctx.resources.displayMetrics.density).toInt()
        val sysTopPx =
                if (statusId > 0) {
                    ctx.resources.getDimensionPixelSize(statusId)
                } else {
                    statusFallbackPx
                }
        val navId = ctx.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navMaxPx = (24 * ctx.resources.displayMetrics.density).toInt()
        val navFallbackPx = (16 * ctx.resources.displayMetrics.density).toInt()
        val resourceBottomPx =
                if (navId > 0) {
                    ctx.resources.getDimensionPixelSize(navId).coerceAtMost(navMaxPx)
                } else {
                    navFallbackPx
                }

        // Only the top side is touched here. When bottomView is null, the root's bottom padding is
        // left as laid out until the listener runs.
        if (topView != null) {
            topView.setPadding(
                    topView.paddingLeft,
                    baseTopPad + sysTopPx,
                    topView.paddingRight,
                    topView.paddingBottom
            )
        } else {
            root.setPadding(
                    root.paddingLeft,
                    baseTopPad + sysTopPx,
                    root.paddingRight,
                    root.paddingBottom
            )
        }

        if (bottomView != null) {
            bottomView.setPadding(
                    bottomView.paddingLeft,
                    bottomView.paddingTop,
                    bottomView.paddingRight,
                    baseBottomPad + resourceBottomPx
            )
        }

        // Runs on every insets dispatch, including keyboard changes through ime(). Each side takes
        // the larger of the live inset and the resource value, so a reported top of 40px against a
        // 56px floor gives 56px. baseTopPad and baseBottomPad are added each time instead of
        // reading the current padding, so repeated dispatches do not accumulate padding.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, windowInsets ->
            val insets =
                    windowInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars() or
                                    WindowInsetsCompat.Type.displayCutout() or
                                    WindowInsetsCompat.Type.ime()
                    )
            val st = maxOf(insets.top, sysTopPx)
            val bottomPx = maxOf(insets.bottom, resourceBottomPx)

            // topView receives the top offset, so the root's own top padding is zeroed in the
            // branches below to avoid applying it twice.
            if (topView != null) {
                topView.setPadding(
                        topView.paddingLeft,
                        baseTopPad + st,
                        topView.paddingRight,
                        topView.paddingBottom
                )
            }
            if (bottomView != null) {
                bottomView.setPadding(
                        bottomView.paddingLeft,
                        bottomView.paddingTop,
                        bottomView.paddingRight,
                        baseBottomPad + bottomPx
                )
                // Com bottomView, o root recebe os insets horizontais e, sem topView, o do topo.
                v.setPadding(insets.left, if (topView == null) baseTopPad + st else 0, insets.right, 0)
            } else {
                // Only topView is given: the root takes the horizontal insets and the bottom
                // offset, and its top stays 0 because topView already carries it.
                if (topView != null) {
                    v.setPadding(insets.left, 0, insets.right, baseBottomPad + bottomPx)
                } else {
                    // Neither view is given: the root keeps its existing left and right padding
                    // and takes both the top and bottom offsets itself.
                    v.setPadding(
                            v.paddingLeft,
                            baseTopPad + st,
                            v.paddingRight,
                            baseBottomPad + bottomPx
                    )
                }
            }

            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
        // Requests an insets pass, so the listener runs without waiting for a later window change.
        ViewCompat.requestApplyInsets(root)
    }

    fun getServerUrl(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString("server_url", DEFAULT_SERVER_URL)?.trim()?.removeSuffix("/") ?: DEFAULT_SERVER_URL
        val okScheme = raw.startsWith("https://", ignoreCase = true) || (isDebuggable(ctx) && raw.startsWith("http://", ignoreCase = true))
        if (raw.isEmpty() || !okScheme) {
            prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply()
            return DEFAULT_SERVER_URL
        }

        return raw
    }

    @Synchronized
    fun setServerUrl(ctx: Context, url: String) {
        val normalized = url.trim().removeSuffix("/")
        val safe =
                when {
                    normalized.startsWith("https://", ignoreCase = true) -> normalized
                    isDebuggable(ctx) && normalized.startsWith("http://", ignoreCase = true) ->
                            normalized
                    else -> DEFAULT_SERVER_URL
                }
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("server_url", safe)
                .apply()
    }

    /**
     * One saved account as stored in the multi-account JSON list. Session fields that this class
     * has no property for are not kept per account, so they are lost when switching accounts.
     */
    data class SavedAccountEntry(
            val userId: String,
            val name: String,
            val username: String,
            val password: String,
            val phone: String,
            val renlelorCode: String,
            val authToken: String,
            val apiKey: String,
            val avatarColor: String,
            val avatarUrl: String,
            val avatarMediaId: String,
            val bio: String,
            val instagram: String,
            val tiktok: String,
            val youtube: String,
            val website: String,
            val serverUrl: String
    ) {
        /**
         * Keys here must match fromJson exactly, because the list is rewritten by toJson and read
         * back through fromJson on every sync.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("user_id", userId)
                put("name", name)
                put("username", username)
                put("password", password)
                put("phone", phone)
                put("renlelor_code", renlelorCode)
                put("auth_token", authToken)
                put("api_key", apiKey)
                put("avatar_color", avatarColor)
                put("avatar_url", avatarUrl)
                put("avatar_media_id", avatarMediaId)
                put("bio", bio)
                put("instagram", instagram)
                put("tiktok", tiktok)
                put("youtube", youtube)
                put("website", website)
                put("server_url", serverUrl)
            }
        }

        companion object {
            /**
             * A missing key falls back to its default: "Usuário" for name, a fixed avatar color,
             * DEFAULT_SERVER_URL for server, and "" for the rest. An entry with no user_id parses
             * with an empty userId, and the list readers drop it.
             */
            fun fromJson(obj: JSONObject): SavedAccountEntry {
                return SavedAccountEntry(
                        userId = obj.optString("user_id", ""),
                        name = obj.optString("name", "Usuário"),
                        username = obj.optString("username", ""),
                        password = obj.optString("password", ""),
                        phone = obj.optString("phone", ""),
                        renlelorCode = obj.optString("renlelor_code", ""),
                        authToken = obj.optString("auth_token", ""),
                        apiKey = obj.optString("api_key", ""),
                        avatarColor = obj.optString("avatar_color", "#00A884"),
                        avatarUrl = obj.optString("avatar_url", ""),
                        avatarMediaId = obj.optString("avatar_media_id", ""),
                        bio = obj.optString("bio", ""),
                        instagram = obj.optString("instagram", ""),
                        tiktok = obj.optString("tiktok", ""),
                        youtube = obj.optString("youtube", ""),
                        website = obj.optString("website", ""),
                        serverUrl = obj.optString("server_url", DEFAULT_SERVER_URL)
                )
            }
        }
    }

    /**
     * Persists a refreshed profile only if the active user_id still equals user.id and every
     * expectation given still holds. It returns false and writes nothing otherwise. A fetch
     * started before an account switch or server change cannot land on the wrong account.
     */
    fun saveUser(
        ctx: Context,
        user: UserProfile,
        /** Se não-null, só persiste o perfil enquanto este continuar sendo o token gravado. */
        expectedAuthToken: String? = null,
        /** Se não-null, só persiste se a geração ainda for a mesma (não houve troca de conta). */
        expectedGeneration: Long? = null,
        /** Se não-null, só persiste se o servidor configurado ainda for o mesmo. */
        expectedServerUrl: String? = null
    ): Boolean {
        synchronized(savedAccountsLock) {
            // Só grava se a sessão atual ainda for o mesmo user_id do perfil recebido.
            val activeIdentity = getUserId(ctx)
            // A null or empty active user_id means no session exists, so a profile arriving after
            // logout is discarded.
            if (activeIdentity.isNullOrEmpty() || user.id != activeIdentity) return false
            if (
                expectedAuthToken != null &&
                getAuthToken(ctx) != expectedAuthToken
            ) return false
            if (
                user.id == removingAccountId
            ) return false
            if (expectedGeneration != null && accountSwitchGeneration != expectedGeneration) return false
            if (expectedServerUrl != null && getServerUrl(ctx) != expectedServerUrl) return false
            // These fields are written unconditionally, so an empty value in the profile clears
            // the stored one.
            val ed = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("user_id", user.id)
                .putString("user_name", user.name)
                .putString("user_phone", user.phone)
                .putString("user_status", user.statusText)
                .putString("user_color", user.avatarColor)
                .putString("user_bio", user.bio)
                .putString("user_avatar_media_id", user.avatarMediaId)
                .putString("user_avatar_url", user.avatarUrl)
                .putString("user_instagram", user.instagram)
                .putString("user_tiktok", user.tiktok)
                .putString("user_youtube", user.youtube)
                .putString("user_website", user.website)
            // Code, expiry, username, email, api key and id_fixo are written only when present, so
            // a partial profile keeps the stored values. An expiry of 0 leaves the old expiry in
            // place.
            if (user.renlelorCode.isNotEmpty()) ed.putString("user_renlelor_code", user.renlelorCode)
            if (user.codeExpiresAt > 0L) ed.putLong("user_code_expires_at", user.codeExpiresAt)
            if (user.username.isNotEmpty()) ed.putString("user_username", user.username)
            if (user.email.isNotEmpty()) ed.putString("user_email", user.email)
            if (user.apiKey.isNotEmpty()) ed.putString("user_api_key", user.apiKey)
            if (user.idFixo.isNotEmpty()) ed.putString("user_id_fixo", user.idFixo)
            ed.putBoolean("user_is_public_business", user.isPublicBusiness)
            ed.apply()
            // Runs inside the same lock, so the saved-list copy reflects exactly this write.
            syncCurrentAccountToSavedList(ctx)
            return true
        }
    }

    /**
     * Installs user as the active session. It returns false without writing when the generation or
     * onboarding intent has moved on. On success it bumps the generation, which makes every
     * in-flight operation holding the old value discard its result.
     */
    fun activateAccountSession(
        ctx: Context,
        user: UserProfile,
        authToken: String,
        username: String = "",
        password: String = "",
        /** Se não-null, descarta a ativação quando a geração de troca de conta já avançou. */
        expectedGeneration: Long? = null,
        /** Se não-null, descarta a ativação quando a intenção de onboarding já mudou. */
        expectedIntentSeq: Long? = null
    ): Boolean {
        // The first check fails fast without taking the lock. The check inside the lock is the one
        // that counts, because beginOnboardingIntent increments intent_seq under the same lock.
        if (expectedIntentSeq != null) {
            val onboarding = ctx.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE)
            if (onboarding.getLong("intent_seq", 0L) != expectedIntentSeq) return false
        }
        synchronized(savedAccountsLock) {
            if (expectedGeneration != null && accountSwitchGeneration != expectedGeneration) return false
            if (expectedIntentSeq != null) {
                val onboarding = ctx.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE)
                if (onboarding.getLong("intent_seq", 0L) != expectedIntentSeq) return false
            }
            // Persiste a conta que está saindo antes de sobrescrever as prefs com a nova.
            val currentUid = getUserId(ctx)
            // When a different account is active, it is saved to the list first. The edit below
            // overwrites every user_ key, and that account's latest state would otherwise be lost.
            if (!currentUid.isNullOrEmpty() && currentUid != user.id) {
                syncCurrentAccountToSavedList(ctx)
            }
            // syncCurrent = false because the current account was just synced above when needed.
            // Syncing again here would re-save the outgoing account.
            val savedEntry =
                getSavedAccounts(ctx = ctx, syncCurrent = false).firstOrNull {
                    it.userId == user.id
                }
            // username: prioridade pro valor do perfil; depois o informado, o salvo e, por fim, o telefone.
            val effectiveUsername =
                user.username.ifEmpty { username.ifEmpty { savedEntry?.username ?: user.phone } }
            // An empty argument falls back to the saved entry's value. An activation that carries
            // only a profile and token keeps a password remembered from an earlier login.
            val effectivePassword = password.ifEmpty { savedEntry?.password ?: "" }
            val effectiveAuthToken = authToken.ifEmpty { savedEntry?.authToken ?: "" }
            val effectiveApiKey = user.apiKey.ifEmpty { savedEntry?.apiKey ?: "" }
            val effectiveRenlelorCode = user.renlelorCode.ifEmpty { savedEntry?.renlelorCode ?: "" }
            // Unlike saveUser, every field is written, so values from a previous account cannot
            // survive. explicit_login_required is cleared and the unread counter reset to 0 in the
            // same commit.
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_id", user.id)
                .putString("user_name", user.name)
                .putString("user_username", effectiveUsername)
                .putString("user_password", effectivePassword)
                .putString("user_phone", user.phone)
                .putString("user_status", user.statusText)
                .putString("user_color", user.avatarColor)
                .putString("user_bio", user.bio)
                .putString("user_avatar_media_id", user.avatarMediaId)
                .putString("user_avatar_url", user.avatarUrl)
                .putString("user_instagram", user.instagram)
                .putString("user_tiktok", user.tiktok)
                .putString("user_youtube", user.youtube)
                .putString("user_website", user.website)
                .putString("user_renlelor_code", effectiveRenlelorCode)
                .putLong("user_code_expires_at", user.codeExpiresAt)
                .putString("user_email", user.email)
                .putString("user_api_key", effectiveApiKey)
                .putString("user_id_fixo", user.idFixo)
                .putBoolean("user_is_public_business", user.isPublicBusiness)
                .putBoolean("explicit_login_required", false)
                .putString("auth_token", effectiveAuthToken)
                .putInt("unread_total", 0)
                .apply()
            // The in-memory client token is updated before the generation bump, so requests issued
            // after the bump use the new token.
            NetworkClient.setCurrentAuthToken(effectiveAuthToken)
            bumpAccountSwitchGeneration()
            // Called last, after the new user_id is in place, so the list entry is created or
            // updated for the new account, not the old one.
            syncCurrentAccountToSavedList(ctx)
            return true
        }
    }

    fun getUserUsername(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_username", "")
                ?: ""

    fun setUserUsername(ctx: Context, username: String) {
        // An empty username is ignored, so a caller cannot blank the stored value through this
        // setter.
        if (username.isEmpty()) return
        synchronized(savedAccountsLock) {
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_username", username)
                .apply()
            syncCurrentAccountToSavedList(ctx)
        }
    }

    fun getUserPassword(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_password", "")
                ?: ""

    fun setUserPassword(ctx: Context, password: String) {
        if (password.isEmpty()) return
        synchronized(savedAccountsLock) {
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_password", password)
                .apply()
            syncCurrentAccountToSavedList(ctx)
        }
    }

    fun getUserEmail(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_email", "")
                ?: ""

    fun getUserApiKey(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_api_key", "")
                ?: ""

    /**
     * Unlike the username and password setters, an empty key is written here. The list sync still
     * keeps the previously saved key, because it ignores an empty apiKey.
     */
    fun setUserApiKey(ctx: Context, apiKey: String) {
        synchronized(savedAccountsLock) {
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_api_key", apiKey)
                .apply()
            syncCurrentAccountToSavedList(ctx)
        }
    }

    fun getUserRenlelorCode(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_renlelor_code", "")
                ?: ""

    /**
     * Code and expiry are committed together in one edit, so readers never see a new code paired
     * with an old expiry.
     */
    fun setUserRenlelorCode(ctx: Context, code: String, expiresAt: Long) {
        synchronized(savedAccountsLock) {
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_renlelor_code", code)
                .putLong("user_code_expires_at", expiresAt)
                .apply()
            syncCurrentAccountToSavedList(ctx)
        }
    }

    fun getUserCodeExpiresAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong("user_code_expires_at", 0L)

    fun getUserBio(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_bio", "") ?: ""

    fun getUserAvatarMediaId(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString("user_avatar_media_id", "")
                ?: ""

    fun getUserAvatarUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_avatar_url", "")
                ?: ""

    fun getUserInstagram(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_instagram", "")
                ?: ""

    fun getUserTiktok(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_tiktok", "")
                ?: ""

    fun getUserYoutube(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_youtube", "")
                ?: ""

    fun getUserWebsite(ctx: Context): String =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_website", "")
                ?: ""

    /**
     * Returns null when no session has been set. Several methods treat null and "" alike as "no
     * active account".
     */
    fun getUserId(ctx: Context): String? =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_id", null)

    fun getUserName(ctx: Context): String =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_name", "")
                    ?: ""

    fun getUserPhone(ctx: Context): String =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_phone", "")
                    ?: ""

    fun getUserColor(ctx: Context): String =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_color", "#00A884")
                    ?: "#00A884"

    /**
     * Saves a refreshed token for the active account. It returns false when the token is empty, no
     * account is active, the account is being removed, or any given expectation has changed since
     * the caller read it.
     */
    fun setAuthToken(
        ctx: Context,
        token: String,
        /** Dono esperado da sessão; se a conta atual mudou, o token não é gravado. */
        expectedUserId: String? = null,
        /** Token lido antes da chamada: se mudou nesse meio tempo, descarta. */
        expectedPrevToken: String? = null,
        /** Se não-null, descarta quando a geração de troca de conta mudou. */
        expectedGeneration: Long? = null
    ): Boolean {
        if (token.isEmpty()) return false
        synchronized(savedAccountsLock) {
            val currentUid = getUserId(ctx)
            if (currentUid.isNullOrEmpty()) return false
            if (currentUid == removingAccountId) return false
            if (expectedUserId != null && currentUid != expectedUserId) return false
            if (expectedPrevToken != null && getAuthToken(ctx) != expectedPrevToken) return false
            if (expectedGeneration != null && accountSwitchGeneration != expectedGeneration) return false
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("auth_token", token)
                .apply()
            // The in-memory client token is replaced only when the caller named the expected
            // owner. Without expectedUserId, only the stored token changes.
            if (expectedUserId != null) {
                NetworkClient.setCurrentAuthToken(token)
            }
            syncCurrentAccountToSavedList(ctx)
            return true
        }
    }

    fun getAuthToken(ctx: Context): String =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("auth_token", "")
                    ?: ""

    /**
     * Inicia uma nova intenção de onboarding: incrementa `intent_seq` e devolve o novo seq junto
     * com a geração de troca de conta atual.
     */
    fun beginOnboardingIntent(ctx: Context, clearClaimedPreCreate: Boolean = true): Pair<Long, Long> =
        synchronized(savedAccountsLock) {
            val onboarding = ctx.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE)
            // intent_seq starts at 0, so the first call returns 1. Each call invalidates every
            // activateAccountSession call still holding an older seq.
            val seq = onboarding.getLong("intent_seq", 0L) + 1L
            val gen = accountSwitchGeneration
            val ed = onboarding.edit().putLong("intent_seq", seq)
            // Limpa a marca do pré-cadastro reivindicado na mesma escrita do intent_seq.
            if (clearClaimedPreCreate) ed.remove("claimed_precreate_seq")
            ed.apply()
            seq to gen
        }

    /**
     * Copia a sessão atual das preferences para a lista multi-conta. Senha, token e apiKey
     * vazios na sessão mantêm os valores já salvos.
     */
    fun syncCurrentAccountToSavedList(ctx: Context) {
        synchronized(savedAccountsLock) {
            // A null or empty user_id returns without touching the list, so a logged-out state
            // never adds a blank entry.
            val uid = getUserId(ctx) ?: return
            if (uid.isEmpty()) return
            if (
                uid == removingAccountId
            ) return
            // Built from the live session keys. An empty name is stored as "Usuário", matching the
            // fromJson default.
            val entry =
                SavedAccountEntry(
                    userId = uid,
                    name = getUserName(ctx).ifEmpty { "Usuário" },
                    username = getUserUsername(ctx),
                    password = getUserPassword(ctx),
                    phone = getUserPhone(ctx),
                    renlelorCode = getUserRenlelorCode(ctx),
                    authToken = getAuthToken(ctx),
                    apiKey = getUserApiKey(ctx),
                    avatarColor = getUserColor(ctx),
                    avatarUrl = getUserAvatarUrl(ctx),
                    avatarMediaId = getUserAvatarMediaId(ctx),
                    bio = getUserBio(ctx),
                    instagram = getUserInstagram(ctx),
                    tiktok = getUserTiktok(ctx),
                    youtube = getUserYoutube(ctx),
                    website = getUserWebsite(ctx),
                    serverUrl = getServerUrl(ctx)
                )
            val prefs =
                ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
            // Corrupt JSON is swallowed and treated as an empty list, so the rewrite below
            // replaces unreadable data with just the current entry.
            val raw = prefs.getString(KEY_ACCOUNTS_JSON, "[]") ?: "[]"
            val list = mutableListOf<SavedAccountEntry>()
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val e = SavedAccountEntry.fromJson(arr.getJSONObject(i))
                    if (e.userId.isNotEmpty()) list.add(e)
                }
            } catch (_: Exception) {}

            // Matching is by userId, so each account appears at most once through this path.
            val existingIndex = list.indexOfFirst { it.userId == uid }
            if (existingIndex >= 0) {
                val existing = list[existingIndex]
                // Empty password, token or apiKey in the session keep the saved values. A session
                // with token "" merged into a saved entry with token "t1" keeps "t1". Every other
                // field takes the session value, even when empty.
                list[existingIndex] = entry.copy(
                    password = entry.password.ifEmpty { existing.password },
                    authToken = entry.authToken.ifEmpty { existing.authToken },
                    apiKey = entry.apiKey.ifEmpty { existing.apiKey },
                )
            } else {
                list.add(entry)
            }

            val out = JSONArray()
            for (item in list) out.put(item.toJson())
            prefs.edit().putString(KEY_ACCOUNTS_JSON, out.toString()).apply()
        }
    }

    /**
     * The default syncCurrent = true first mirrors the active session, so the returned list
     * includes the latest edits. Callers that are themselves inside a sync or switch pass false to
     * avoid rewriting the current account.
     */
    fun getSavedAccounts(ctx: Context, syncCurrent: Boolean = true): List<SavedAccountEntry> =
        synchronized(savedAccountsLock) {
            if (syncCurrent) {
                syncCurrentAccountToSavedList(ctx)
            }
            val raw =
                ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
                    .getString(KEY_ACCOUNTS_JSON, "[]") ?: "[]"
            val out = mutableListOf<SavedAccountEntry>()
            // A malformed array yields the entries parsed before the error, or none. Entries with
            // an empty userId are skipped.
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val entry = SavedAccountEntry.fromJson(arr.getJSONObject(i))
                    if (entry.userId.isNotEmpty()) out.add(entry)
                }
            } catch (_: Exception) {}
            out
        }

    /**
     * Whitespace around the id is trimmed. An empty id, or the id of the account now being
     * removed, returns null without reading the list.
     */
    fun getSavedAccountById(
        ctx: Context,
        targetUserId: String,
        syncCurrent: Boolean = false
    ): SavedAccountEntry? {
        val uid = targetUserId.trim()
        if (uid.isEmpty()) return null
        if (uid == removingAccountId) return null
        return getSavedAccounts(ctx, syncCurrent).firstOrNull { it.userId == uid }
    }

    fun isSavedAccount(ctx: Context, targetUserId: String, syncCurrent: Boolean = false): Boolean {
        val uid = targetUserId.trim()
        if (uid.isEmpty()) return false
        if (uid == removingAccountId) return false
        // With syncCurrent, the active account counts as saved at once, because the sync would add
        // it anyway.
        if (syncCurrent && uid == getUserId(ctx).orEmpty()) return true
        return getSavedAccountById(ctx, uid, syncCurrent) != null
    }

    /**
     * The pending-logout queue is kept in the multi-account file, but it has its own lock.
     * Enqueueing and draining never wait on session writes.
     */
    private const val KEY_PENDING_LOGOUT_TOKENS = "pending_logout_tokens_json"
    private val logoutQueueLock = Any()

    /**
     * Enfileira o auth_token de uma conta removida para que [drainPendingLogoutAccounts] o
     * revogue no servidor depois. Um token já enfileirado é substituído pela nova entrada.
     */
    fun enqueuePendingLogoutAccount(ctx: Context, entry: SavedAccountEntry) {
        val token = entry.authToken.trim()
        if (token.isEmpty()) return
        // The entry's server is used only if it is https. Otherwise the token is revoked against
        // the currently configured server.
        val serverUrl = entry.serverUrl.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?: getServerUrl(ctx)
        synchronized(logoutQueueLock) {
            val prefs = ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_PENDING_LOGOUT_TOKENS, "[]") ?: "[]"
            // The queue is rebuilt rather than appended to. Entries with the same token or an
            // empty token are dropped, so each token appears at most once, and the new entry goes
            // at the end.
            val arr = JSONArray()
            try {
                val existing = JSONArray(raw)
                for (i in 0 until existing.length()) {
                    val obj = existing.optJSONObject(i) ?: continue
                    val t = obj.optString("auth_token", "").trim()
                    if (t.isNotEmpty() && t != token) arr.put(obj)
                }
            } catch (_: Exception) {}
            arr.put(
                JSONObject().apply {
                    put("user_id", entry.userId)
                    put("auth_token", token)
                    put("server_url", serverUrl)
                    put("queued_at", System.currentTimeMillis())
                }
            )
            prefs.edit().putString(KEY_PENDING_LOGOUT_TOKENS, arr.toString()).apply()
        }
    }

    /**
     * Tenta revogar no servidor as sessões das contas removidas. Token que voltou a pertencer a
     * uma conta salva é descartado sem revogar. Revogação bem-sucedida tira a entrada da fila;
     * falha mantém para a próxima passada.
     */
    fun drainPendingLogoutAccounts(ctx: Context) {
        val items = mutableListOf<JSONObject>()
        // The queue is read under the lock, then released before any network call, so enqueueing
        // is not blocked while revocations run.
        synchronized(logoutQueueLock) {
            val raw =
                ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
                    .getString(KEY_PENDING_LOGOUT_TOKENS, "[]") ?: "[]"
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { items.add(it) }
                }
            } catch (_: Exception) {}
        }
        if (items.isEmpty()) return
        // Tokens held by any saved account are not revoked, because revoking would log that
        // account out.
        val activeTokens = getSavedAccounts(ctx, syncCurrent = false)
            .map { it.authToken.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        val resolvedTokens = mutableSetOf<String>()
        for (obj in items) {
            val token = obj.optString("auth_token", "").trim()
            val serverUrl = obj.optString("server_url", "").trim().ifEmpty { getServerUrl(ctx) }
            // Both empty tokens and tokens still in use count as resolved, so they leave the queue
            // without a request.
            if (token.isEmpty() || token in activeTokens) {
                // Token vazio é entrada corrompida: descarta.
                resolvedTokens.add(token)
                continue
            }
            // A false result leaves the token out of resolvedTokens, so it stays queued for the
            // next drain.
            if (NetworkClient.logoutDeviceSessionHttp(serverUrl, token)) {
                resolvedTokens.add(token)
            }
        }
        if (resolvedTokens.isEmpty()) return
        // The queue is re-read instead of reusing items. Entries added during the network calls
        // are kept, and only resolved tokens are removed.
        synchronized(logoutQueueLock) {
            val prefs = ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_PENDING_LOGOUT_TOKENS, "[]") ?: "[]"
            val arr = JSONArray()
            try {
                val current = JSONArray(raw)
                for (i in 0 until current.length()) {
                    val obj = current.optJSONObject(i) ?: continue
                    val t = obj.optString("auth_token", "").trim()
                    if (t.isNotEmpty() && t !in resolvedTokens) arr.put(obj)
                }
            } catch (_: Exception) {}
            prefs.edit().putString(KEY_PENDING_LOGOUT_TOKENS, arr.toString()).apply()
        }
    }

    /**
     * Executa [drainPendingLogoutAccounts] em uma thread própria (best-effort). Com
     * [resyncPushAfter], ressincroniza o push token depois, ou busca um novo se não houver.
     */
    fun drainPendingLogoutAccountsAsync(ctx: Context, resyncPushAfter: Boolean = false) {
        // The application context is used so the thread does not keep an Activity alive.
        val appCtx = ctx.applicationContext
        Thread({
            // runCatching discards any exception, so a failed drain or push resync never crashes
            // the process. The next call retries whatever is still queued.
            runCatching {
                drainPendingLogoutAccounts(appCtx)
                if (resyncPushAfter) {
                    // The provider defaults to "fcm" when none was stored. An empty token leads to
                    // a fresh fetch instead of a resync.
                    val (provider, token) = getPushToken(appCtx)
                    if (token.isNotEmpty()) {
                        RenlelorFirebaseMessagingService.syncPushTokenForAllSavedAccounts(
                            appCtx,
                            provider,
                            token
                        )
                    } else {
                        RenlelorFirebaseMessagingService.fetchAndRegisterTokenIfAvailable(appCtx)
                    }
                }
            }
        }, "RenlelorPendingLogoutDrain").start()
    }

    /**
     * Troca entre contas já salvas, copiando todos os campos relevantes e atualizando o token
     * da sessão ativa. Quando [syncCurrentBeforeSwitch] é true, persiste a conta atual antes
     * da troca.
     *
     * Devolve `true` se encontrada na lista, `false` se o `targetUserId` não existe.
     */
    fun switchToSavedAccount(
        ctx: Context,
        targetUserId: String,
        syncCurrentBeforeSwitch: Boolean = true
    ): Boolean {
        // Status, email, code expiry, `user_id_fixo` and the public-business flag are not in the
        // entry, so the previous account's values are cleared.
        synchronized(savedAccountsLock) {
            // Both the sync here and the read below only run when syncCurrentBeforeSwitch is true,
            // so the call from removeSavedAccount leaves the account being removed out of the
            // list.
            if (syncCurrentBeforeSwitch) {
                syncCurrentAccountToSavedList(ctx)
            }
            // An unknown targetUserId returns false before any preference is changed.
            val entry =
                getSavedAccounts(ctx, syncCurrent = syncCurrentBeforeSwitch)
                    .firstOrNull { it.userId == targetUserId }
                    ?: return false
            // All switched fields are committed in one edit. A non-https saved server is replaced
            // by DEFAULT_SERVER_URL, and the unread counter and explicit-login flag are reset.
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_id", entry.userId)
                .putString("user_name", entry.name)
                .putString("user_username", entry.username)
                .putString("user_password", entry.password)
                .putString("user_phone", entry.phone)
                .putString("user_renlelor_code", entry.renlelorCode)
                .putBoolean("explicit_login_required", false)
                .putString("auth_token", entry.authToken)
                .putString("user_api_key", entry.apiKey)
                .putString("user_color", entry.avatarColor)
                .putString("user_avatar_url", entry.avatarUrl)
                .putString("user_avatar_media_id", entry.avatarMediaId)
                .putString("user_bio", entry.bio)
                .putString("user_instagram", entry.instagram)
                .putString("user_tiktok", entry.tiktok)
                .putString("user_youtube", entry.youtube)
                .putString("user_website", entry.website)
                .putInt("unread_total", 0)
                .remove("user_status").remove("user_email").remove("user_code_expires_at")
                .remove("user_id_fixo").remove("user_is_public_business")
                .putString(
                    "server_url",
                    if (entry.serverUrl.startsWith("https://", ignoreCase = true)) entry.serverUrl
                    else DEFAULT_SERVER_URL
            )
            .apply()
            // The client token is set before the generation bump, as in activateAccountSession.
            NetworkClient.setCurrentAuthToken(entry.authToken)
            bumpAccountSwitchGeneration()
            return true
        }
    }

    /**
     * Geração da sessão em memória: incrementada a cada login, troca de conta ou sessão
     * derrubada. Quem faz I/O e persiste depois captura o valor no início e descarta o
     * resultado se ele mudou.
     */
    @Volatile var accountSwitchGeneration: Long = 0L

    /**
     * Every call in this class happens while holding savedAccountsLock, so these read-modify-write
     * increments do not race with each other.
     */
    private fun bumpAccountSwitchGeneration() {
        accountSwitchGeneration++
    }

    /**
     * Removes an account from the saved list and returns the account active afterwards. If the
     * removed account was active, the first remaining account becomes active; if none remain, null
     * is returned and the session is cleared. Token revocation is queued after the lock is
     * released.
     */
    fun removeSavedAccount(
        ctx: Context,
        targetUserId: String
    ): SavedAccountEntry? {
        val uid = targetUserId.trim()
        var removed: SavedAccountEntry? = null
        var remaining: List<SavedAccountEntry> = emptyList()
        var result: SavedAccountEntry? = null
        synchronized(savedAccountsLock) {
            // The active session is synced first, so the removed entry carries its latest token
            // for revocation.
            val all = getSavedAccounts(ctx, syncCurrent = true)
            removed = all.firstOrNull { it.userId == uid }
            remaining = all.filter { it.userId != uid }
            val prefs = ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE)
            val out = JSONArray()
            for (item in remaining) out.put(item.toJson())
            // Enquanto a conta é removida, nenhum save concorrente pode devolvê-la à lista.
            removingAccountId = uid
            // The finally block resets removingAccountId even if switching or clearing throws, so
            // later saves for that id are not blocked forever.
            try {
                prefs.edit().putString(KEY_ACCOUNTS_JSON, out.toString()).apply()

                val currentId = getUserId(ctx)
                // When another account was removed, the active session is left as it is. The
                // result is the active account's entry, which is null if it is not in the list.
                result = if (currentId != uid) {
                    remaining.firstOrNull { it.userId == currentId }
                } else {
                    val replacement = remaining.firstOrNull()
                    if (replacement != null) {
                        // syncCurrentBeforeSwitch = false, so the account being removed is not
                        // synced back into the list before the switch.
                        switchToSavedAccount(ctx, replacement.userId, syncCurrentBeforeSwitch = false)
                        replacement
                    } else {
                        // clearUser wipes the whole main preference file, not only the user_ keys.
                        // The server URL, push token and other keys in that file are removed too.
                        clearUser(ctx)
                        // Conta atual removida e nenhuma restante: limpa também o token do NetworkClient.
                        NetworkClient.setCurrentAuthToken("")
                        bumpAccountSwitchGeneration()
                        null
                    }
                }
            } finally {
                removingAccountId = null
            }
        }
        // Fora do lock: a revogação do token da conta removida usa a rede.
        val removedEntry = removed
        // remaining is captured inside the lock. The resync flag shows whether any account is left
        // that still needs push registration.
        if (removedEntry != null && removedEntry.authToken.isNotEmpty()) {
            enqueuePendingLogoutAccount(ctx, removedEntry)
            drainPendingLogoutAccountsAsync(
                ctx,
                resyncPushAfter = remaining.isNotEmpty()
            )
        } else if (remaining.isNotEmpty()) {
            // A removida não tinha token salvo, mas ainda há contas: ressincroniza o push.
            drainPendingLogoutAccountsAsync(ctx, resyncPushAfter = true)
        }
        return result
    }

    /**
     * Negative totals are stored as 0.
     */
    fun setUnreadTotal(ctx: Context, total: Int) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("unread_total", total.coerceAtLeast(0))
                .apply()
    }

    fun getUnreadTotal(ctx: Context): Int =
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("unread_total", 0)

    fun setPushToken(ctx: Context, provider: String, token: String) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString("push_provider", provider)
            .putString("push_token", token)
            .apply()
    }

    /**
     * Returns the pair (provider, token). Before any setPushToken call, this is ("fcm", "").
     */
    fun getPushToken(ctx: Context): Pair<String, String> {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return (prefs.getString("push_provider", "fcm") ?: "fcm") to
                (prefs.getString("push_token", "") ?: "")
    }

    /** Segredo por instalação para o conector UnifiedPush, criado na primeira chamada. */
    fun getOrCreateUnifiedPushConnectorToken(ctx: Context): String {
        // The value is generated once and then reused until the preference file is cleared, for
        // example by clearUser.
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString("up_connector_token", null)
        if (!existing.isNullOrEmpty()) return existing
        val fresh = java.util.UUID.randomUUID().toString()
        prefs.edit().putString("up_connector_token", fresh).apply()
        return fresh
    }

    /**
     * Set to true only by invalidateSessionIfCurrent. Login, switch and activation reset it to
     * false.
     */
    fun requiresExplicitLogin(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("explicit_login_required", false)

    /**
     * Derruba a sessão se [session] ainda corresponder à sessão atual. `false` = o snapshot já
     * não corresponde (nada foi alterado); `true` = sessão derrubada e login explícito exigido.
     */
    fun invalidateSessionIfCurrent(ctx: Context, session: SessionSnapshot): Boolean {
        synchronized(savedAccountsLock) {
            // The snapshot is checked under the same lock that guards every session write, so the
            // session cannot change between the check and the teardown.
            if (!SessionHealth.matches(ctx, session)) return false
            // Só a entrada com o mesmo user+token+servidor sai da lista; outras contas ficam.
            val remaining = getSavedAccounts(ctx, syncCurrent = false).filterNot {
                it.userId == session.userId &&
                    it.authToken == session.token &&
                    it.serverUrl == session.serverUrl
            }
            ctx.getSharedPreferences(MULTI_ACCOUNTS_PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCOUNTS_JSON, JSONArray().also { arr ->
                    for (item in remaining) arr.put(item.toJson())
                }.toString()).apply()
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                // Remove todas as chaves `user_*` e o token da sessão derrubada.
                for (key in prefs.all.keys) {
                    // Keys are taken from prefs.all before the edit is applied, so the removals
                    // cover every user_ key present at that moment. server_url, push and other
                    // keys are kept.
                    if (key.startsWith("user_") || key == "auth_token") remove(key)
                }
                putBoolean("explicit_login_required", true)
                putInt("unread_total", 0)
                apply()
            }
            activeChatContactId = null
            NetworkClient.setCurrentAuthToken("")
            bumpAccountSwitchGeneration()
            // Bumping intent_seq makes any activateAccountSession still holding the old seq fail.
            // The claimed pre-create mark is kept.
            beginOnboardingIntent(ctx, clearClaimedPreCreate = false)
            return true
        }
    }

    /**
     * Clears every key in the main preference file, including settings that are not per-user.
     * Drafts, nicknames, mute flags and the saved list live in other files and stay.
     */
    fun clearUser(ctx: Context) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Zero or negative timestamps give "". Output uses the device locale and time zone.
     */
    fun formatTime(epochMs: Long): String {
        if (epochMs <= 0) return ""
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMs))
    }

    /**
     * Same pattern and empty-string rule as formatChatListDateTime, so both produce identical
     * text.
     */
    fun formatDateTime(epochMs: Long): String {
        if (epochMs <= 0) return ""
        return SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(epochMs))
    }

    /** Data e hora compactas (`04/07 14:32`). */
    fun formatChatListDateTime(epochMs: Long): String {
        if (epochMs <= 0) return ""
        return SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(epochMs))
    }

    /** Chave YYYYMMDD por dia civil local para separadores de data no feed. */
    fun chatDateDayKey(epochMs: Long): Int {
        // Zero or negative timestamps map to 0, which sorts before every real day key.
        if (epochMs <= 0) return 0
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // Month 7, day 4 adds 704 to year × 10000. Keys of later days always compare greater.
        return y * 10000 + m * 100 + d
    }

    /**
     * Texto do rótulo de data do feed:
     * Hoje, Ontem, dia da semana ou d de mês de AAAA.
     */
    fun formatChatDateSeparator(epochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        // An unset timestamp is labelled like a message from today.
        if (epochMs <= 0) return "Hoje"
        val msgCal = Calendar.getInstance().apply { timeInMillis = epochMs }
        val nowCal = Calendar.getInstance().apply { timeInMillis = nowMs }
        // Diferença em dias de calendário, comparando as datas locais em UTC.
        val nowUtc =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH))
            }
        val msgUtc =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(
                    msgCal.get(Calendar.YEAR),
                    msgCal.get(Calendar.MONTH),
                    msgCal.get(Calendar.DAY_OF_MONTH)
                )
            }
        val diffDays = (nowUtc.timeInMillis - msgUtc.timeInMillis) / 86_400_000L
        return when {
            diffDays == 0L -> "Hoje"
            diffDays == 1L -> "Ontem"
            // Two to six days back shows the weekday name. Seven or more, and future dates with a
            // negative difference, fall to the full date.
            diffDays in 2L..6L -> {
                when (msgCal.get(Calendar.DAY_OF_WEEK)) {
                    Calendar.SUNDAY -> "domingo"
                    Calendar.MONDAY -> "segunda-feira"
                    Calendar.TUESDAY -> "terça-feira"
                    Calendar.WEDNESDAY -> "quarta-feira"
                    Calendar.THURSDAY -> "quinta-feira"
                    Calendar.FRIDAY -> "sexta-feira"
                    Calendar.SATURDAY -> "sábado"
                    else -> "Hoje"
                }
            }
            else -> {
                val meses = arrayOf(
                    "janeiro", "fevereiro", "março", "abril", "maio", "junho",
                    "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"
                )
                val d = msgCal.get(Calendar.DAY_OF_MONTH)
                // The month index is clamped to 0..11 so the array lookup cannot go out of range.
                val m = meses[msgCal.get(Calendar.MONTH).coerceIn(0, 11)]
                val y = msgCal.get(Calendar.YEAR)
                "$d de $m de $y"
            }
        }
    }

    /**
     * Guarda do popup de primeira mensagem, persistida por par dono→peer.
     */
    fun hasDecidedFirstMessageTrust(ctx: Context, myUserId: String, peerUserId: String): Boolean {
        // The flag key combines both ids, so the decision for a peer is kept separately for each
        // local account. Empty ids read as undecided.
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return false
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("decided_first_msg_trust_${myUserId}_$peerUserId", false)
    }

    /**
     * Passing decided = false stores false rather than removing the key, which reads the same as
     * never decided.
     */
    fun setDecidedFirstMessageTrust(
        ctx: Context,
        myUserId: String,
        peerUserId: String,
        decided: Boolean = true
    ) {
        if (myUserId.isEmpty() || peerUserId.isEmpty()) return
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("decided_first_msg_trust_${myUserId}_$peerUserId", decided)
            .apply()
    }

    /**
     * Nome customizado por contato, com escopo por conta.
     */
    fun getContactCustomName(ctx: Context, myUserId: String, peerUserId: String): String {
        val me = myUserId.trim()
        val peer = peerUserId.trim()
        // Both ids are trimmed before building the key. A nickname for oneself is never looked up,
        // so this returns "".
        if (me.isEmpty() || peer.isEmpty() || me == peer) return ""
        return ctx
            .getSharedPreferences(CONTACT_NICKNAMES_PREF, Context.MODE_PRIVATE)
            .getString("${me}_$peer", "")
            .orEmpty()
            .trim()
    }

    fun setContactCustomName(ctx: Context, myUserId: String, peerUserId: String, customName: String) {
        val me = myUserId.trim()
        val peer = peerUserId.trim()
        if (me.isEmpty() || peer.isEmpty() || me == peer) return
        // The name is trimmed and cut to 80 characters. A blank name deletes the nickname instead
        // of storing "".
        val trimmed = customName.trim().take(80)
        ctx.getSharedPreferences(CONTACT_NICKNAMES_PREF, Context.MODE_PRIVATE).edit()
            .apply {
                if (trimmed.isEmpty()) remove("${me}_$peer")
                else putString("${me}_$peer", trimmed)
            }
            .apply()
    }

    fun resolveContactDisplayName(
        ctx: Context,
        myUserId: String,
        peerUserId: String,
        fallbackName: String
    ): String =
        getContactCustomName(ctx, myUserId, peerUserId).ifEmpty { fallbackName }

    /**
     * Returns the profile unchanged for one's own id or an empty id.
     */
    fun applyContactCustomName(ctx: Context, myUserId: String, profile: UserProfile): UserProfile {
        if (myUserId.isEmpty() || profile.id.isEmpty() || profile.id == myUserId) return profile
        // originalName keeps the server name across repeated calls. A profile named X with
        // nickname Y becomes name Y, originalName X. If the nickname is later removed, the next
        // call restores X.
        val originalName = profile.originalName.ifEmpty { profile.name }
        val customName = getContactCustomName(ctx, myUserId, profile.id)
        return profile.copy(
            name = customName.ifEmpty { originalName },
            originalName = originalName
        )
    }

    /**
     * Falls back to the stored username when no id_fixo was saved, so callers get "" only when
     * both are missing.
     */
    fun getUserIdFixo(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var idFixo = prefs.getString("user_id_fixo", "").orEmpty()
        if (idFixo.isEmpty()) {
            idFixo = prefs.getString("user_username", "").orEmpty()
        }
        return idFixo
    }

    fun isUserPublicBusiness(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("user_is_public_business", false)

    /**
     * Not synced into the saved list. SavedAccountEntry has no field for these values.
     */
    fun setUserIdFixo(ctx: Context, idFixo: String, isPublicBusiness: Boolean) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString("user_id_fixo", idFixo.trim())
            .putBoolean("user_is_public_business", isPublicBusiness)
            .apply()
    }

    // Deep link de empresa pública pendente.
    data class PendingBusinessLink(
        val link: String,
        val via: String,
        val targetUserId: String,
        val createdAt: Long,
        val generation: Long = 0L
    )

    // Grava link, alvo, data e geração numa única edição. Com `overwriteExplicit = false`, só
    // sobrescreve um link pendente que tenha vindo do install_referrer.
    fun setPendingBusinessLink(
        ctx: Context,
        link: String,
        via: String,
        targetUserId: String = "",
        overwriteExplicit: Boolean = true
    ) {
        val clean = link.trim()
        if (clean.isEmpty()) return
        val prefs = ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
        val currentVia = prefs.getString("pending_via", "") ?: ""
        val hasCurrent = !(prefs.getString("pending_link", "") ?: "").isEmpty()
        /**
         * A pending link that came from install_referrer can always be replaced. Any other
         * existing link is kept when overwriteExplicit is false.
         */
        if (!overwriteExplicit && hasCurrent && currentVia != "install_referrer") return
        /**
         * pending_gen_seq is never removed by clearPendingBusinessLink, so generations keep rising
         * across clears. With seq 3, this writes 4 to both keys.
         */
        val gen = prefs.getLong("pending_gen_seq", 0L) + 1L
        prefs.edit()
            .putString("pending_link", clean)
            .putString("pending_via", via.ifEmpty { "app_link" })
            .putString("pending_target_uid", targetUserId)
            .putLong("pending_created_at", System.currentTimeMillis())
            .putLong("pending_gen_seq", gen)
            .putLong("pending_generation", gen)
            .apply()
    }

    fun getPendingBusinessLink(ctx: Context): PendingBusinessLink? {
        val prefs = ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
        val link = prefs.getString("pending_link", "").orEmpty().trim()
        // A blank stored link means nothing is pending.
        if (link.isEmpty()) return null
        return PendingBusinessLink(
            link = link,
            via = prefs.getString("pending_via", "app_link") ?: "app_link",
            targetUserId = prefs.getString("pending_target_uid", "").orEmpty(),
            createdAt = prefs.getLong("pending_created_at", 0L),
            generation = prefs.getLong("pending_generation", 0L)
        )
    }

    /** Último número de geração emitido para links pendentes. */
    fun getLatestBusinessLinkGeneration(ctx: Context): Long =
        ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
            .getLong("pending_gen_seq", 0L)

    /**
     * Vincula um link pendente sem alvo ao usuário informado.
     * No-op se já houver alvo ou se não houver link pendente.
     */
    fun bindPendingBusinessLinkToUser(ctx: Context, userId: String) {
        val target = userId.trim()
        if (target.isEmpty()) return
        val prefs = ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
        // A target is written only when a link is pending and has none yet, so the first user
        // bound keeps the link.
        if ((prefs.getString("pending_target_uid", "") ?: "").isEmpty() &&
            (prefs.getString("pending_link", "") ?: "").isNotEmpty()
        ) {
            prefs.edit().putString("pending_target_uid", target).apply()
        }
    }

    /**
     * Limpa o link pendente. Com [onlyIfMatchesLink]: só limpa se ainda for o MESMO link.
     * Com [onlyIfGeneration]: só limpa se ainda for a MESMA geração capturada. Com
     * [onlyIfTargetUserId]: só limpa se o alvo pendente estiver vazio ou for o mesmo.
     */
    fun clearPendingBusinessLink(
        ctx: Context,
        onlyIfMatchesLink: String? = null,
        onlyIfGeneration: Long? = null,
        onlyIfTargetUserId: String? = null
    ) {
        val prefs = ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
        // An empty stored link passes this check, so the removals below still run.
        if (!onlyIfMatchesLink.isNullOrEmpty()) {
            val current = prefs.getString("pending_link", "").orEmpty().trim()
            if (current.isNotEmpty() && current != onlyIfMatchesLink.trim()) return
        }
        // A generation of 0 or less disables this check. With onlyIfGeneration 4 and a stored
        // generation of 5, a newer link has arrived and nothing is cleared.
        if (onlyIfGeneration != null && onlyIfGeneration > 0L &&
            prefs.getLong("pending_generation", 0L) != onlyIfGeneration
        ) return
        // A link with no target may be cleared by any user. A link bound to a different user is
        // kept.
        if (!onlyIfTargetUserId.isNullOrEmpty()) {
            val current = prefs.getString("pending_target_uid", "").orEmpty().trim()
            if (current.isNotEmpty() && current != onlyIfTargetUserId.trim()) return
        }
        // pending_gen_seq is left in place so the next setPendingBusinessLink issues a higher
        // generation.
        prefs.edit()
            .remove("pending_link")
            .remove("pending_via")
            .remove("pending_target_uid")
            .remove("pending_created_at")
            .remove("pending_generation")
            .apply()
    }

    fun hasCheckedInstallReferrer(ctx: Context): Boolean =
        ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
            .getBoolean("install_referrer_checked", false)

    /**
     * The flag is stored in the business-link file, so clearUser does not reset it.
     */
    fun markInstallReferrerChecked(ctx: Context) {
        ctx.getSharedPreferences("renlelor_pending_business_link", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("install_referrer_checked", true)
            .apply()
    }

    // Rascunho de mensagem por par dono→peer.
    fun getChatDraft(ctx: Context, myUserId: String, peerId: String): String {
        val me = myUserId.trim()
        val peer = peerId.trim()
        if (me.isEmpty() || peer.isEmpty()) return ""
        return ctx.getSharedPreferences(CHAT_DRAFTS_PREF, Context.MODE_PRIVATE)
            .getString("draft_${me}_$peer", "") ?: ""
    }

    fun setChatDraft(ctx: Context, myUserId: String, peerId: String, draft: String) {
        val me = myUserId.trim()
        val peer = peerId.trim()
        if (me.isEmpty() || peer.isEmpty()) return
        ctx.getSharedPreferences(CHAT_DRAFTS_PREF, Context.MODE_PRIVATE).edit()
            .apply {
                val key = "draft_${me}_$peer"
                // An empty draft removes the key instead of storing "", so finished conversations
                // leave no entries.
                if (draft.isEmpty()) remove(key) else putString(key, draft)
            }
            .apply()
    }

    // Mute por conversa com escopo por conta. `muted_until` -1 = sem prazo.
    fun isChatMuted(ctx: Context, myUserId: String, chatId: String): Boolean {
        val me = myUserId.trim()
        val chat = chatId.trim()
        if (me.isEmpty() || chat.isEmpty()) return false
        val prefs = ctx.getSharedPreferences(CHAT_MUTE_PREF, Context.MODE_PRIVATE)
        val mutedUntil = prefs.getLong("muted_until_${me}_$chat", 0L)
        // -1 means muted with no end, a positive value is an expiry time in epoch ms, and 0 falls
        // back to the plain boolean key. An expired deadline reads as not muted without being
        // cleared.
        return when {
            mutedUntil == -1L -> true
            mutedUntil > 0L -> System.currentTimeMillis() < mutedUntil
            else -> prefs.getBoolean("muted_${me}_$chat", false)
        }
    }

    /**
     * Unmuting always writes 0 to the deadline, whatever mutedUntil is passed. Muting with the
     * default stores -1, which means no end.
     */
    fun setChatMuted(ctx: Context, myUserId: String, chatId: String, muted: Boolean, mutedUntil: Long = if (muted) -1L else 0L) {
        val me = myUserId.trim()
        val chat = chatId.trim()
        if (me.isEmpty() || chat.isEmpty()) return
        ctx.getSharedPreferences(CHAT_MUTE_PREF, Context.MODE_PRIVATE).edit()
            .putBoolean("muted_${me}_$chat", muted)
            .putLong("muted_until_${me}_$chat", if (muted) mutedUntil else 0L)
            .apply()
    }

    // URL de convite por grupo com escopo por dono.
    fun getGroupInviteUrl(ctx: Context, myUserId: String, groupId: String): String {
        val me = myUserId.trim()
        val group = groupId.trim()
        if (me.isEmpty() || group.isEmpty()) return ""
        // Invite URLs are stored in the mute preference file under invite_ keys, separate from the
        // mute keys.
        return ctx.getSharedPreferences(CHAT_MUTE_PREF, Context.MODE_PRIVATE)
            .getString("invite_url_${me}_$group", "") ?: ""
    }

    /**
     * Ids are trimmed as in the other accessors, but empty ids are not rejected here.
     */
    fun getGroupInviteId(ctx: Context, myUserId: String, groupId: String): String =
        ctx.getSharedPreferences(CHAT_MUTE_PREF, Context.MODE_PRIVATE)
            .getString("invite_id_${myUserId.trim()}_${groupId.trim()}", "") ?: ""

    fun setGroupInviteUrl(
        ctx: Context,
        myUserId: String,
        groupId: String,
        url: String,
        linkId: String = ""
    ) {
        val me = myUserId.trim()
        val group = groupId.trim()
        if (me.isEmpty() || group.isEmpty()) return
        ctx.getSharedPreferences(CHAT_MUTE_PREF, Context.MODE_PRIVATE).edit().apply {
            if (url.isBlank()) remove("invite_url_${me}_$group")
            else putString("invite_url_${me}_$group", url.trim())
            // A blank URL removes the link id as well, so an id never remains without its URL.
            if (url.isBlank() || linkId.isBlank()) remove("invite_id_${me}_$group")
            else putString("invite_id_${me}_$group", linkId)
        }.apply()
    }

    // Sempre false: servidores http:// nunca são aceitos.
    fun isDebuggable(ctx: Context): Boolean = false
}

/*
 * Runs password changes and Google linking so that only one registered operation per session can
 * send, and each operation sends at most once. begin registers an Operation under the Prefs lock;
 * changePassword or linkGoogle validates input, then execute claims the send through ready() and
 * calls the server. A success is stored only if the session still matches afterwards, and finish
 * runs in every case. The active, sent and finished fields are all read and written under
 * synchronized(Prefs).
 */
package br.com.renlelor.chat

import android.content.Context

/**
 * Account/session-bound security actions.
 *
 * A send can start only while the operation is still the active one and bound to the current session.
 */
object AccountSecurity {
    /**
     * The only operation allowed to send; begin replaces it, and finish clears it only when it
     * still points at the finishing operation.
     */
    private var active: Operation? = null

    fun begin(ctx: Context, session: SessionSnapshot): Operation? = synchronized(Prefs) {
        // A snapshot that no longer matches gets null, so a caller with a stale session never
        // obtains an operation.
        if (!SessionHealth.matches(ctx, session)) return null
        val current = active
        // An unfinished operation for a still-valid session keeps its place.
        if (current != null && !current.finished && SessionHealth.matches(ctx, current.session)) return null
        // An unfinished operation whose own session stopped matching is replaced here. The
        // application context is stored rather than the caller's context.
        Operation(ctx.applicationContext, session).also { active = it }
    }

    /**
     * Only trims; changePassword counts what remains, so "  abc  " becomes "abc" with 3 code
     * points and is rejected.
     */
    fun normalizeNewPassword(value: String): String = value.trim()

    sealed class Proof {
        class Password(val value: String) : Proof()
        class Google(val value: String) : Proof()
        object FirstPassword : Proof()

        // Printing or logging a proof never shows its secret value.
        override fun toString(): String = "Proof(redacted)"
    }

    class Result(
        val ok: Boolean = false,
        val stale: Boolean = false,
        val detail: String = "",
        val code: String = "",
        val proofs: Set<String> = emptySet(),
        val devicesRemoved: Int? = null,
        val email: String? = null,
    ) {
        override fun toString(): String = "SecurityResult(redacted)"
    }

    class Operation(
        private val ctx: Context,
        val session: SessionSnapshot,
    ) {
        /**
         * Once set, cancel no longer finishes the operation; execute's finally does that instead.
         */
        private var sent = false
        internal var finished = false

        fun ready(): Boolean = synchronized(Prefs) {
            // Also false after cancel or a completed send, so an operation can never be reused.
            active === this && !sent && !finished && SessionHealth.matches(ctx, session)
        }

        fun cancel() {
            synchronized(Prefs) { if (!sent) finish() }
        }

        fun changePassword(newPassword: String, proof: Proof): Result {
            val normalized = AccountSecurity.normalizeNewPassword(newPassword)
            // Code points, not chars: "abcd😀e" has length 7 but counts 6 and passes. FirstPassword
            // carries no value and is not checked.
            if (normalized.codePointCount(0, normalized.length) < 6 ||
                proof is Proof.Password && proof.value.isEmpty() ||
                proof is Proof.Google && proof.value.isEmpty()
            ) {
                // Finishing here frees the slot so begin can register a new operation.
                cancel()
                return Result(detail = "Informe a nova senha e a confirmação escolhida.")
            }
            return execute(link = false, submittedNewPassword = normalized) {
                NetworkClient.changePasswordHttp(session.serverUrl, normalized, proof, session.token)
            }
        }

        fun linkGoogle(idToken: String, currentPassword: String): Result {
            if (idToken.isEmpty() || currentPassword.isEmpty()) {
                cancel()
                return Result(detail = "Informe a senha atual para vincular o Google.")
            }
            return execute(link = true, submittedNewPassword = null) {
                NetworkClient.linkGoogleAccountHttp(session.serverUrl, idToken, currentPassword, session.token)
            }
        }

        private fun execute(
            link: Boolean,
            submittedNewPassword: String?,
            request: () -> org.json.JSONObject,
        ): Result {
            synchronized(Prefs) {
                // The check and the flag share one lock, so of two racing calls only the first
                // sends and the other gets a stale result.
                if (!ready()) return Result(stale = true)
                sent = true
            }
            try {
                val body = request()
                val user = body.optJSONObject("user")
                // When present, the field must be a valid non-negative count.
                val removedRaw = if (!link && body.has("devices_removed")) body.opt("devices_removed") else null
                val devicesRemoved = when (removedRaw) {
                    is Int -> removedRaw.takeIf { it >= 0 }
                    is Long -> removedRaw.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt()
                    else -> null
                }
                val removedFieldInvalid = !link && body.has("devices_removed") && devicesRemoved == null
                // Success needs ok true, a user whose id equals the session's, and a valid or
                // absent devices_removed; anything else reaches the uncertain result at the end.
                if (body.optBoolean("ok", false) && user?.optString("id") == session.userId && !removedFieldInvalid) {
                    val profile = UserProfile.fromJson(user!!)
                    synchronized(Prefs) {
                        // The session may have changed while the request was running, so it is
                        // checked again before anything is saved.
                        if (!SessionHealth.matches(ctx, session)) return Result(stale = true)
                        if (!Prefs.saveUser(ctx, profile, session.token, session.generation, session.serverUrl)) {
                            return Result(stale = true)
                        }
                        if (submittedNewPassword != null) Prefs.setUserPassword(ctx, submittedNewPassword)
                        EventBus.postDevicesChanged(session)
                        return Result(ok = true, devicesRemoved = devicesRemoved, email = profile.email)
                    }
                }
            } catch (e: NetworkClient.HttpFailure) {
                if (!SessionHealth.matches(ctx, session)) return Result(stale = true)
                // A 401 goes to SessionHealth.profile when linking and to SessionHealth.expire
                // otherwise; if the session then stops matching, the result is stale.
                if (e.status == 401) {
                    if (link) SessionHealth.profile(ctx, session) else SessionHealth.expire(ctx, session)
                    if (!SessionHealth.matches(ctx, session)) return Result(stale = true)
                    return Result(
                        detail = "Não deu para confirmar o Google. Selecione a conta novamente.",
                        code = "google_recusado",
                    )
                }
                // An error body that is not JSON becomes an empty object, so the default messages
                // below are used.
                val body = try {
                    org.json.JSONObject(e.response)
                } catch (_: Exception) {
                    org.json.JSONObject()
                }
                // Only keep proof methods this build recognizes.
                val proofs = buildSet {
                    val values = body.optJSONArray("provas")
                    if (values != null) {
                        for (i in 0 until values.length()) {
                            when (val value = values.optString(i)) {
                                "senha", "google" -> add(value)
                            }
                        }
                    }
                }
                return Result(
                    detail = body.optString("detail").ifBlank {
                        if (e.status == 429) "Muitas tentativas. Aguarde antes de tentar novamente."
                        else "Não foi possível confirmar a operação. Tente novamente."
                    },
                    code = body.optString("code"),
                    proofs = proofs,
                )
            } catch (_: Exception) {
                // Any other exception from the request or from reading the response ends here,
                // because the outcome on the server is unknown.
                return Result(
                    detail = "Não foi possível confirmar o resultado. Confira a conexão e a conta antes de tentar novamente.",
                    code = "resultado_incerto",
                )
            } finally {
                // Runs on every exit, including the returns inside the try, so the slot is always
                // released.
                synchronized(Prefs) { finish() }
            }
            return Result(
                detail = "O servidor não confirmou a operação. Confira a conta antes de tentar novamente.",
                code = "resultado_incerto",
            )
        }

        private fun finish() {
            finished = true
            // The identity check keeps an operation that was already replaced from clearing its
            // successor.
            if (active === this) active = null
        }
    }
}

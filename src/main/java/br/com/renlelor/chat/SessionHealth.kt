/*
 * Snapshots the logged-in session from Prefs and later checks that user, token, account-switch
 * generation and server URL are all unchanged, locking on Prefs so the four fields are read
 * together; profile refetches the profile under that snapshot, and a 401 expires only that
 * session.
 */
package br.com.renlelor.chat

import android.content.Context
import java.net.HttpURLConnection

object SessionHealth {
  fun capture(ctx: Context): SessionSnapshot? = synchronized(Prefs) {
    val userId = Prefs.getUserId(ctx).orEmpty()
    val token = Prefs.getAuthToken(ctx)
    // Gives null when the user id or token is empty, so no snapshot exists without credentials.
    if (userId.isEmpty() || token.isEmpty()) null
    else SessionSnapshot(
      userId = userId,
      token = token,
      generation = Prefs.accountSwitchGeneration,
      serverUrl = Prefs.getServerUrl(ctx),
    )
  }

  fun matches(ctx: Context, s: SessionSnapshot): Boolean = synchronized(Prefs) {
    Prefs.getUserId(ctx) == s.userId &&
        Prefs.getAuthToken(ctx) == s.token &&
        Prefs.accountSwitchGeneration == s.generation &&
        Prefs.getServerUrl(ctx) == s.serverUrl
  }

  /** Revalida no servidor e só aceita o perfil se ainda for a mesma sessão. */
  fun profile(ctx: Context, s: SessionSnapshot): UserProfile? {
    if (!matches(ctx, s)) return null
    return try {
      NetworkClient.fetchMyProfileStrict(s.serverUrl, s.token)
        .takeIf { it.id == s.userId && matches(ctx, s) }
    } catch (e: NetworkClient.HttpFailure) {
      // Only a 401 expires the session; other HTTP failures and any other exception just yield
      // null.
      if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) expire(ctx, s)
      null
    } catch (e: Exception) {
      null
    }
  }

  fun expire(ctx: Context, s: SessionSnapshot): Boolean = synchronized(Prefs) {
    if (!Prefs.invalidateSessionIfCurrent(ctx, s)) return false
    val appCtx = ctx.applicationContext
    RenlelorConnectionService.onSessionExpired(appCtx)
    EventBus.postSessionExpired()
    true
  }
}

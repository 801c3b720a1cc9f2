/*
 * Completion callback for a pending business link; it ignores both nullable arguments and reloads
 * server data.
 */
package br.com.renlelor.chat

internal class PendingBusinessLinkRefresh(private val activity: MainActivity) : (UserProfile?, ChatMessage?) -> Unit {
    override fun invoke(profile: UserProfile?, message: ChatMessage?) {
        activity.refreshDataFromServer()
    }
}

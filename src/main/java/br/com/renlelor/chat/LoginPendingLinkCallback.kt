/*
 * Discards the profile and message passed in and triggers a server data refresh.
 */
package br.com.renlelor.chat

class LoginPendingLinkCallback(private val activity: MainActivity) : (UserProfile?, ChatMessage?) -> Unit {
    override fun invoke(profile: UserProfile?, message: ChatMessage?) {
        activity.refreshDataFromServer()
    }
}

/*
 * Callback that makes the activity reload its data from the server.
 */
package br.com.renlelor.chat

class AvatarTextRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshDataFromServer()
    }
}

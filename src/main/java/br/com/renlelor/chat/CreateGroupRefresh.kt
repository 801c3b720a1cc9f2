/*
 * Zero-argument callback that reloads the main activity's data from the server.
 */
package br.com.renlelor.chat

internal class CreateGroupRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshDataFromServer()
    }
}

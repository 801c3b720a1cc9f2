/*
 * Callback that first reloads server data, then syncs permissions with the server.
 */
package br.com.renlelor.chat

internal class HeaderSettingsRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshDataFromServer()
        activity.syncPermissionsWithServer()
    }
}

/*
 * A no-argument callable that opens the single-app configuration dialog for its captured entry,
 * passing the stored activity, credentials, server URL and refresh callback through unchanged.
 */
package br.com.renlelor.chat

import android.app.Activity

class AppCardConfigClick(
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val serverUrl: String,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry,
	private val onRefresh: () -> Unit
) : () -> Unit {
	    override fun invoke() {
            MiniAppPanelAndConfigManager.showSingleAppConfigDialog(
                activity, userId, authToken, serverUrl, entry, onRefresh
            )
        }
}

package br.com.renlelor.chat

import android.app.Activity

class MiniAppRenderTask(
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val timeoutMs: Long,
	private val items: List<String>,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry,
	private val others: List<String>,
	private val serverUrl: String,
	private val index: Int,
	private val onRefresh: () -> Unit,
	private val scopes: Set<String>
) : Runnable {
	    /**
	     * Runnable carrying renderRowsTask's arguments so rendering can run later; each run
	     * repeats the call with the same captured values.
	     */
	    override fun run() {
            MiniAppPanelAndConfigManager.renderRowsTask(
                activity, userId, authToken, timeoutMs, items, entry,
                others, serverUrl, index, onRefresh, scopes
            )
        }
	
	
}

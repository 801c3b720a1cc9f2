package br.com.renlelor.chat

import android.app.Activity

class SingleAppConfigDialogTask(
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val genSnapshot: Long,
	private val orderedUniverse: List<String>,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry,
	private val currentGranted: List<String>,
	private val serverUrl: String,
	private val currentRevision: Int,
	private val onUpdated: () -> Unit,
	private val previouslyDecidedSet: Set<String>
) : Runnable {
	    /**
	     * Runnable carrying showSingleAppConfigDialogIfValid's arguments so the dialog can open later; each run
	     * repeats the call with the same captured values.
	     */
	    override fun run() {
            MiniAppPanelAndConfigManager.showSingleAppConfigDialogIfValid(
                activity, userId, authToken, genSnapshot, orderedUniverse, entry,
                currentGranted, serverUrl, currentRevision, onUpdated, previouslyDecidedSet
            )
        }
	
	
}

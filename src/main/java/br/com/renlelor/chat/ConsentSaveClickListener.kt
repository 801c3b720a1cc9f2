package br.com.renlelor.chat

import android.app.Activity
import android.content.DialogInterface

class ConsentSaveClickListener(
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val genSnapshot: Long,
	private val checkViews: LinkedHashMap<String, android.widget.CheckBox>,
	private val orderedUniverse: List<String>,
	private val serverUrl: String,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry,
	private val currentRevision: Int,
	private val onUpdated: () -> Unit,
	private val previouslyDecidedSet: Set<String>
) : DialogInterface.OnClickListener {
	    /**
	     * Forwards the captured state plus the dialog and clicked index to handleConsentSaveClick; `which` is
	     * an item position or a negative button constant.
	     */
	    override fun onClick(dialog: DialogInterface, which: Int) {
            MiniAppPanelAndConfigManager.handleConsentSaveClick(
                activity, userId, authToken, genSnapshot, checkViews, orderedUniverse,
                serverUrl, entry, currentRevision, onUpdated, previouslyDecidedSet, dialog, which
            )
    }
	
	
}

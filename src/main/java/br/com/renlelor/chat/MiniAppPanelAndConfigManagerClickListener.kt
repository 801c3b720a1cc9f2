package br.com.renlelor.chat

import android.app.Activity
import android.content.DialogInterface

class MiniAppPanelAndConfigManagerClickListener(
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val timeoutMs: Long,
	private val results: LinkedHashMap<String, android.widget.CheckBox>,
	private val pending: List<String>,
	private val serverUrl: String,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry,
	private val index: Int,
	private val onDone: () -> Unit,
	private val scopes: Set<String>
) : DialogInterface.OnClickListener {
	    /**
	     * Forwards the captured state plus the dialog and clicked index to handleDialogClick; i is
	     * an item position or a negative button constant.
	     */
	    override fun onClick(di: DialogInterface, i: Int) {
            MiniAppPanelAndConfigManager.handleDialogClick(
                activity, userId, authToken, timeoutMs, results, pending,
                serverUrl, entry, index, onDone, scopes, di, i
            )
    }
	
	
}

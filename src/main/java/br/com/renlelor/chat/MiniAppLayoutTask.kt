package br.com.renlelor.chat

import android.app.Activity
import android.widget.LinearLayout

class MiniAppLayoutTask(
	private val userId: String,
	private val authToken: String,
	private val activity: Activity,
	private val serverUrl: String,
	private val timeoutMs: Long,
	private val layout: LinearLayout,
	private val density: Float,
	private val onDone: () -> Unit,
	private val onTap: (String, String) -> Unit
) : Runnable {
	    /**
	     * Wraps renderLayoutTask's arguments in a Runnable so the call can be scheduled; run()
	     * passes them in constructor order.
	     */
	    override fun run() {
            MiniAppPanelAndConfigManager.renderLayoutTask(
                userId, authToken, activity, serverUrl, timeoutMs, layout,
                density, onDone, onTap
            )
        }
	
	
}

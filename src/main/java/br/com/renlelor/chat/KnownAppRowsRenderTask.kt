package br.com.renlelor.chat

import android.app.Activity
import android.widget.LinearLayout

class KnownAppRowsRenderTask(
	private val userId: String,
	private val authToken: String,
	private val activity: Activity,
	private val serverUrl: String,
	private val genSnapshot: Long,
	private val appsCol: LinearLayout,
	private val density: Float,
	private val onRefresh: () -> Unit,
	private val onOpenApp: (String, String) -> Unit
) : Runnable {
	    /**
	     * Wraps renderKnownAppRows's arguments in a Runnable so the call can be scheduled; run()
	     * passes them in constructor order.
	     */
	    override fun run() {
            MiniAppPanelAndConfigManager.renderKnownAppRows(
                userId, authToken, activity, serverUrl, genSnapshot, appsCol,
                density, onRefresh, onOpenApp
            )
        }
	
	
}

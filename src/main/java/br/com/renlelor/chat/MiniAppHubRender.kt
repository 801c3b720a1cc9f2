/*
 * Redraws the hub dialog's content area for the tab held in currentTab. It clears the container
 * first so tab contents never stack. Tab 0 draws the panels tab, and any other value draws the
 * config-apps tab. currentTab and renderCurrentTab are shared Ref boxes, so the callbacks read the
 * current tab index and renderer when they run. Opening an app from either tab dismisses dlg
 * before calling onOpenMiniApp.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MiniAppHubRender(
	private val contentContainer: LinearLayout,
	private val currentTab: Ref.IntRef,
	private val activity: Activity,
	private val userId: String,
	private val authToken: String,
	private val serverUrl: String,
	private val contactId: String,
	private val contactName: String,
	private val tabPanelsBtn: TextView,
	private val tabConfigBtn: TextView,
	private val renderCurrentTab: Ref.ObjectRef<() -> Unit>,
	private val density: Float,
	private val dlg: Dialog,
	private val onOpenMiniApp: (String, String, String, String) -> Unit
) : () -> Unit {
	    override fun invoke() {
            contentContainer.removeAllViews()
            if (currentTab.element == 0) {
                // Both switch callbacks here move the hub to tab 1. The last callback re-renders
                // through whatever renderCurrentTab holds.
                MiniAppPanelAndConfigManager.renderPanelsTab(
                    activity, contentContainer, userId, authToken, serverUrl, contactId, contactName,
                    { MiniAppPanelAndConfigManager.switchPanelHubTab(currentTab, tabPanelsBtn, tabConfigBtn, renderCurrentTab, density, 1) },
                    { MiniAppPanelAndConfigManager.switchPanelHubTab(currentTab, tabPanelsBtn, tabConfigBtn, renderCurrentTab, density, 1) },
                    { appId, appTitle, startParam, mode ->
                        dlg.dismiss()
                        onOpenMiniApp(appId, appTitle, startParam, mode)
                    },
                    null,
                    { renderCurrentTab.element.invoke() }
                )
            } else {
                MiniAppPanelAndConfigManager.renderConfigAppsTab(
                    activity, contentContainer, userId, authToken, serverUrl,
                    { appId, appTitle ->
                        dlg.dismiss()
                        // Apps opened from the config tab always use start parameter "config_open"
                        // in SPLIT mode.
                        onOpenMiniApp(appId, appTitle, "config_open", "SPLIT")
                    },
                    { renderCurrentTab.element.invoke() }
                )
            }
        }
	
	
}

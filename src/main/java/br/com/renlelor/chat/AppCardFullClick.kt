/*
 * Invoking it opens the entry's app through onOpenApp, with start parameter "panel_full" in FULL
 * mode.
 */
package br.com.renlelor.chat

class AppCardFullClick(
	private val onOpenApp: (String, String, String, String) -> Unit,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry
) : () -> Unit {
	override fun invoke() {
		onOpenApp(entry.appId, entry.name, "panel_full", "FULL")
	}
}

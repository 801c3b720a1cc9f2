/*
 * Invoking it opens the entry's app through onOpenApp, with start parameter "panel_split" in SPLIT
 * mode.
 */
package br.com.renlelor.chat

class AppCardSplitClick(
	    private val onOpenApp: (String, String, String, String) -> Unit,
	private val entry: MiniAppPanelAndConfigManager.MiniAppEntry
) : () -> Unit {
	override fun invoke() {
		onOpenApp(entry.appId, entry.name, "panel_split", "SPLIT")
	}
}

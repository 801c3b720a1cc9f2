/*
 * Empties the chat message field only when its trimmed text still equals captionDraft, so text the
 * user has changed is kept.
 */
package br.com.renlelor.chat

internal class ClearCaptionDraftAction(
    private val activity: ChatActivity,
    private val captionDraft: String
) : () -> Unit {
    override fun invoke() {
        val currentTxt = activity.etMessage.text?.toString()?.trim()
        if (currentTxt == captionDraft) activity.etMessage.setText("")
    }
}

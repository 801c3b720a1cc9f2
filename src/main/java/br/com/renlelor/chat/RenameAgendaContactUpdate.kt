/*
 * Applies a profile renamed from the agenda. It stores the profile in the shared reference,
 * refreshes the name, avatar initial and original-name subtitle views, then calls onUpdated.
 */
package br.com.renlelor.chat

internal class RenameAgendaContactUpdate(
    private val currentContact: kotlin.jvm.internal.Ref.ObjectRef<br.com.renlelor.chat.UserProfile>,
    private val tvName: android.widget.TextView,
    private val tvAvatar: android.widget.TextView,
    private val tvOriginalSub: android.widget.TextView,
    private val onUpdated: kotlin.Function0<kotlin.Unit>,
) : kotlin.Function1<br.com.renlelor.chat.UserProfile, kotlin.Unit> {

    override operator fun invoke(renamed: br.com.renlelor.chat.UserProfile) {
        // The reference is set before the views and onUpdated, so later reads get the renamed
        // profile.
        currentContact.element = renamed
        tvName.text = renamed.name
        if (renamed.avatarUrl.isEmpty()) {
            // The avatar letter is replaced only when the profile has no avatar URL, with "U" as
            // its fallback.
            tvAvatar.text = br.com.renlelor.chat.Prefs.avatarInitial(renamed.name, "U")
        }
        kotlin.run {
            // The subtitle appears only when a non-empty originalName differs from name. For
            // example, "Zé" with original "José Lima" shows it, and an empty original hides it.
            val originalLbl: kotlin.String = renamed.originalName.ifEmpty { renamed.name }
            if (originalLbl.isNotEmpty() && originalLbl != renamed.name) {
                tvOriginalSub.text = "Nome da pessoa: ~$originalLbl"
                tvOriginalSub.visibility = android.view.View.VISIBLE
            } else {
                tvOriginalSub.visibility = android.view.View.GONE
            }
        }
        onUpdated.invoke()
    }
}

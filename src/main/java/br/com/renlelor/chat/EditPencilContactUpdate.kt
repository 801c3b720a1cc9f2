/*
 * Applies a renamed profile after an edit. It stores the profile in the shared reference, updates
 * the name, avatar initial and original-name subtitle views, then calls onUpdated.
 */
package br.com.renlelor.chat

internal class EditPencilContactUpdate(
    private val currentContact: kotlin.jvm.internal.Ref.ObjectRef<br.com.renlelor.chat.UserProfile>,
    private val tvName: android.widget.TextView,
    private val tvAvatar: android.widget.TextView,
    private val tvOriginalSub: android.widget.TextView,
    private val onUpdated: kotlin.Function0<kotlin.Unit>,
) : kotlin.Function1<br.com.renlelor.chat.UserProfile, kotlin.Unit> {

    override operator fun invoke(renamed: br.com.renlelor.chat.UserProfile) {
        // The reference is updated first so that code reading it, including onUpdated, sees the
        // renamed profile.
        currentContact.element = renamed
        tvName.text = renamed.name
        if (renamed.avatarUrl.isEmpty()) {
            // The initial is written only when there is no avatar URL, with "U" as its fallback.
            tvAvatar.text = br.com.renlelor.chat.Prefs.avatarInitial(renamed.name, "U")
        }
        kotlin.run {
            // An empty originalName falls back to name, which equals name and so hides the
            // subtitle. For example, name "Ana" with original "Ana Souza" shows "Nome da pessoa:
            // ~Ana Souza".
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

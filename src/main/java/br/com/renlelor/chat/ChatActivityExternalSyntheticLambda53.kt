package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda53`(
    @JvmField val input: EditText?,
    @JvmField val selected: LinkedHashSet<*>?,
    @JvmField val members: List<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val layout: LinearLayout?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val name: String?,
    @JvmField val profile: GroupProfile?,
    @JvmField val onDone: Function0<*>?
) : View.OnClickListener {
    /**
     * The EditText, LinearLayout and selected set are held by reference, so their state can change
     * between building this listener and the click.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$aQmoKkd4AR9at4b2KkiCvrEHQxA`(input, selected, members, activity, layout, holder, name, profile, onDone, view)
    }
}

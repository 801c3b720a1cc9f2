package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda46`(
    @JvmField val first: Ref.BooleanRef?,
    @JvmField val second: Ref.BooleanRef?,
    @JvmField val activity: ChatActivity?,
    @JvmField val nameInput: EditText?,
    @JvmField val captionInput: EditText?,
    @JvmField val holder1: Ref.ObjectRef<*>?,
    @JvmField val holder2: Ref.ObjectRef<*>?,
    @JvmField val profile: GroupProfile?,
    @JvmField val name: String?,
    @JvmField val holder3: Ref.ObjectRef<*>?,
    @JvmField val onDone: Function0<*>?
) : View.OnClickListener {
    /**
     * Twelve arguments, including three Ref holders and two EditTexts of the same type. A swap
     * among these still compiles, so keep the declared order.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$wG_Idtmyv0bLjCtQ7r1jnMldxGw`(first, second, activity, nameInput, captionInput, holder1, holder2, profile, name, holder3, onDone, view)
    }
}

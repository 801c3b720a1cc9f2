package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda43`(
    @JvmField val first: Ref.BooleanRef?,
    @JvmField val second: Ref.BooleanRef?,
    @JvmField val activity: ChatActivity?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val callback: Function1<*, *>?,
    @JvmField val action: Function2<*, *, *>?
) : View.OnClickListener {
    /**
     * first and second are shared boolean boxes, so a flag set by the callee is seen by other
     * holders of those Refs.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$0l_qD8jX4Fco8mkyK0NSKgWOprI`(first, second, activity, holder, callback, action, view)
    }
}

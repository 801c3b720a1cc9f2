package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda85`(
    @JvmField val selected: LinkedHashSet<*>?,
    @JvmField val profile: UserProfile?,
    @JvmField val input: EditText?,
    @JvmField val layout: LinearLayout?,
    @JvmField val members: List<*>?,
    @JvmField val view1: TextView?,
    @JvmField val layout1: LinearLayout?,
    @JvmField val activity: ChatActivity?,
    @JvmField val scale: Float,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val list: List<*>?,
    @JvmField val name: String?,
    @JvmField val mimeType: String?,
    @JvmField val size: Long,
    @JvmField val url: String?
) : View.OnClickListener {
    /**
     * The clicked view goes last, after all fifteen captured values. selected, holder, input and
     * both layouts are shared references whose contents can change before the click.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$uahUhRqbkhLOxGD1t5Rs3VSi3GI`(selected, profile, input, layout, members, view1, layout1, activity, scale, holder, list, name, mimeType, size, url, view)
    }
}

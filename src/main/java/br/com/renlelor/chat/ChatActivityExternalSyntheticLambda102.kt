package br.com.renlelor.chat

import android.app.Dialog
import android.view.View
import android.widget.EditText
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Holds what one click needs. confirmed is a shared Ref, so a value written to it reaches every
 * other holder of that Ref.
 */
class `ChatActivity$$ExternalSyntheticLambda102`(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val dialog: Dialog?,
    @JvmField val editText: EditText?,
    @JvmField val caption: String?,
    @JvmField val confirmed: Ref.BooleanRef?,
    @JvmField val file: File?,
    @JvmField val url: String?
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$XjI76JpnrsEeUaP5Zg9JyxgSkU4`(activity, name, dialog, editText, caption, confirmed, file, url, view)
    }
}

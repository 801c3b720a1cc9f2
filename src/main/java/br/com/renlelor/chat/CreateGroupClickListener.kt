package br.com.renlelor.chat

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds references captured from the create-group dialog and passes them, together with the
 * clicked view, to CreateGroupDialogHelper.handleClick on every click.
 */
class CreateGroupClickListener(
    private val selectedMemberIds: LinkedHashSet<*>,
    private val label: String,
    private val selectedMembers: LinkedHashMap<*, *>,
    private val nameInput: EditText,
    private val selectedAvatar: Ref.ObjectRef<*>,
    private val summaryView: TextView,
    private val createButton: Button,
    private val step2Layout: LinearLayout,
    private val chipScroll: HorizontalScrollView,
    private val activity: MainActivity,
    private val options: List<*>,
    private val scale: Float
) : View.OnClickListener {
    override fun onClick(view: View) {
        CreateGroupDialogHelper.handleClick(selectedMemberIds, label, selectedMembers, nameInput, selectedAvatar, summaryView, createButton, step2Layout, chipScroll, activity, options, scale, view)
    }
}

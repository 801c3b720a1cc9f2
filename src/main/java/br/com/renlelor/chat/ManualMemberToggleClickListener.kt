/*
 * Forwards each click on a member entry of the create-group dialog to
 * CreateGroupDialogHelper.handleClick, together with the selection set, labels, search field,
 * chips row and step-one controls captured when the listener was built.
 */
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
class ManualMemberToggleClickListener(
    private val selectedMemberIds: LinkedHashSet<*>,
    private val label: String,
    private val labels: LinkedHashMap<*, *>,
    private val etSearchMembers: EditText,
    private val rebuildRef: Ref.ObjectRef<*>,
    private val tvStep1Subtitle: TextView,
    private val btnNextStep: Button,
    private val chipsRow: LinearLayout,
    private val chipsScroll: HorizontalScrollView,
    private val activity: MainActivity,
    private val eligibleContacts: List<*>,
    private val density: Float
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The clicked view goes last. The other arguments are the constructor's fields in declared
        // order, so any change here must match handleClick's parameter order.
        CreateGroupDialogHelper.handleClick(selectedMemberIds, label, labels, etSearchMembers, rebuildRef, tvStep1Subtitle, btnNextStep, chipsRow, chipsScroll, activity, eligibleContacts, density, view)
    }
}

package br.com.renlelor.chat

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The manual "@user / ZBX" row click of the create-group step 1, as in CreateGroupContactsRefresher. */
object CreateGroupDialogHelper {

    /** Toggles [label] in the selection (an added one keeps itself as its label), then redraws. */
    @Suppress("UNCHECKED_CAST")
    fun handleClick(
        selectedMemberIds: LinkedHashSet<*>,
        label: String,
        labels: LinkedHashMap<*, *>,
        etSearchMembers: EditText,
        rebuildRef: Ref.ObjectRef<*>,
        tvStep1Subtitle: TextView,
        btnNextStep: Button,
        chipsRow: LinearLayout,
        chipsScroll: HorizontalScrollView,
        activity: MainActivity,
        eligibleContacts: List<*>,
        density: Float,
        view: View
    ) {
        val selected = selectedMemberIds as LinkedHashSet<String>
        val customLabels = labels as LinkedHashMap<String, String>
        if (selected.contains(label)) {
            selected.remove(label)
        } else {
            customLabels[label] = label
            selected.add(label)
            etSearchMembers.setText("")
        }
        val rebuild = rebuildRef as Ref.ObjectRef<() -> Unit>
        MainActivity.refreshSelectedChipsAndHeader(selected, tvStep1Subtitle, btnNextStep, chipsRow, chipsScroll, activity,
            customLabels, eligibleContacts as List<UserProfile>, density, rebuild)
        rebuild.element()
    }
}

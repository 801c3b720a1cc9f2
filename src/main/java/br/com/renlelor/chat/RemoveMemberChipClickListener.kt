package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the captured state to MainActivity.removeSelectedMember, with the clicked view
 * last. The view is nullable because OnClickListener declares it that way.
 */
class RemoveMemberChipClickListener(
    val selectedMemberIds: java.util.LinkedHashSet<String>,
    val memberId: String,
    val rebuildRef: Ref.ObjectRef<() -> Unit>,
    val tvStep1Subtitle: android.widget.TextView,
    val btnNextStep: android.widget.Button,
    val chipsRow: android.widget.LinearLayout,
    val chipsScroll: android.widget.HorizontalScrollView,
    val activity: br.com.renlelor.chat.MainActivity,
    val labels: java.util.LinkedHashMap<String, String>,
    val eligibleContacts: List<UserProfile>,
    val density: Float,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.removeSelectedMember(selectedMemberIds, memberId, rebuildRef, tvStep1Subtitle, btnNextStep, chipsRow, chipsScroll, activity, labels, eligibleContacts, density, view)
}

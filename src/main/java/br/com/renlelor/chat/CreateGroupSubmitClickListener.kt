package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the captured form state to MainActivity.submitGroupCreation, with the clicked
 * view last. The BooleanRef and ObjectRef holders are shared, so values written through them
 * survive between clicks on the same listener.
 */
class CreateGroupSubmitClickListener(
    val creating: Ref.BooleanRef,
    val photoBusy: Ref.BooleanRef,
    val activity: br.com.renlelor.chat.MainActivity,
    val etName: android.widget.EditText,
    val etDesc: android.widget.EditText,
    val cbAllAdmins: android.widget.CheckBox,
    val cbOnlyAdminsSpeak: android.widget.CheckBox,
    val selectedMemberIds: java.util.LinkedHashSet<String>,
    val retryRequest: Ref.ObjectRef<GroupCreationRequest?>,
    val avatarMediaId: Ref.ObjectRef<String?>,
    val refreshCreateState: Ref.ObjectRef<() -> Unit>,
    val btnCreate: android.widget.Button,
    val serverUrl: String,
    val myId: String,
    val pending: br.com.renlelor.chat.PendingGroupCreation,
    val dialogRef: Ref.ObjectRef<android.app.AlertDialog?>,
    val labelsRef: Ref.ObjectRef<LinkedHashMap<String, String>>,
    val eligibleContacts: List<UserProfile>,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.submitGroupCreation(creating, photoBusy, activity, etName, etDesc, cbAllAdmins, cbOnlyAdminsSpeak, selectedMemberIds, retryRequest, avatarMediaId, refreshCreateState, btnCreate, serverUrl, myId, pending, dialogRef, labelsRef, eligibleContacts, view)
}

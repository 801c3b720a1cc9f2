package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values unchanged to MainActivity.sendGroupCreation. The Ref holders are
 * shared, so anything written through them is seen by every other holder of the same Ref.
 */
class CreateGroupSendTask(
    val dialogRef: Ref.ObjectRef<android.app.AlertDialog?>,
    val btnCreate: android.widget.Button,
    val serverUrl: String,
    val myId: String,
    val pending: br.com.renlelor.chat.PendingGroupCreation,
    val activity: br.com.renlelor.chat.MainActivity,
    val refreshCreateState: Ref.ObjectRef<() -> Unit>,
    val members: List<String>,
    val name: String,
    val description: String,
    val avatarMediaId: String,
    val sendMode: String,
    val allMembersAdmin: Boolean,
    val creating: Ref.BooleanRef,
    val retryRequest: Ref.ObjectRef<GroupCreationRequest?>,
    val eligibleContacts: List<UserProfile>,
    val labelsRef: Ref.ObjectRef<LinkedHashMap<String, String>>,
) : Runnable {
    override fun run() = br.com.renlelor.chat.MainActivity.sendGroupCreation(dialogRef, btnCreate, serverUrl, myId, pending, activity, refreshCreateState, members, name, description, avatarMediaId, sendMode, allMembersAdmin, creating, retryRequest, eligibleContacts, labelsRef)
}

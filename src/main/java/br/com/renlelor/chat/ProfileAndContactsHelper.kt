// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Profile, contacts, settings, saved accounts and connected devices dialogs (Profile-Groups-Devices.md §1). */
object ProfileAndContactsHelper {

    // ---- entry points for MainActivity and ChatActivity (agreed names, no first-commit caller)

    /** Saved accounts, add account, Google; [onAccountSwitched] runs after a switch or a new account. */
    fun showAccountSwitcherDialog(activity: Activity, onAccountSwitched: () -> Unit): Unit = TODO("scaffold")

    /** Profile of a contact: nickname, licence (block/unblock/trust), links; [onUpdated] after a change. */
    fun showContactProfileDialog(activity: Activity, contact: UserProfile, onUpdated: () -> Unit): Unit =
        TODO("scaffold")

    /** Contact picker for sharing; a pick dismisses the picker and calls [onSelected]. */
    fun showShareContactPicker(
        activity: Activity,
        title: String,
        candidates: List<UserProfile>,
        onSelected: (UserProfile) -> Unit
    ): Unit = TODO("scaffold")

    /** QR scanner; [onScanned] gets the decoded text (AddContactScanResultHandler, QrScanResultHandler). */
    fun showQrScanner(activity: Activity, onScanned: (String) -> Unit): Unit = TODO("scaffold")

    /**
     * Group photo pick-and-upload, shared by the create-group dialog and the group editor.
     * [onBusyChanged] brackets the upload; [onPhotoSelected] gets (mediaId, url), ("", "") when
     * [hasPhoto] and the user removes it.
     */
    fun showGroupPhotoPicker(
        activity: Activity,
        hasPhoto: Boolean,
        onBusyChanged: (Boolean) -> Unit,
        onPhotoSelected: (String, String) -> Unit
    ): Unit = TODO("scaffold")

    // ---- §1.1 avatars

    fun bindAvatarToView(activity: Activity, view: TextView, avatarUrl: String, online: Boolean): Unit =
        TODO("scaffold")

    fun resetAvatarViewToInitials(activity: Activity, view: TextView, name: String, avatarColor: String): Unit =
        TODO("scaffold")

    // ---- §1.2 settings menu and my profile

    fun showWhatsAppSettingsMenuDialog(activity: Activity, onSaved: () -> Unit): Unit = TODO("scaffold")

    /** [mode] 0..3 picks the visible section. */
    fun showMyProfileSettingsDialog(activity: Activity, mode: Int, onSaved: () -> Unit): Unit = TODO("scaffold")

    fun applySessionSnapshot(
        flagRef: Ref.BooleanRef,
        activity: Activity,
        snapshot: SessionSnapshot,
        profile: UserProfile,
        titleView: TextView,
        panel: AccountSecurityPanel,
        subtitleView: TextView,
        input1: EditText,
        input2: EditText,
        input3: EditText,
        input4: EditText,
        input5: EditText,
        input6: EditText,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        otherRef: Ref.ObjectRef<AlertDialog?>,
        statusView: TextView
    ): Unit = TODO("scaffold")

    fun onProfileFormSaveClick(
        input1: EditText,
        input2: EditText,
        input3: EditText,
        input4: EditText,
        input5: EditText,
        input6: EditText,
        saveButton: Button,
        activity: Activity,
        oldName: String,
        newName: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        dialog: AlertDialog,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    fun openSocialLinkInBrowser(activity: Activity, key: String, value: String): Unit = TODO("scaffold")

    // ---- §1.3 account security handlers

    fun onTwoFieldSubmitClick(
        input1: EditText,
        input2: EditText,
        activity: Activity,
        label: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    fun onSelectionLabelsClick(
        activity: Activity,
        selectedRef: Ref.ObjectRef<String?>,
        titleView: TextView,
        subtitleView: TextView,
        statusView: TextView,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    fun onMessageDialogClick(
        activity: Activity,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        otherRef: Ref.ObjectRef<AlertDialog?>,
        title: String,
        message: String,
        messageView: TextView,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    fun applyDialogTexts(
        title: String,
        body: String,
        footer: String,
        hint: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        text1: String,
        text2: String,
        text3: String,
        text4: String,
        activity: Activity,
        dialog: AlertDialog,
        onDone: () -> Unit
    ): Unit = TODO("scaffold")

    fun onSelectNameClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        name: String,
        uid: String,
        activity: Activity,
        nameRef: Ref.ObjectRef<String>,
        uidRef: Ref.ObjectRef<String>,
        label: TextView,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    // ---- §1.4 contact nickname

    fun onNameInputConfirmClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        input: EditText,
        oldName: String,
        activity: Activity,
        newName: String,
        profile: UserProfile,
        onResult: (Boolean?) -> Unit,
        token: String,
        version: Long,
        v: View?
    ): Unit = TODO("scaffold")

    fun onNameConfirmClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        activity: Activity,
        oldName: String,
        profile: UserProfile,
        onResult: (Boolean?) -> Unit,
        token: String,
        version: Long,
        v: View?
    ): Unit = TODO("scaffold")

    fun applyInputResult(
        activity: Activity,
        button: Button,
        status: String,
        busy: Boolean,
        statusView: TextView,
        input: EditText,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onResult: (Boolean?) -> Unit,
        value: String?
    ): Unit = TODO("scaffold")

    // ---- §1.5 saved accounts

    fun onSavedAccountClick(
        selected: Boolean,
        activity: Activity,
        entry: Prefs.SavedAccountEntry,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        v: View?
    ): Unit = TODO("scaffold")

    fun onSavedAccountActionClick(
        activity: Activity,
        entry: Prefs.SavedAccountEntry,
        label: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        container: LinearLayout,
        v: View?
    ): Unit = TODO("scaffold")

    // ---- §1.6 share-contact picker rows

    fun renderFilteredContacts(
        listContainer: LinearLayout,
        btnClearSearch: TextView,
        candidates: List<UserProfile>,
        tvCountLabel: TextView,
        activity: Activity,
        myId: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onSelected: (UserProfile) -> Unit,
        selfSuffix: String,
        query: String
    ): Unit = TODO("scaffold")

    // ---- §1.7 connected devices and pairing

    fun showConnectedDevicesDialog(activity: Activity, onClosed: () -> Unit): Unit = TODO("scaffold")

    /** Same check as the top-level isConnectedDevicesDialogCurrent (DevicesListener calls it by this name). */
    fun showConnectedDevicesDialogCurrent(closed: AtomicBoolean, activity: Activity, deviceSession: SessionSnapshot): Boolean =
        isConnectedDevicesDialogCurrent(closed, activity, deviceSession)

    fun submitApproveCode(
        activity: Activity,
        serverUrl: String,
        pairDlg: Ref.ObjectRef<AlertDialog?>,
        onPaired: () -> Unit,
        code: String
    ): Unit = TODO("scaffold")
}

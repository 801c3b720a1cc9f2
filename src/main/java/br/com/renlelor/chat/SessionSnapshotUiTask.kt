package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards a SessionSnapshot with the panel and six fields. flagRef is a shared mutable boolean,
 * so a change made during the run is visible to every other holder.
 */
class SessionSnapshotUiTask(
    private val flagRef: Ref.BooleanRef,
    private val activity: Activity,
    private val snapshot: SessionSnapshot,
    private val profile: UserProfile,
    private val titleView: TextView,
    private val panel: AccountSecurityPanel,
    private val subtitleView: TextView,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val otherRef: Ref.ObjectRef<AlertDialog?>,
    private val statusView: TextView
) : Runnable {
    override fun run() {
        ProfileAndContactsHelper.applySessionSnapshot(flagRef, activity, snapshot, profile, titleView, panel, subtitleView, input1, input2, input3, input4, input5, input6, dialogRef, otherRef, statusView)
    }
}

package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards a SessionSnapshot with the panel and six fields. freshLoaded is a shared mutable boolean,
 * so a change made during the run is visible to every other holder.
 */
class ApplyServerProfileTask(
    private val freshLoaded: Ref.BooleanRef,
    private val activity: Activity,
    private val snapshot: SessionSnapshot,
    private val profile: UserProfile,
    private val titleView: TextView,
    private val panel: AccountSecurityPanel,
    private val subtitleView: TextView,
    private val etName: EditText,
    private val etBio: EditText,
    private val etInstagram: EditText,
    private val etTiktok: EditText,
    private val etYoutube: EditText,
    private val etWebsite: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val childDialogRef: Ref.ObjectRef<AlertDialog?>,
    private val statusView: TextView
) : Runnable {
    override fun run() {
        ProfileAndContactsHelper.applySessionSnapshot(freshLoaded, activity, snapshot, profile, titleView, panel, subtitleView, etName, etBio, etInstagram, etTiktok, etYoutube, etWebsite, dialogRef, childDialogRef, statusView)
    }
}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The manual "@user / ZBX" row click of the create-group step 1 (CreateGroupContactsRefresher:68-94). */
object CreateGroupDialogHelper {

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
    ): Unit = TODO("scaffold")
}

/*
 * Builds a fresh JSON snapshot of the group-creation form on every call, reading text fields,
 * checkboxes, member set and shared reference holders at call time, not at construction.
 */
package br.com.renlelor.chat

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class CreateGroupPayloadBuilder(
    private val etName: EditText,
    private val etDesc: EditText,
    private val selectedGroupAvatarMediaId: Ref.ObjectRef<String?>,
    private val selectedGroupAvatarUrl: Ref.ObjectRef<String?>,
    private val selectedMemberIds: LinkedHashSet<String>,
    private val clientRef: Ref.ObjectRef<String?>,
    private val cbAllAdmins: CheckBox,
    private val cbOnlyAdminsSpeak: CheckBox,
    private val step2Layout: LinearLayout
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        return JSONObject().apply {
            put("name", etName.getText().toString())
            put("description", etDesc.getText().toString())
            // A null avatar or client reference leaves its key out, since JSONObject.put with a
            // null value removes the mapping.
            put("avatar_media_id", selectedGroupAvatarMediaId.element)
            put("avatar_url", selectedGroupAvatarUrl.element)
            // Members keep their selection order because LinkedHashSet iterates in insertion
            // order.
            put("members", JSONArray(selectedMemberIds.toList()))
            put("client_ref", clientRef.element)
            put("all_admins", cbAllAdmins.isChecked)
            put("only_admins", cbOnlyAdminsSpeak.isChecked)
            // True only when the second step is shown; INVISIBLE and GONE both give false.
            put("step2", step2Layout.visibility == View.VISIBLE)
        }
    }
}

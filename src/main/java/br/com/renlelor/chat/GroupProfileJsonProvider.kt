package br.com.renlelor.chat

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Monta o JSON com o estado atual do editor de perfil do grupo.

internal class GroupProfileJsonProvider(
    private val etName: EditText,
    private val etDesc: EditText,
    private val pendingAvatarMediaId: Ref.ObjectRef<String?>,
    private val currentPreviewAvatarUrl: Ref.ObjectRef<String?>,
    private val grp: GroupProfile
) : () -> JSONObject {
    override fun invoke(): JSONObject = JSONObject().apply {
        put("group", JSONObject().apply {
            put("id",              grp.id)
            put("name",            grp.name)
            put("description",     grp.description)
            put("avatar_color",    grp.avatarColor)
            put("avatar_media_id", grp.avatarMediaId)
            put("avatar_url",      grp.avatarUrl)
        })
        // The edited fields sit at top level beside the stored group, so saved and unsaved values
        // travel together.
        put("name",        etName.text.toString())
        put("description", etDesc.text.toString())
        // pending_avatar is added only once a selection has set the id. An empty string still
        // counts as set.
        if (pendingAvatarMediaId.element != null) put("pending_avatar", pendingAvatarMediaId.element)
        put("preview_avatar", currentPreviewAvatarUrl.element)
    }
}

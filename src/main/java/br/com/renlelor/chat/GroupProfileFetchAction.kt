package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

// Recarrega o grupo via HTTP em outra thread e, se houver resposta,
// atualiza o cabeçalho e o conteúdo da folha do grupo na thread de UI.

internal class GroupProfileFetchAction(
    private val serverUrl: String,
    private val grp: GroupProfile,
    private val myId: String,
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>
) : () -> Unit {
    override fun invoke() {
        Thread {
            // The network call runs off the UI thread. A null result leaves the current profile
            // and sheet unchanged.
            val fresh = NetworkClient.getGroupHttp(serverUrl, grp.id, myId)
            activity.runOnUiThread {
                if (fresh != null) {
                    // The profile is stored before redrawing so the header and sheet use the fresh
                    // group.
                    activity.currentGroupProfile = fresh
                    activity.updateHeaderFromGroup(fresh)
                    renderGroupSheetContent.element(fresh)
                }
            }
        }.start()
    }
}

package br.com.renlelor.chat

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PermsSectionVisibleRefresh(
    private val permsSection: LinearLayout,
    private val activity: Activity,
    private val rebuildPermsPanel: Ref.ObjectRef<Function0<Unit>>
) : Function0<Unit> {
    override fun invoke() {
        // Reconstrói o painel de permissões na UI thread se a seção estiver visível.
        if (permsSection.visibility == View.VISIBLE) {
            // Posting to the UI thread lets background callers use this. A hidden section is not
            // rebuilt.
            activity.runOnUiThread { rebuildPermsPanel.element() }
        }
    }
}

/*
 * Rebuilds a group-member picker list from scratch on each call: clears listCol, filters
 * availableContacts by the searchFilter text, and adds one tappable row per match with a check box
 * and display name. A tap toggles the contact's id in the shared selectedIds set, then redraws the
 * chip strip and, through renderCandidateRows, this list again, so every row reflects the set.
 */
package br.com.renlelor.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

internal class AddGroupMembersDialogAction(
    private val listCol: LinearLayout,
    private val searchFilter: Ref.ObjectRef<String>,
    private val availableContacts: List<UserProfile>,
    private val chatActivity: ChatActivity,
    private val selectedIds: LinkedHashSet<String>,
    private val myId: String,
    private val density: Float,
    private val etCodeOrId: EditText,
    private val renderCandidateRows: Ref.ObjectRef<() -> Unit>,
    private val chipsRow: LinearLayout,
    private val chipsScroll: HorizontalScrollView
) : () -> Unit {
    override fun invoke() {
        listCol.removeAllViews()
        // Trimmed and lowercased, so "  Ana " searches for "ana" and an all-blank query lists
        // every contact.
        val q = searchFilter.element.trim().lowercase()
        val filtered = if (q.isEmpty()) availableContacts else availableContacts.filter { p ->
            val nm = Prefs.resolveContactDisplayName(chatActivity, myId, p.id, p.name).lowercase()
            nm.contains(q) || p.name.lowercase().contains(q) || p.renlelorCode.lowercase().contains(q)
        }
        // Checks availableContacts, not filtered: when contacts exist but none match the query,
        // the list is left empty, without this message.
        if (availableContacts.isEmpty()) {
            listCol.addView(TextView(chatActivity).apply {
                text = "Todos os seus contatos atuais já estão no grupo (ou digite um código ZBX / @username acima)."
                setTextColor(Color.parseColor("#8696A0"))
                textSize = 13f
                setPadding(8, 18, 8, 18)
            })
            return
        }
        for (p in filtered) {
            // Read once per build; the click handler relies on this captured value because each
            // click rebuilds every row.
            val sel = selectedIds.contains(p.id)
            val row = LinearLayout(chatActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Sizes are dp times density; at density 2.0, 12 gives 24 px and 10 gives 20 px.
                // The 1 px stroke below is not scaled.
                setPadding((12 * density).toInt(), (10 * density).toInt(), (12 * density).toInt(), (10 * density).toInt())
                background = GradientDrawable().apply {
                    cornerRadius = 12f * density
                    setColor(if (sel) Color.parseColor("#183630") else Color.parseColor("#1F2C34"))
                    setStroke(1, if (sel) Color.parseColor("#25D366") else Color.parseColor("#2A3942"))
                }
            }
            row.setOnClickListener {
                if (sel) selectedIds.remove(p.id) else {
                    selectedIds.add(p.id)
                    // The input field is cleared after a pick only when a filter is active.
                    if (searchFilter.element.isNotEmpty()) etCodeOrId.setText("")
                }
                renderChips(chipsRow, selectedIds, chipsScroll, availableContacts, chatActivity, myId, density, renderCandidateRows)
                // Called through the ref, so whatever renderer the ref holds at click time runs.
                renderCandidateRows.element()
            }
            row.addView(TextView(chatActivity).apply { text = if (sel) "\u2611\uFE0F " else "\u2B1C "; textSize = 15f })
            row.addView(TextView(chatActivity).apply {
                text = Prefs.resolveContactDisplayName(chatActivity, myId, p.id, p.name)
                setTextColor(Color.WHITE); textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            listCol.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * density).toInt() })
        }
    }
}

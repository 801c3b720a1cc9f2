/*
 * Rebuilds the member picker list from scratch each time it is invoked. It clears the container,
 * filters the eligible contacts by the current query, may add a manual-entry row, and then adds
 * one card per matching contact. Clicking any row toggles an id in the shared selectedMemberIds
 * set and calls MainActivity.refreshSelectedChipsAndHeader. It then runs whatever function
 * rebuildStep1ContactList holds at that moment. The query and the rebuild function arrive through
 * Ref holders, so other code can change them after construction and this class still sees the new
 * values.
 */
package br.com.renlelor.chat

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds references to live mutable state rather than copies, so selections and labels written here
 * are seen by every other holder of the same set, map and Refs.
 */
class CreateGroupContactsRefresher(
  private val contactsContainer: LinearLayout,
  private val currentFilterQuery: Ref.ObjectRef<String>,
  private val eligibleContacts: List<UserProfile>,
  private val selectedMemberIds: LinkedHashSet<String>,
  private val activity: br.com.renlelor.chat.MainActivity,
  private val density: Float,
  private val customCodeOrHandleLabels: LinkedHashMap<String, String>,
  private val etSearchMembers: EditText,
  private val rebuildStep1ContactList: Ref.ObjectRef<() -> Unit>,
  private val tvStep1Subtitle: TextView,
  private val btnNextStep: Button,
  private val chipsRow: LinearLayout,
  private val chipsScroll: HorizontalScrollView
) : Function0<Unit> {
  override fun invoke() {
    contactsContainer.removeAllViews()
    // The trimmed text keeps its case and becomes the manual entry key, while the lowercased copy
    // is only used for matching; for example "  Ana " gives trimmedQuery "Ana" and query "ana".
    val trimmedQuery = currentFilterQuery.element.trim()
    val query = trimmedQuery.lowercase()
    // An empty or whitespace-only query shows every eligible contact.
    val filteredContacts = if (query.isEmpty()) {
      eligibleContacts
    } else {
      // Case-insensitive substring match on name, code or phone; for example "ana" matches a
      // contact named "Mariana".
      eligibleContacts.filter {
        it.name.lowercase().contains(query) ||
          it.renlelorCode.lowercase().contains(query) ||
          it.phone.lowercase().contains(query)
      }
    }

    // Item de adição de código manual se houver texto e for válido
    if (trimmedQuery.length >= 3 && (trimmedQuery.startsWith("@") || trimmedQuery.startsWith("zbx-", true) || filteredContacts.isEmpty())) {
      // The manual row appears only when the trimmed text has at least 3 characters and either
      // starts with "@", starts with "zbx-" in any case, or matches no contact; "ab" never shows
      // it, and "@jo" shows it even when contacts match. The check is case-sensitive, so "@Jo" and
      // "@jo" count as separate entries.
      val isAlreadyAdded = selectedMemberIds.contains(trimmedQuery)
      contactsContainer.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding((12 * density).toInt(), (10 * density).toInt(), (12 * density).toInt(), (10 * density).toInt())
        background = GradientDrawable().apply {
          setCornerRadius(14f * density)
          // The colour uses the state captured at build time; it stays correct because every click
          // rebuilds the list.
          setColor(if (isAlreadyAdded) Color.parseColor("#183630") else Color.parseColor("#182229"))
          setStroke(1, Color.parseColor("#00A884"))
        }
        setOnClickListener {
          // Re-reads the set at click time instead of trusting isAlreadyAdded. Removing an entry
          // leaves its label in customCodeOrHandleLabels.
          if (selectedMemberIds.contains(trimmedQuery)) {
            selectedMemberIds.remove(trimmedQuery)
          } else {
            // Registers the raw text as its own label so chips and name resolution can show it.
            customCodeOrHandleLabels[trimmedQuery] = trimmedQuery
            selectedMemberIds.add(trimmedQuery)
            // Clearing the field changes the query through any TextWatcher on it; with
            // CreateGroupSearchWatcher attached, that alone triggers a rebuild before the explicit
            // one below.
            etSearchMembers.setText("")
          }
          // Chips and header are refreshed from the updated set before the list is redrawn.
          MainActivity.refreshSelectedChipsAndHeader(
            selectedMemberIds,
            tvStep1Subtitle,
            btnNextStep,
            chipsRow,
            chipsScroll,
            activity,
            customCodeOrHandleLabels,
            eligibleContacts,
            density,
            rebuildStep1ContactList
          )
          // The Ref is read when the click happens, so a function assigned after construction is
          // the one that runs.
          rebuildStep1ContactList.element.invoke()
        }
        
        addView(TextView(activity).apply {
          text = if (isAlreadyAdded) "✓ Adicionado: $trimmedQuery (toque para remover)" else "➕ Adicionar \"$trimmedQuery\" ao grupo"
          setTextColor(Color.parseColor("#25D366"))
          textSize = 14f
          typeface = Typeface.DEFAULT_BOLD
        })
      }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = (8 * density).toInt()
      })
    }

    // Mensagem orientativa vazia
    if (filteredContacts.isEmpty() && query.isEmpty()) {
      // Reached only when there is no query and no eligible contacts. The manual row cannot have
      // been added, because an empty query fails the length check, so this hint is the only child.
      contactsContainer.addView(TextView(activity).apply {
        text = "💡 Nenhum contato na lista ainda.\nVocê pode digitar um @usuário ou código ZBX acima, ou tocar em 'Avançar →' para criar o grupo e compartilhar o Link de Convite!"
        setTextColor(Color.parseColor("#8696A0"))
        textSize = 13.5f
        setPadding((8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt())
      })
      // Returning early skips the card loop, which would add nothing anyway.
      return
    }

    // Cards follow the order of eligibleContacts; selected is captured once per card for its
    // colours and mark.
    filteredContacts.forEach { contact ->
      val selected = selectedMemberIds.contains(contact.id)
      contactsContainer.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding((10 * density).toInt(), (9 * density).toInt(), (12 * density).toInt(), (9 * density).toInt())
        background = GradientDrawable().apply {
          setCornerRadius(14f * density)
          setColor(if (selected) Color.parseColor("#162E2A") else Color.parseColor("#182229"))
          setStroke(1, if (selected) Color.parseColor("#25D366") else Color.parseColor("#22303A"))
        }
        // The card's whole area is the toggle target.
        setOnClickListener {
          // Toque no card: Adiciona / Remove da seleção
          if (selectedMemberIds.contains(contact.id)) {
            selectedMemberIds.remove(contact.id)
          } else {
            selectedMemberIds.add(contact.id)
            // Clears the search only when it holds text, including whitespace-only text, so
            // selecting from an unfiltered list fires no extra text change.
            if (currentFilterQuery.element.isNotEmpty()) {
              etSearchMembers.setText("")
            }
          }
          MainActivity.refreshSelectedChipsAndHeader(
            selectedMemberIds,
            tvStep1Subtitle,
            btnNextStep,
            chipsRow,
            chipsScroll,
            activity,
            customCodeOrHandleLabels,
            eligibleContacts,
            density,
            rebuildStep1ContactList
          )
          // As with the manual row, the list is redrawn after chips and header so the card's state
          // matches the set.
          rebuildStep1ContactList.element.invoke()
        }
        
        // Avatar colorido dinâmico ou foto
        addView(TextView(activity).apply {
          gravity = Gravity.CENTER
          setTextColor(Color.WHITE)
          textSize = 15f
          typeface = Typeface.DEFAULT_BOLD
          // A non-empty avatarUrl loads the picture; otherwise initials and avatarColor are drawn
          // on the same view.
          if (contact.avatarUrl.isNotEmpty()) {
            ProfileAndContactsHelper.bindAvatarToView(activity, this, contact.avatarUrl, contact.online)
          } else {
            ProfileAndContactsHelper.resetAvatarViewToInitials(activity, this, contact.name, contact.avatarColor)
          }
        }, LinearLayout.LayoutParams((42 * density).toInt(), (42 * density).toInt()).apply {
          rightMargin = (12 * density).toInt()
        })
        
        // Nome e Subtítulo com status de verificação/código
        addView(LinearLayout(activity).apply {
          // This column is given width 0 with weight 1, so it fills the space between the 42dp
          // avatar and the 24dp mark and ellipsizes long text.
          orientation = LinearLayout.VERTICAL
          addView(TextView(activity).apply {
            // Trusted contacts get a trailing check after their name.
            text = contact.name + if (contact.isTrusted) " ✓" else ""
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          })
          // Subtitle order: renlelor code first, then status text, then the add prompt.
          val subText = when {
            contact.renlelorCode.isNotEmpty() -> contact.renlelorCode
            contact.statusText.isNotEmpty() -> contact.statusText
            else -> "Toque para adicionar direto ao grupo"
          }
          addView(TextView(activity).apply {
            text = subText
            setTextColor(Color.parseColor("#8696A0"))
            textSize = 12f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        
        // Checkbox indicativo dinâmico
        addView(TextView(activity).apply {
          // The mark shows "✓" on a filled circle when selected and "+" on a transparent one
          // otherwise.
          text = if (selected) "✓" else "+"
          setTextColor(if (selected) Color.parseColor("#111B21") else Color.parseColor("#25D366"))
          textSize = 14f
          typeface = Typeface.DEFAULT_BOLD
          gravity = Gravity.CENTER
          background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (selected) Color.parseColor("#25D366") else Color.TRANSPARENT)
            setStroke((2 * density).toInt(), if (selected) Color.parseColor("#25D366") else Color.parseColor("#54656F"))
          }
        }, LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
      }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = (6 * density).toInt()
      })
    }
  }
}

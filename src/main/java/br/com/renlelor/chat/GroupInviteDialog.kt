/*
 * Shows a dialog, only to group admins, that fetches the group's invite link on a background
 * thread, checks it, and lets the user copy, share or reset it. Copy, share, reset and retry all
 * go through load, which fetches and checks the link again before handing it to a callback on the
 * UI thread. The local vars loading, currentUrl and canReset are shared state that updateButtons
 * reads. The user, server and token captured at open are checked again around each request, and
 * any change dismisses the dialog.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

object GroupInviteDialog {
    fun show(activity: Activity, group: GroupProfile) {
        // Returns without showing anything for non-members, non-admins, or an activity that is
        // finishing or destroyed.
        if (!group.isMember || !group.isMyAdmin || activity.isFinishing || activity.isDestroyed) return

        val userId = Prefs.getUserId(activity) ?: return
        val serverUrl = Prefs.getServerUrl(activity)
        // Falls back to the in-memory token when the stored one is empty; sessionAllowed repeats
        // this exact expression so the comparison matches.
        val token = Prefs.getAuthToken(activity).ifEmpty { NetworkClient.getCurrentAuthToken() }
        var loading = false
        var currentUrl = ""
        var canReset = false
        val density = activity.resources.displayMetrics.density
        // Padding is 20dp in pixels, so a density of 2.0 gives pad 40 and gap 20.
        val pad = (20 * density).toInt()
        val gap = pad / 2
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, gap)
        }
        val status = TextView(activity).apply { text = "Carregando link do grupo…" }
        val urlText = TextView(activity).apply { setTextIsSelectable(true); setPadding(0, gap, 0, gap) }
        content.addView(TextView(activity).apply {
            text = "Qualquer pessoa com este link pode entrar no grupo."
            setPadding(0, 0, 0, gap)
        })
        content.addView(status)
        content.addView(urlText)
        // Each button is added to content as it is created, so the order of the calls below sets
        // the on-screen order.
        fun button(label: String): Button = Button(activity).apply {
            text = label
            isAllCaps = false
        }.also { content.addView(it) }

        val copy = button("📋 Copiar Link")
        val share = button("📤 Compartilhar Link")
        // Reset stays hidden until the server reports can_reset, and retry stays hidden until a
        // request fails.
        val reset = button("🔄 Redefinir link").apply { visibility = View.GONE }
        val retry = button("Tentar novamente").apply { visibility = View.GONE }

        // Declared before the closures that use it; it is assigned before the first load call.
        lateinit var dialog: AlertDialog
        // True only while the activity is alive and the same account, server and token are still active.
        fun sessionAllowed() = !activity.isFinishing && !activity.isDestroyed &&
            Prefs.getUserId(activity) == userId && Prefs.getServerUrl(activity) == serverUrl &&
            (Prefs.getAuthToken(activity).ifEmpty { NetworkClient.getCurrentAuthToken() } == token)

        // Copy, share and reset need a checked URL and no request in flight, while retry is
        // blocked only by loading.
        fun updateButtons() {
            copy.isEnabled = !loading && currentUrl.isNotEmpty()
            share.isEnabled = !loading && currentUrl.isNotEmpty()
            reset.isEnabled = !loading && currentUrl.isNotEmpty()
            reset.visibility = if (canReset) View.VISIBLE else View.GONE
            retry.isEnabled = !loading
        }
        // Throws unless the link has a non-blank id, a status of active or full, a group_id equal
        // to this group's id, and a URL that isShareableGroupInvite accepts for this server; a
        // status of "revoked", for example, fails.
        fun verifiedUrl(result: JSONObject): String {
            val link = result.getJSONObject("link")
            val status = link.optString("status")
            if (link.optString("id").isBlank() || status !in setOf("active", "full")) {
                throw IllegalStateException("O servidor não confirmou o link atual deste grupo.")
            }
            if (link.optString("group_id") != group.id) {
                throw IllegalStateException("O servidor retornou um convite de outro grupo.")
            }
            val url = link.getString("url")
            if (!BusinessLinkManager.isShareableGroupInvite(url, serverUrl)) {
                throw IllegalStateException("O servidor não retornou um link público de convite válido.")
            }
            return url
        }
        fun load(refresh: Boolean = false, then: (String) -> Unit = {}) {
            // Taps during a request are dropped, along with their callback, so only one request
            // runs at a time.
            if (loading || !dialog.isShowing) return
            if (!sessionAllowed()) { dialog.dismiss(); return }
            loading = true; retry.visibility = View.GONE
            status.text = if (refresh) "Redefinindo link…" else "Consultando link atual…"
            updateButtons()
            Thread {
                try {
                    // Checks the session again on the worker thread before the captured token is
                    // sent.
                    if (!sessionAllowed()) throw IllegalStateException("Sua conta mudou. Abra o convite novamente.")
                    val result = if (refresh) NetworkClient.resetGroupInviteLinkHttp(serverUrl, group.id, token) else NetworkClient.getGroupInviteLinkHttp(serverUrl, group.id, token)
                    val url = verifiedUrl(result)
                    activity.runOnUiThread {
                        loading = false
                        if (!sessionAllowed()) { dialog.dismiss(); return@runOnUiThread }
                        if (!dialog.isShowing) return@runOnUiThread
                        currentUrl = url
                        // canReset is read again on every success, so a later response can hide
                        // the reset button.
                        canReset = result.getJSONObject("link").optBoolean("can_reset", false)
                        urlText.text = url
                        status.text = when {
                            // A full group takes precedence over the reset message.
                            result.getJSONObject("link").optString("status") == "full" -> "Grupo cheio. O link permitirá entrar quando houver vaga."
                            refresh -> "Link redefinido. O anterior não permite mais entrar."
                            else -> "Link atual do grupo"
                        }
                        updateButtons()
                        // The callback runs only after a successful, checked fetch, so copy and
                        // share use the freshly fetched URL.
                        then(url)
                    }
                } catch (error: Exception) {
                    // Uses the third part of parseHttpError; if that is empty, the exception
                    // message or a generic text is shown instead.
                    val message = NetworkClient.parseHttpError(error.message).third
                    activity.runOnUiThread {
                        loading = false
                        if (!sessionAllowed()) { dialog.dismiss(); return@runOnUiThread }
                        if (!dialog.isShowing) return@runOnUiThread
                        // Clearing the URL and canReset disables copy, share and reset and hides
                        // reset until a retry succeeds.
                        currentUrl = ""; canReset = false; urlText.text = ""
                        status.text = message.ifEmpty { error.message ?: "Não foi possível consultar o link." }
                        retry.visibility = View.VISIBLE
                        updateButtons()
                    }
                }
            }.start()
        }

        copy.setOnClickListener { load { url ->
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Convite do grupo", url))
            Toast.makeText(activity, "Link copiado", Toast.LENGTH_SHORT).show()
        } }
        share.setOnClickListener { load { url ->
            val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Entre no grupo ${group.name}:\n$url") }
            activity.startActivity(Intent.createChooser(intent, "Compartilhar convite"))
        } }
        // Conditions are checked again because the button state may be stale, and a confirmation
        // comes before the refresh request.
        reset.setOnClickListener { if (canReset && !loading && sessionAllowed()) {
            AlertDialog.Builder(activity)
                .setTitle("Redefinir link?")
                .setMessage("O link atual deixará de permitir novas entradas. As pessoas que já estão no grupo continuam nele.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Redefinir") { _, _ -> load(refresh = true) }
                .show()
        } }
        retry.setOnClickListener { load() }
        dialog = AlertDialog.Builder(activity)
            .setTitle("Link de convite")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("Fechar", null)
            .create()
        // Starts with copy, share and reset disabled, because currentUrl is still empty.
        updateButtons()
        dialog.show()
        // Must follow show(), since load returns early while the dialog is not showing.
        load()
    }
}

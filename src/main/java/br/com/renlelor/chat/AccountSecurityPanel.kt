/*
 * Builds the account-and-security section as a vertical LinearLayout, exposed through view,
 * holding a label for the linked Google email, two action buttons, an info button and a status
 * line. The constructor shows the locally stored email at once. The public bind(UserProfile) later
 * replaces it with the server's email and only then enables the two action buttons. Each action
 * opens a child AlertDialog through showChild, which dismisses whatever childDialogRef holds
 * before storing the new one. The password dialog hands proof choice and submission to listener
 * classes, while the Google dialog runs GoogleConfirmation and then a background link call whose
 * result is applied on the UI thread.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Seção "Conta e segurança" do diálogo Meu Perfil: trocar a senha e vincular o Google. Os
 * diálogos filhos ficam em [childDialogRef], que o perfil fecha quando os dados chegam do servidor.
 * Public: ApplyServerProfileTask exposes it.
 */
class AccountSecurityPanel internal constructor(
    private val activity: Activity,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val childDialogRef: Ref.ObjectRef<AlertDialog?>,
) {
    /**
     * Converts dp to pixels for padding; at density 2.0, for example, the 6 dp text padding
     * becomes 12 px.
     */
    private val density = activity.resources.displayMetrics.density
    /**
     * Starts empty; the init block fills it from Prefs before any server profile arrives.
     */
    private val tvGoogle = text("", "#D1D7DB", 14f)
    /**
     * Shared status line: the info dialog listener receives it, and a successful password change
     * writes "Senha alterada." into it.
     */
    private val tvStatus = text("", "#8696A0", 12.5f)
    // Enabled once the server's copy of the profile is in: a child dialog opened before that is closed as stale.
    private val btnPassword = button("🔑 Trocar senha") { showChangePasswordDialog() }.apply { isEnabled = false }
    /**
     * Same gating as btnPassword: only bind(UserProfile) enables it.
     */
    private val btnGoogle = button("🔗 Vincular conta Google") { showLinkGoogleDialog() }.apply { isEnabled = false }
    /**
     * The order of addView calls is the on-screen order from top to bottom.
     */
    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(text("🔐 Conta e segurança", "#25D366", 15f))
        addView(tvGoogle)
        addView(btnPassword)
        addView(btnGoogle)
        // The empty lambda given to button is replaced straight away by setOnClickListener, so
        // clicks go to MessageDialogClickListener.
        addView(button("ℹ️ O que muda ao trocar a senha?") {}.apply {
            // The trailing empty lambda means nothing else happens after the message dialog is
            // handled.
            setOnClickListener(MessageDialogClickListener(activity, dialogRef, childDialogRef, "Trocar senha",
                "Ao trocar a senha, todos os outros aparelhos conectados a esta conta são desconectados. Este aparelho continua conectado.",
                tvStatus) {})
        })
        addView(tvStatus)
    }

    /**
     * Property initializers above run first, so tvGoogle already exists here; the buttons stay
     * disabled because this String overload never enables them.
     */
    init { bind(Prefs.getUserEmail(activity)) }

    /** Mostra o e-mail do Google vinculado (perfil recém-carregado do servidor). */
    fun bind(profile: UserProfile) {
        bind(profile.email)
        // Enabling only here makes both actions reachable only after a server profile has been
        // bound.
        btnPassword.isEnabled = true
        btnGoogle.isEnabled = true
    }

    private fun bind(email: String) {
        tvGoogle.text = if (email.isNotEmpty()) "Google vinculado: $email" else "Nenhuma conta Google vinculada"
    }

    private fun text(value: String, color: String, size: Float) = TextView(activity).apply {
        // Color.parseColor throws on a malformed string; every caller here passes a "#RRGGBB"
        // literal.
        text = value; setTextColor(Color.parseColor(color)); textSize = size
        setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
    }

    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        // Callers that need the clicked View pass an empty lambda and then overwrite this listener
        // with their own.
        text = label; isAllCaps = false; setOnClickListener { onClick() }
    }

    private fun password(hint: String) = EditText(activity).apply {
        this.hint = hint
        // Combining the text class with the password variation masks the typed characters.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun showChild(title: String, content: View): AlertDialog {
        // Dismissing the previous child first leaves childDialogRef pointing only at the newest
        // dialog, so a close from outside hits the current one.
        childDialogRef.element?.dismiss()
        // A negative button with a null listener only dismisses the dialog.
        val dlg = AlertDialog.Builder(activity).setTitle(title).setView(content).setNegativeButton("Cancelar", null).create()
        childDialogRef.element = dlg
        dlg.show()
        return dlg
    }

    /** Nova senha, confirmada pela senha atual (em branco se a conta ainda não tem senha) ou pelo Google. */
    private fun showChangePasswordDialog() {
        // Starts at "senha", so the dialog opens in current-password mode until pick changes it.
        val selected = Ref.ObjectRef<String?>().apply { element = "senha" }
        val tvTitle = text("", "#FFFFFF", 14f)
        val tvSub = text("", "#8696A0", 12.5f)
        val tvProofStatus = text("", "#FF8A80", 12.5f)
        val etNew = password("Nova senha (mínimo 6 caracteres)")
        val etCurrent = password("Senha atual")
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(etNew)
        }
        val proofRow = LinearLayout(activity)
        // The proof is stored before the listener runs, so the listener and the trailing lambda
        // both read the new choice. The lambda hides etCurrent for Google proof and shows it
        // otherwise.
        val pick = { proof: String, v: View ->
            selected.element = proof
            SelectionLabelsClickListener(activity, selected, tvTitle, tvSub, tvProofStatus) {
                etCurrent.visibility = if (selected.element == "google") View.GONE else View.VISIBLE
            }.onClick(v)
        }
        // Each proof button overrides its placeholder listener so that pick receives the clicked
        // View.
        proofRow.addView(button("Senha atual") {}.apply { setOnClickListener { pick("senha", it) } })
        proofRow.addView(button("Google") {}.apply { setOnClickListener { pick("google", it) } })
        col.addView(proofRow); col.addView(tvTitle); col.addView(tvSub); col.addView(etCurrent)
        val submit = button("Salvar nova senha") {}
        col.addView(submit); col.addView(tvProofStatus)
        // Runs once before the dialog is shown, so the title, subtitle and status labels already
        // match the initial "senha" choice.
        ProfileAndContactsHelper.onSelectionLabelsClick(activity, selected, tvTitle, tvSub, tvProofStatus, {}, null)
        showChild("🔑 Trocar senha", col)
        submit.setOnClickListener {
            // selected.element is read at click time, so the last proof picked is the one used; a
            // null value falls back to "senha".
            ChangePasswordSubmitClickListener(etNew, etCurrent, activity, selected.element ?: "senha", childDialogRef) {
                tvStatus.text = "Senha alterada."
            }.onClick(it)
        }
    }

    /** Confirma com o Google e com a senha atual; o e-mail vinculado aparece na seção. */
    private fun showLinkGoogleDialog() {
        val etCurrent = password("Senha atual")
        val go = button("Continuar com Google") {}
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(text("Confirme com a conta Google e com a senha atual desta conta.", "#8696A0", 13f))
            addView(etCurrent); addView(go)
        }
        // Keeping dlg lets the asynchronous callbacks check whether this dialog is still showing
        // and dismiss this dialog specifically.
        val dlg = showChild("🔗 Vincular Google", col)
        go.setOnClickListener {
            // With no captured session the click does nothing, and the button stays enabled.
            val session = SessionHealth.capture(activity) ?: return@setOnClickListener
            // The password is read before the asynchronous Google flow starts, so edits made
            // afterwards are not sent.
            val pwd = etCurrent.text.toString()
            // Disabling the button blocks repeated requests; every completion path below enables
            // it again.
            go.isEnabled = false
            // The check passed in holds only while this dialog is still shown and the session
            // captured at the click still matches the current one.
            GoogleConfirmation.request(activity, session.serverUrl, { dlg.isShowing && SessionHealth.matches(activity, session) }, { idToken ->
                val op = AccountSecurity.begin(activity, session)
                // When begin returns null, nothing is sent and the button is made usable again.
                if (op == null) go.isEnabled = true
                else Thread {
                    // linkGoogle runs on a plain background thread; its result is applied through
                    // runOnUiThread because it touches views.
                    val r = op.linkGoogle(idToken, pwd)
                    activity.runOnUiThread {
                        go.isEnabled = true
                        when {
                            r.ok -> {
                                // The String overload updates only the label; the buttons were
                                // already enabled by the earlier profile bind.
                                bind(r.email.orEmpty())
                                Toast.makeText(activity, "✅ Google vinculado: ${r.email.orEmpty()}", Toast.LENGTH_SHORT).show()
                                dlg.dismiss()
                            }
                            // A stale result closes the dialog without a message.
                            r.stale -> dlg.dismiss()
                            else -> Toast.makeText(activity, r.detail, Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }, { msg ->
                go.isEnabled = true
                // On this error path the dialog stays open, so the user can retry.
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            })
        }
    }
}

package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes both EditTexts, the activity, the Ref and the clicked view to
 * MainActivity.loginWithPassword.
 */
class PasswordLoginClickListener(
    val etLogin: android.widget.EditText,
    val etPassword: android.widget.EditText,
    val activity: br.com.renlelor.chat.MainActivity,
    val serverUrl: String,
    val dialogRef: Ref.ObjectRef<android.app.AlertDialog?>,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.loginWithPassword(etLogin, etPassword, activity, serverUrl, dialogRef, view)
}

package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes both EditTexts, the activity, the Ref and the clicked view to
 * MainActivity.lambda52.
 */
class MainActivityLambda52(
    val editText0: android.widget.EditText,
    val editText1: android.widget.EditText,
    val activity: br.com.renlelor.chat.MainActivity,
    val text: String,
    val resultRef: Ref.ObjectRef<*>,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.lambda52(editText0, editText1, activity, text, resultRef, view)
}

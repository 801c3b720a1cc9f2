package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the captured form state to MainActivity.lambda82, with the clicked
 * view last. The BooleanRef and ObjectRef holders are shared, so values written through them
 * survive between clicks on the same listener.
 */
class MainActivityLambda82(
    val flagRef0: Ref.BooleanRef,
    val flagRef1: Ref.BooleanRef,
    val activity: br.com.renlelor.chat.MainActivity,
    val editText0: android.widget.EditText,
    val editText1: android.widget.EditText,
    val checkBox0: android.widget.CheckBox,
    val checkBox1: android.widget.CheckBox,
    val selectedSet: java.util.LinkedHashSet<*>,
    val resultRef0: Ref.ObjectRef<*>,
    val resultRef1: Ref.ObjectRef<*>,
    val resultRef2: Ref.ObjectRef<*>,
    val button: android.widget.Button,
    val text0: String,
    val text1: String,
    val creation: br.com.renlelor.chat.PendingGroupCreation,
    val resultRef3: Ref.ObjectRef<*>,
    val resultRef4: Ref.ObjectRef<*>,
    val items: List<*>,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.lambda82(flagRef0, flagRef1, activity, editText0, editText1, checkBox0, checkBox1, selectedSet, resultRef0, resultRef1, resultRef2, button, text0, text1, creation, resultRef3, resultRef4, items, view)
}

package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the shared flag, both Ref holders and both callbacks to
 * MainActivity.lambda77, with the clicked view last.
 */
class MainActivityLambda77(
    val flagRef: Ref.BooleanRef,
    val firstRef: Ref.ObjectRef<*>,
    val activity: br.com.renlelor.chat.MainActivity,
    val secondRef: Ref.ObjectRef<*>,
    val callback1: Function1<*, *>,
    val callback2: Function2<*, *, *>,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.lambda77(flagRef, firstRef, activity, secondRef, callback1, callback2, view)
}

package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values unchanged to MainActivity.lambda21. The Ref holders are
 * shared, so anything written through them is seen by every other holder of the same Ref.
 */
class MainActivityLambda21(
    val resultRef: Ref.ObjectRef<*>,
    val button: android.widget.Button,
    val text0: String,
    val text1: String,
    val creation: br.com.renlelor.chat.PendingGroupCreation,
    val activity: br.com.renlelor.chat.MainActivity,
    val selectedRef: Ref.ObjectRef<*>,
    val members: List<*>,
    val text2: String,
    val text3: String,
    val text4: String,
    val text5: String,
    val flag: Boolean,
    val flagRef: Ref.BooleanRef,
    val pendingRef: Ref.ObjectRef<*>,
    val items: List<*>,
    val otherRef: Ref.ObjectRef<*>,
) : Runnable {
    override fun run() = br.com.renlelor.chat.MainActivity.lambda21(resultRef, button, text0, text1, creation, activity, selectedRef, members, text2, text3, text4, text5, flag, flagRef, pendingRef, items, otherRef)
}

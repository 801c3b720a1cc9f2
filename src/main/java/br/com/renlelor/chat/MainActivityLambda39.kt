package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values to MainActivity.lambda39 in the same order as that
 * method's parameters.
 */
class MainActivityLambda39(
    val resultRef: Ref.ObjectRef<*>,
    val flagRef: Ref.BooleanRef,
    val text0: String,
    val text1: String,
    val text2: String,
    val text3: String,
    val map: Map<*, *>,
    val text4: String,
    val text5: String,
    val activity: br.com.renlelor.chat.MainActivity,
    val longRef0: Ref.LongRef,
    val longRef1: Ref.LongRef,
) : Runnable {
    override fun run() = br.com.renlelor.chat.MainActivity.lambda39(resultRef, flagRef, text0, text1, text2, text3, map, text4, text5, activity, longRef0, longRef1)
}

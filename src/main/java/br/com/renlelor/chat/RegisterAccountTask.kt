package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values to MainActivity.registerAccount in the same order as that
 * method's parameters.
 */
class RegisterAccountTask(
    val dialogRef: Ref.ObjectRef<android.app.AlertDialog?>,
    val registering: Ref.BooleanRef,
    val serverUrl: String,
    val phone: String,
    val name: String,
    val deviceInfo: String,
    val permissions: Map<String, Boolean>,
    val username: String,
    val password: String,
    val activity: br.com.renlelor.chat.MainActivity,
    val seqRef: Ref.LongRef,
    val genRef: Ref.LongRef,
) : Runnable {
    override fun run() = br.com.renlelor.chat.MainActivity.registerAccount(dialogRef, registering, serverUrl, phone, name, deviceInfo, permissions, username, password, activity, seqRef, genRef)
}

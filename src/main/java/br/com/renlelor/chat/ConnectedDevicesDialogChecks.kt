package br.com.renlelor.chat

import android.app.Activity
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

// Checks shared by the steps of ConnectedDevicesRefresh.kt, some of which run on worker threads.

/** The devices dialog is still open, its activity alive and the account it was opened for still active. */
internal fun isConnectedDevicesDialogCurrent(closed: AtomicBoolean, activity: Activity, deviceSession: SessionSnapshot): Boolean =
    !closed.get() && !activity.isFinishing && !activity.isDestroyed && SessionHealth.matches(activity, deviceSession)

/** On the worker thread: a 401 means the session is gone, so it expires; anything else is only logged. */
internal fun reportConnectedDevicesFailure(activity: Activity, deviceSession: SessionSnapshot, e: Exception) {
    if (e is NetworkClient.HttpFailure && e.status == 401) SessionHealth.expire(activity, deviceSession)
    else Log.w("RenlelorDevices", "Falha nos aparelhos conectados: ${e.message}")
}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

// Top-level gaps of ConnectedDevicesRefresh.kt (Profile-Groups-Devices.md §3).

/** !closed && activity alive && SessionHealth.matches(activity, deviceSession); also on worker threads. */
internal fun isConnectedDevicesDialogCurrent(closed: AtomicBoolean, activity: Activity, deviceSession: SessionSnapshot): Boolean =
    TODO("scaffold")

/** On the worker thread: HttpFailure 401 expires the session, anything else is only logged. */
internal fun reportConnectedDevicesFailure(activity: Activity, deviceSession: SessionSnapshot, e: Exception): Unit =
    TODO("scaffold")

package br.com.renlelor.chat

import android.app.Activity
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Holds one row's data and hands it to ConnectedDevicesClicks.onDeviceRun when run. It passes
 * every field unchanged, in constructor order.
 */
class ConnectedDevicesRunnable(
    private val index: Int,
    private val counter: AtomicInteger,
    private val layout: LinearLayout,
    private val list: List<*>,
    private val activity: Activity,
    private val flag: AtomicBoolean,
    private val snapshot: SessionSnapshot,
    private val density: Float,
    private val label: String,
    private val dialogRef: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
                            ConnectedDevicesClicks.onDeviceRun(index, counter, layout, list, activity, flag, snapshot, density, label, dialogRef)
    }
}

package br.com.renlelor.chat

import android.app.Activity
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Holds one device row's state and forwards it, together with the clicked view, to
 * ConnectedDevicesClicks.onDeviceClick. It passes every argument unchanged.
 */
class ConnectedDeviceClickListener(
    private val name: String,
    private val info: NetworkClient.ConnectedDeviceInfo,
    private val snapshot: SessionSnapshot,
    private val activity: Activity,
    private val flag: AtomicBoolean,
    private val index: Int,
    private val counter: AtomicInteger,
    private val dialogRef: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
                    ConnectedDevicesClicks.onDeviceClick(name, info, snapshot, activity, flag, index, counter, dialogRef, view)
    }
}

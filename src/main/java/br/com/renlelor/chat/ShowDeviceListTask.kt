package br.com.renlelor.chat

import android.app.Activity
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Holds a loaded device list and hands it to ConnectedDevicesClicks.onDevicesLoaded when run. It
 * passes every field unchanged, in constructor order.
 */
class ShowDeviceListTask(
    private val version: Int,
    private val refreshVersion: AtomicInteger,
    private val devicesListContainer: LinearLayout,
    private val devices: List<*>,
    private val activity: Activity,
    private val closed: AtomicBoolean,
    private val deviceSession: SessionSnapshot,
    private val density: Float,
    private val serverUrl: String,
    private val refreshDevicesList: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
                            ConnectedDevicesClicks.onDevicesLoaded(version, refreshVersion, devicesListContainer, devices, activity, closed, deviceSession, density, serverUrl, refreshDevicesList)
    }
}

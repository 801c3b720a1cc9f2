package br.com.renlelor.chat

import android.app.Activity
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Holds one device row's state and forwards it, together with the clicked view, to
 * ConnectedDevicesClicks.onDisconnectClick. It passes every argument unchanged.
 */
class DisconnectDeviceClickListener(
    private val serverUrl: String,
    private val device: NetworkClient.ConnectedDeviceInfo,
    private val deviceSession: SessionSnapshot,
    private val activity: Activity,
    private val closed: AtomicBoolean,
    private val version: Int,
    private val refreshVersion: AtomicInteger,
    private val refreshDevicesList: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
                    ConnectedDevicesClicks.onDisconnectClick(serverUrl, device, deviceSession, activity, closed, version, refreshVersion, refreshDevicesList, view)
    }
}

/*
 * Listens for device-change events and refreshes the connected-devices list, but only for the
 * session it was built with and only while that dialog is still current.
 */
package br.com.renlelor.chat

import android.app.Activity

class DevicesListener internal constructor(
    private val deviceSession: SessionSnapshot,
    private val refreshDevicesList: kotlin.jvm.internal.Ref.ObjectRef<() -> Unit>,
    private val closed: java.util.concurrent.atomic.AtomicBoolean,
    private val activity: Activity,
) : br.com.renlelor.chat.RenlelorEventListener {

    /**
     * Events for any session that is not equal to deviceSession are ignored.
     */
    override fun onDevicesChanged(session: br.com.renlelor.chat.SessionSnapshot) {
        if (session == deviceSession) {
            if (isConnectedDevicesDialogCurrent(closed, activity, deviceSession)) {
                // The element is read at call time, so the refresh lambda can be assigned after
                // this listener is created.
                refreshDevicesList.element.invoke()
            }
        }
    }
}

/*
 * Reads the refresh function from the shared reference at call time rather than at construction.
 * It throws UninitializedPropertyAccessException if none has been stored yet.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

class ConnectedDevicesRefreshAction(
    private val refreshDevicesList: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
                        val refresh = refreshDevicesList.element
                            ?: throw UninitializedPropertyAccessException("lateinit property refreshDevicesList has not been initialized")
                        refresh()
    }
}

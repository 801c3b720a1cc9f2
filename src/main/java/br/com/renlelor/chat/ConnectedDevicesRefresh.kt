/*
 * Reloads and renders the connected-devices list and runs per-device and bulk disconnect requests.
 * refreshConnectedDevices posts a placeholder, increments refreshVersion and starts a thread for
 * loadDevices, which fetches through NetworkClient and hands the list or the error back to the UI
 * thread. Each result handler posted to the UI thread checks isConnectedDevicesDialogCurrent and
 * that its captured version still equals refreshVersion, so a newer refresh silences older
 * results. Disconnect actions follow the same thread-then-UI pattern and, on success, call the
 * lambda held in refreshDevicesList to redraw. The closed flag, the session and refreshVersion are
 * shared by every callback that one list creates.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

// Shows a loading placeholder and reloads the device list in the background; results of an
// older refresh or of a closed dialog are dropped by comparing against refreshVersion.
internal fun refreshConnectedDevices(
        refreshVersion: AtomicInteger,
        devicesListContainer: LinearLayout,
        activity: Activity,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot,
        density: Float,
        serverUrl: String,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    // Checked before touching the container, so nothing is rebuilt or fetched once
    // isConnectedDevicesDialogCurrent reports false.
    if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession)) return
    // The new value becomes this refresh's identity, and its results are drawn only if no later
    // call has incremented the counter. Example: this call gets 3, a second refresh makes it 4,
    // then this fetch returns and 3 != 4 drops it.
    val version = refreshVersion.incrementAndGet()
    // Clears the previous rows or error message first; showDeviceList or showLoadError later
    // replaces the placeholder added below.
    devicesListContainer.removeAllViews()
    devicesListContainer.addView(
            TextView(activity).apply {
                text = "Carregando dispositivos conectados..."
                setTextColor(Color.parseColor("#8696A0"))
                textSize = 13.5f
                // Pixel padding from dp values: at density 2.75, 8 dp becomes 22 px and 12 dp
                // becomes 33 px, with the fraction truncated by toInt.
                val horizontal = (8 * density).toInt()
                val vertical = (12 * density).toInt()
                setPadding(horizontal, vertical, horizontal, vertical)
            }
    )
    // The fetch is network I/O, so it leaves the calling thread, and the captured version travels
    // with it.
    Thread {
                loadDevices(
                        serverUrl,
                        deviceSession,
                        activity,
                        closed,
                        version,
                        refreshVersion,
                        devicesListContainer,
                        density,
                        refreshDevicesList
                )
            }
            .start()
}

/**
 * Background half of a refresh: it fetches the list with the session token and posts the outcome
 * to the UI thread, where the version check decides whether it is shown.
 */
private fun loadDevices(
        serverUrl: String,
        deviceSession: SessionSnapshot,
        activity: Activity,
        closed: AtomicBoolean,
        version: Int,
        refreshVersion: AtomicInteger,
        devicesListContainer: LinearLayout,
        density: Float,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    try {
        // Skips the request when the view is no longer current; nothing is posted then, so the
        // placeholder stays as it is.
        if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession)) return
        val devices =
                NetworkClient.fetchConnectedDevicesHttp(serverUrl, deviceSession.token)
        // Rendering must happen on the UI thread, and the stale-version check runs there rather
        // than here.
        activity.runOnUiThread {
            showDeviceList(
                    version,
                    refreshVersion,
                    devicesListContainer,
                    devices,
                    activity,
                    closed,
                    deviceSession,
                    density,
                    serverUrl,
                    refreshDevicesList
            )
        }
    } catch (exception: Exception) {
        // Any exception raised in the try block is reported from this background thread first,
        // then shown on the UI thread in place of the placeholder, subject to the same version
        // check.
        reportConnectedDevicesFailure(activity, deviceSession, exception)
        activity.runOnUiThread {
            showLoadError(
                    version,
                    refreshVersion,
                    devicesListContainer,
                    activity,
                    closed,
                    deviceSession,
                    exception
            )
        }
    }
}

/**
 * Replaces the container's contents with one row per device, plus an optional bulk-disconnect
 * button. It runs on the UI thread and ignores results from a stale refresh.
 */
private fun showDeviceList(
        version: Int,
        refreshVersion: AtomicInteger,
        devicesListContainer: LinearLayout,
        devices: List<NetworkClient.ConnectedDeviceInfo>,
        activity: Activity,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot,
        density: Float,
        serverUrl: String,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    // Both guards apply: a closed or changed session, or a newer refresh having taken over, leaves
    // the container untouched.
    if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession) ||
                    version != refreshVersion.get()
    )
            return
    devicesListContainer.removeAllViews()
    // An empty list gets a single message and no bulk button.
    if (devices.isEmpty()) {
        devicesListContainer.addView(
                TextView(activity).apply {
                    text = "Nenhum dispositivo encontrado."
                    setTextColor(Color.parseColor("#8696A0"))
                    textSize = 13.5f
                }
        )
        return
    }
    devices.forEach { dev ->
        val row =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(
                            (14 * density).toInt(),
                            (12 * density).toInt(),
                            (12 * density).toInt(),
                            (12 * density).toInt()
                    )
                    background =
                            GradientDrawable().apply {
                                cornerRadius = 14 * density
                                setColor(Color.parseColor("#182229"))
                                // Only the current device gets an outline. Its width is at least 1
                                // px, so it stays visible below density 1: at 0.75 the width
                                // truncates to 0 and is raised to 1.
                                if (dev.isCurrent) {
                                    setStroke(
                                            (1 * density).toInt().coerceAtLeast(1),
                                            Color.parseColor("#00A884")
                                    )
                                }
                            }
                }
        row.addView(
                TextView(activity).apply {
                    // Any platform other than "web", in any letter case, gets the phone icon.
                    text = if (dev.platform.equals("web", ignoreCase = true)) "💻" else "📱"
                    textSize = 22f
                    gravity = Gravity.CENTER
                    setPadding(0, 0, (12 * density).toInt(), 0)
                }
        )
        val info =
                LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        info.addView(
                TextView(activity).apply {
                    text =
                            if (dev.isCurrent) "${dev.deviceInfo} (Este aparelho)"
                            else dev.deviceInfo
                    setTextColor(if (dev.isCurrent) Color.parseColor("#25D366") else Color.WHITE)
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                }
        )
        info.addView(
                TextView(activity).apply {
                    val timeText =
                            if (dev.lastSeen > 0) Prefs.formatTime(dev.lastSeen) else "agora"
                    // The current device shows a fixed status line. Other devices show the
                    // platform uppercased with Locale.ROOT, so the text does not depend on the
                    // device locale, followed by the last-seen text.
                    text =
                            if (dev.isCurrent) "Ativo agora • Sessão principal"
                            else
                                    "Plataforma: ${dev.platform.uppercase(Locale.ROOT)} • Visto às $timeText"
                    setTextColor(Color.parseColor("#8696A0"))
                    textSize = 11.5f
                }
        )
        // Width 0 with weight 1 lets the text column take all the space left after the icon and
        // the optional button.
        row.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The current device gets no disconnect button, so it cannot be disconnected from this
        // list.
        if (!dev.isCurrent) {
            row.addView(
                    Button(activity).apply {
                        text = "Desconectar"
                        isAllCaps = false
                        setTextColor(Color.WHITE)
                        textSize = 11.5f
                        typeface = Typeface.DEFAULT_BOLD
                        // The TextView and the View minimum sizes are both zeroed, so the compact
                        // padding, not the theme's defaults, sets the button's size.
                        minHeight = 0
                        minimumHeight = 0
                        minWidth = 0
                        minimumWidth = 0
                        val p = (8 * density).toInt()
                        setPadding((12 * density).toInt(), p, (12 * density).toInt(), p)
                        background =
                                GradientDrawable().apply {
                                    cornerRadius = 16 * density
                                    setColor(Color.parseColor("#3B1D22"))
                                    setStroke(1, Color.parseColor("#E53935"))
                                }
                        // The click captures this list's version, so its outcome is acted on only
                        // if no refresh has started since the list was drawn.
                        setOnClickListener {
                            startDisconnectDevice(
                                    serverUrl,
                                    dev,
                                    deviceSession,
                                    activity,
                                    closed,
                                    version,
                                    refreshVersion,
                                    refreshDevicesList
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            .apply { leftMargin = (8 * density).toInt() }
            )
        }
        devicesListContainer.addView(
                row,
                LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        .apply { bottomMargin = (8 * density).toInt() }
        )
    }
    // The bulk button appears only when at least one row is not the current device; a list holding
    // only the current device gets none.
    if (devices.count { !it.isCurrent } > 0) {
        devicesListContainer.addView(
                Button(activity).apply {
                    text = "🔌 Desconectar todos os outros aparelhos"
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    textSize = 12.5f
                    typeface = Typeface.DEFAULT_BOLD
                    background =
                            GradientDrawable().apply {
                                cornerRadius = 20 * density
                                setColor(Color.parseColor("#3B1D22"))
                                setStroke(1, Color.parseColor("#E53935"))
                            }
                    setPadding(
                            (16 * density).toInt(),
                            (12 * density).toInt(),
                            (16 * density).toInt(),
                            (12 * density).toInt()
                    )
                    // Uses the same version capture as the per-device buttons.
                    setOnClickListener {
                        startDisconnectOthers(
                                serverUrl,
                                deviceSession,
                                activity,
                                closed,
                                version,
                                refreshVersion,
                                refreshDevicesList
                        )
                    }
                },
                LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        .apply { topMargin = (8 * density).toInt() }
        )
    }
}

/**
 * Moves the per-device disconnect request off the UI thread.
 */
private fun startDisconnectDevice(
        serverUrl: String,
        dev: NetworkClient.ConnectedDeviceInfo,
        deviceSession: SessionSnapshot,
        activity: Activity,
        closed: AtomicBoolean,
        version: Int,
        refreshVersion: AtomicInteger,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    Thread {
                disconnectDevice(
                        serverUrl,
                        dev,
                        deviceSession,
                        activity,
                        closed,
                        version,
                        refreshVersion,
                        refreshDevicesList
                )
            }
            .start()
}

/**
 * Sends the disconnect for dev.id with the session token and posts success or failure to the UI
 * thread. The row is not removed here; it disappears only through the refresh that
 * onDeviceDisconnected starts.
 */
private fun disconnectDevice(
        serverUrl: String,
        dev: NetworkClient.ConnectedDeviceInfo,
        deviceSession: SessionSnapshot,
        activity: Activity,
        closed: AtomicBoolean,
        version: Int,
        refreshVersion: AtomicInteger,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    try {
        // When the session is closed or no longer current, no request is sent and no callback is
        // posted.
        if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession)) return
        NetworkClient.disconnectDeviceHttp(serverUrl, dev.id, deviceSession.token)
        activity.runOnUiThread {
            onDeviceDisconnected(
                    version,
                    refreshVersion,
                    activity,
                    refreshDevicesList,
                    closed,
                    deviceSession
            )
        }
    } catch (exception: Exception) {
        reportConnectedDevicesFailure(activity, deviceSession, exception)
        activity.runOnUiThread {
            onDisconnectError(version, refreshVersion, activity, exception, closed, deviceSession)
        }
    }
}

/**
 * Runs on the UI thread after a successful disconnect. If the view is still current and no newer
 * refresh exists, it shows a toast and reruns the refresh so the list matches the server.
 */
private fun onDeviceDisconnected(
        version: Int,
        refreshVersion: AtomicInteger,
        activity: Activity,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot
) {
    if (isConnectedDevicesDialogCurrent(closed, activity, deviceSession) &&
                    version == refreshVersion.get()
    ) {
        Toast.makeText(activity, "🔌 Dispositivo desconectado!", Toast.LENGTH_SHORT).show()
        // The holder is read at call time, so it must be assigned before a disconnect completes; a
        // null element throws UninitializedPropertyAccessException here.
        val refresh =
                refreshDevicesList.element
                        ?: throw UninitializedPropertyAccessException(
                                "lateinit property refreshDevicesList has not been initialized"
                        )
        // Starts a new refresh, which increments refreshVersion and so makes the remaining
        // callbacks of this list stale.
        refresh()
    }
}

/**
 * The error toast is suppressed when the view has closed or a newer refresh has replaced the list.
 */
private fun onDisconnectError(
        version: Int,
        refreshVersion: AtomicInteger,
        activity: Activity,
        e: Exception,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot
) {
    if (isConnectedDevicesDialogCurrent(closed, activity, deviceSession) &&
                    version == refreshVersion.get()
    ) {
        Toast.makeText(activity, "Erro ao desconectar: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Background launcher for the bulk disconnect.
 */
private fun startDisconnectOthers(
        serverUrl: String,
        deviceSession: SessionSnapshot,
        activity: Activity,
        closed: AtomicBoolean,
        version: Int,
        refreshVersion: AtomicInteger,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    Thread {
                disconnectOthers(
                        serverUrl,
                        deviceSession,
                        activity,
                        closed,
                        version,
                        refreshVersion,
                        refreshDevicesList
                )
            }
            .start()
}

/**
 * Mirrors disconnectDevice for all non-current devices at once: one request, then a toast and a
 * refresh, or an error toast.
 */
private fun disconnectOthers(
        serverUrl: String,
        deviceSession: SessionSnapshot,
        activity: Activity,
        closed: AtomicBoolean,
        version: Int,
        refreshVersion: AtomicInteger,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>
) {
    try {
        if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession)) return
        // Uses the same endpoint as a single disconnect, sending the literal "all_others" in place
        // of a device id.
        NetworkClient.disconnectDeviceHttp(
                serverUrl,
                "all_others",
                deviceSession.token
        )
        activity.runOnUiThread {
            onOthersDisconnected(version, refreshVersion, activity, refreshDevicesList, closed, deviceSession)
        }
    } catch (exception: Exception) {
        reportConnectedDevicesFailure(activity, deviceSession, exception)
        activity.runOnUiThread {
            onOthersDisconnectError(version, refreshVersion, activity, exception, closed, deviceSession)
        }
    }
}

/**
 * Follows the same guard and refresh sequence as onDeviceDisconnected, with a bulk-success
 * message.
 */
private fun onOthersDisconnected(
        version: Int,
        refreshVersion: AtomicInteger,
        activity: Activity,
        refreshDevicesList: Ref.ObjectRef<() -> Unit>,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot
) {
    if (isConnectedDevicesDialogCurrent(closed, activity, deviceSession) &&
                    version == refreshVersion.get()
    ) {
        Toast.makeText(
                        activity,
                        "✅ Todos os outros aparelhos foram desconectados!",
                        Toast.LENGTH_SHORT
                )
                .show()
        // A null holder throws here in the same way as in onDeviceDisconnected.
        val refresh =
                refreshDevicesList.element
                        ?: throw UninitializedPropertyAccessException(
                                "lateinit property refreshDevicesList has not been initialized"
                        )
        refresh()
    }
}

/**
 * The toast appears only while the view is still current and this list's version is the latest.
 */
private fun onOthersDisconnectError(
        version: Int,
        refreshVersion: AtomicInteger,
        activity: Activity,
        e: Exception,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot
) {
    if (isConnectedDevicesDialogCurrent(closed, activity, deviceSession) &&
                    version == refreshVersion.get()
    ) {
        Toast.makeText(activity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * UI-thread error path of a refresh. It replaces the placeholder with the exception message unless
 * the view closed or a newer refresh superseded this one.
 */
private fun showLoadError(
        version: Int,
        refreshVersion: AtomicInteger,
        devicesListContainer: LinearLayout,
        activity: Activity,
        closed: AtomicBoolean,
        deviceSession: SessionSnapshot,
        exception: Exception
) {
    if (!isConnectedDevicesDialogCurrent(closed, activity, deviceSession) ||
                    version != refreshVersion.get()
    )
            return
    devicesListContainer.removeAllViews()
    devicesListContainer.addView(
            TextView(activity).apply {
                text = "Não foi possível carregar os dispositivos: ${exception.message}"
                setTextColor(Color.parseColor("#FF8A80"))
                textSize = 13f
            }
    )
}

/**
 * Entry points of DisconnectDeviceClickListener and ShowDeviceListTask: the private
 * startDisconnectDevice and showDeviceList under the names those holders call, same arguments.
 */
object ConnectedDevicesClicks {
    /**
     * The holder is cast back to a lambda holder. Because of erasure the cast is unchecked, so a
     * holder with a different element type fails only when its element is invoked.
     */
    @Suppress("UNCHECKED_CAST")
    fun onDisconnectClick(
            serverUrl: String,
            dev: NetworkClient.ConnectedDeviceInfo,
            deviceSession: SessionSnapshot,
            activity: Activity,
            closed: AtomicBoolean,
            version: Int,
            refreshVersion: AtomicInteger,
            refreshDevicesList: Ref.ObjectRef<*>,
            view: android.view.View
    ) = startDisconnectDevice(serverUrl, dev, deviceSession, activity, closed, version, refreshVersion,
            refreshDevicesList as Ref.ObjectRef<() -> Unit>)

    /**
     * Casting List<*> checks only that the object is a List. Elements are checked when
     * showDeviceList reads them as ConnectedDeviceInfo, so callers must pass that type.
     */
    @Suppress("UNCHECKED_CAST")
    fun onDevicesLoaded(
            version: Int,
            refreshVersion: AtomicInteger,
            devicesListContainer: LinearLayout,
            devices: List<*>,
            activity: Activity,
            closed: AtomicBoolean,
            deviceSession: SessionSnapshot,
            density: Float,
            serverUrl: String,
            refreshDevicesList: Ref.ObjectRef<*>
    ) = showDeviceList(version, refreshVersion, devicesListContainer,
            devices as List<NetworkClient.ConnectedDeviceInfo>, activity, closed, deviceSession, density,
            serverUrl, refreshDevicesList as Ref.ObjectRef<() -> Unit>)
}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.content.Context

/** Runtime permissions and device description (Services-Calls-Manifest.md §4). */
object PermissionHelper {

    fun hasRecordAudioPermission(ctx: Context): Boolean = TODO("scaffold")

    /** Readable device name from Build, e.g. "Samsung SM-A515F • Android 13". */
    fun getDeviceInfoString(): String = TODO("scaffold")

    /** The permissions_granted map sent to the server. */
    fun getPermissionMap(ctx: Context): Map<String, Boolean> = TODO("scaffold")
}

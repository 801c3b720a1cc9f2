package br.com.renlelor.chat

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

/**
 * PermissionHelper - estado das permissões do aparelho e o nome do aparelho.
 * - O mapa vai para o servidor como permissions_granted do perfil.
 */
object PermissionHelper {

    fun hasRecordAudioPermission(ctx: Context): Boolean = granted(ctx, Manifest.permission.RECORD_AUDIO)

    /** Nome legível do aparelho, mostrado na lista de aparelhos conectados. */
    fun getDeviceInfoString(): String {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
        return "${name.ifEmpty { "Android" }} • Android ${Build.VERSION.RELEASE}"
    }

    fun getPermissionMap(ctx: Context): Map<String, Boolean> {
        val notifications = ctx.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false
        val exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
        val fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        val battery = ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        return linkedMapOf(
            "notifications" to notifications,
            "microphone" to hasRecordAudioPermission(ctx),
            "camera" to granted(ctx, Manifest.permission.CAMERA),
            "exact_alarm" to exactAlarm,
            "full_screen_intent" to fullScreen,
            "battery_unrestricted" to battery,
        )
    }

    private fun granted(ctx: Context, permission: String): Boolean =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

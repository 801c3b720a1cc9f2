/*
 * Receives the PackageInstaller status for an app update. When the user must confirm, it launches
 * the confirmation screen. On success, it shows a toast and restarts the connection service. Other
 * statuses are only logged.
 */
package br.com.renlelor.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such broadcasts fall into the
        // failure branch below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        Log.i("RenlelorUpdater", "PackageInstaller status=$status message=$message")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmIntent = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
                }
                if (confirmIntent != null) {
                    // NEW_TASK is required because startActivity is called from a receiver
                    // context, not an Activity.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // If the screen cannot start, this is only logged. The install then waits,
                        // and no retry happens here.
                        context.startActivity(confirmIntent)
                    } catch (e: Exception) {
                        Log.w("RenlelorUpdater", "Failed to start confirmIntent: ${e.message}")
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Toast.makeText(context, "✅ MapoChat atualizado com sucesso!", Toast.LENGTH_LONG).show()
                // The service is restarted here because the update replaces the running app.
                RenlelorConnectionService.startServiceIfNeeded(context)
            }
            else -> {
                Log.w("RenlelorUpdater", "PackageInstaller failed status=$status msg=$message")
            }
        }
    }
}

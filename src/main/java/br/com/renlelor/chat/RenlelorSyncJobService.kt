/*
 * Keeps a persisted periodic JobScheduler job that, when it runs, requires a captured session
 * snapshot, sets the auth token for network calls, starts the connection service and then fetches
 * the badge count on its own thread. That thread always calls jobFinished, even if the fetch
 * throws.
 */
package br.com.renlelor.chat

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Periodic JobScheduler sync job.
 *
 * Warms the session, starts the connection service if needed and refreshes the
 * badge count on a background thread before calling jobFinished().
 */
class RenlelorSyncJobService : JobService() {
    companion object {
        private const val JOB_ID_PERIODIC_SYNC = 9101
        private const val TAG = "RenlelorSyncJob"

        fun schedulePeriodicSyncJob(ctx: Context) {
            try {
                val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Repeated calls do nothing while the job is pending, so an existing schedule and
                // its period are kept instead of being replaced.
                if (js.allPendingJobs.any { it.id == JOB_ID_PERIODIC_SYNC }) return
                val cn = ComponentName(ctx, RenlelorSyncJobService::class.java)
                // The job needs any network, survives reboot and repeats every 900000 ms (15 × 60
                // × 1000), the smallest period JobScheduler allows.
                val info = JobInfo.Builder(JOB_ID_PERIODIC_SYNC, cn)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L)
                    .build()
                js.schedule(info)
                Log.i(TAG, "Scheduled persisted JobScheduler sync job ($JOB_ID_PERIODIC_SYNC)")
            } catch (e: Exception) {
                Log.w(TAG, "Could not schedule JobScheduler sync: ${e.message}")
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // A null snapshot returns false, which tells JobScheduler that no work is running, so the
        // job ends at once.
        val snap = SessionHealth.capture(this) ?: return false
        NetworkClient.setCurrentAuthToken(Prefs.getAuthToken(this))
        // Hand off to the connection service; the job itself only refreshes the badge.
        RenlelorConnectionService.startServiceIfNeeded(this)
        Thread {
            try {
                BadgeHelper.fetchFromServer(this, snap)
            } catch (_: Exception) {
            } finally {
                jobFinished(params, false)
            }
        }.start()
        // Returning true keeps the job open until jobFinished is called from the thread's finally
        // block.
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule a job that the system stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true
}

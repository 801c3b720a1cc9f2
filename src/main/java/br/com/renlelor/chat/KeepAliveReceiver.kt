/*
 * Keeps the background connection alive with a self-rescheduling alarm chain. Each heartbeat
 * broadcast checks the stored login, restores the auth token, holds a 10-second partial wake lock,
 * asks the connection service to start and sync, then schedules the next heartbeat. The chain
 * stops when no user id is stored, since both onReceive and scheduleNextAlarm return early then.
 * Diagnostic self-test alarms pass through the same receiver under their own actions and request
 * codes, and they fire once without rescheduling.
 */
package br.com.renlelor.chat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

class KeepAliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // 1. Verify if user is logged in
        val userId = Prefs.getUserId(context)
        // When logged out, the chain ends here: there is no wake lock, no service start and no
        // next alarm, so self-test alarms also do nothing after logout.
        if (userId.isNullOrEmpty()) {
            // User is not logged in, or fully logged-out. Stop pipeline and do NOT reschedule.
            return
        }

        // 2. Restore authentication token
        val authToken = Prefs.getAuthToken(context)
        // An empty stored token is not passed on, so setCurrentAuthToken is only called with a
        // non-empty value.
        if (authToken.isNotEmpty()) {
            NetworkClient.setCurrentAuthToken(authToken)
        }

        // 3. Acquire short-duration Wake Lock (10s)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "RenlelorChat:DozeWatchdog"
        )
        try {
            // The lock is never released explicitly, and the timed acquire lets the system drop it
            // after 10 seconds. If the acquire fails, the receiver still continues without it.
            wakeLock.acquire(10_000L)
        } catch (e: Exception) {
            // Ignore if wakelock acquisition fails
        }

        // A null intent is treated as a normal heartbeat, so it still reschedules.
        val action = intent?.action ?: ACTION_KEEPALIVE_ALARM
        Log.i(TAG, "KeepAliveReceiver woke up (action=$action): ensuring connection & sync")

        // 4. Ensure service is running
        RenlelorConnectionService.startServiceIfNeeded(context)

        // 5. Diagnostic self-tests run once and do not reschedule
        when (action) {
            // Self-test branches do not schedule the next heartbeat, so a self-test never starts
            // the chain.
            ACTION_SELF_TEST_NOTIF -> {
                RenlelorConnectionService.triggerSelfTestScreenOffMessage(context)
            }
            ACTION_SELF_TEST_CALL -> {
                RenlelorConnectionService.triggerSelfTestIncomingCall(context)
            }
            else -> {
                // 6. If normal periodic alarm, trigger keep-alive and sync immediately
                RenlelorConnectionService.triggerImmediateKeepAliveAndSync(context)

                // 7. Self-propagate the next alarm in 45 seconds
                scheduleNextAlarm(context, 45_000L)
            }
        }
    }

    companion object {
        private const val TAG = "RenlelorKeepAlive"
        const val ACTION_KEEPALIVE_ALARM = "br.com.renlelor.chat.ACTION_KEEPALIVE_ALARM"
        const val ACTION_SELF_TEST_NOTIF = "br.com.renlelor.chat.ACTION_SELF_TEST_NOTIF"
        const val ACTION_SELF_TEST_CALL = "br.com.renlelor.chat.ACTION_SELF_TEST_CALL"
        /**
         * Distinct request codes keep the heartbeat and the two self-test PendingIntents apart, so
         * scheduling one never replaces another's alarm.
         */
        private const val ALARM_REQ_CODE = 7701
        private const val SELF_TEST_NOTIF_REQ_CODE = 7710
        private const val SELF_TEST_CALL_REQ_CODE = 7711

        /**
         * Schedules a diagnostic self-test alarm.
         */
        fun scheduleSelfTestAlarm(ctx: Context, action: String, delayMs: Long = 5_000L) {
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Any action other than the call self-test, including an unexpected one, gets the
            // notification code 7710.
            val requestCode = if (action == ACTION_SELF_TEST_CALL) SELF_TEST_CALL_REQ_CODE else SELF_TEST_NOTIF_REQ_CODE
            val intent = Intent(ctx, KeepAliveReceiver::class.java).apply {
                this.action = action
            }
            val pendingIntent = PendingIntent.getBroadcast(
                ctx,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val triggerAtMillis = System.currentTimeMillis() + delayMs
            // The alarm-clock path needs wall-clock time, while the fallback uses elapsed
            // realtime, which clock changes do not affect.
            val triggerRealtime = SystemClock.elapsedRealtime() + delayMs

            try {
                // Try setting an alarm clock first; fall back to an exact idle-allowed alarm
                val activityIntent = Intent(ctx, MainActivity::class.java)
                // The offset of 100 gives 7810 or 7811, so the shown activity intent does not
                // collide with the broadcast codes or with 7702 used by the heartbeat.
                val uniqueReqCode = requestCode + 100
                val showPendingIntent = PendingIntent.getActivity(
                    ctx,
                    uniqueReqCode,
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerAtMillis, showPendingIntent)
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
            } catch (e: Exception) {
                // If setAlarmClock throws, an exact idle-allowed alarm is tried; if that also
                // fails, the self-test is silently not scheduled.
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerRealtime,
                        pendingIntent
                    )
                } catch (e2: Exception) {
                    // ignore
                }
            }
        }

        /**
         * Schedules the next background heartbeat alarm.
         */
        fun scheduleNextAlarm(ctx: Context, delayMs: Long = 45_000L) {
            val userId = Prefs.getUserId(ctx)
            // Checks login itself, so a direct caller cannot restart the chain while logged out.
            if (userId.isNullOrEmpty()) {
                // Do not schedule if not logged in
                return
            }

            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(ctx, KeepAliveReceiver::class.java).apply {
                action = ACTION_KEEPALIVE_ALARM
            }
            // The same request code and intent with FLAG_UPDATE_CURRENT yield the same
            // PendingIntent each time, so each schedule replaces the pending heartbeat instead of
            // adding another.
            val pendingIntent = PendingIntent.getBroadcast(
                ctx,
                ALARM_REQ_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIdle = powerManager.isDeviceIdleMode || !powerManager.isInteractive

            // A screen-off device counts as idle even outside Doze, and then the delay is capped
            // at 28 s. The default 45 000 ms becomes 28 000 ms, while 20 000 ms stays 20 000 ms.
            // When the device is interactive, the full delay is used.
            val safeDelayMs = if (isIdle) minOf(delayMs, 28_000L) else delayMs
            val triggerAtMillis = SystemClock.elapsedRealtime() + safeDelayMs
            val triggerAtCalendar = System.currentTimeMillis() + safeDelayMs

            try {
                if (isIdle) {
                    // Screen off or device idle: schedule as an alarm clock
                    val activityIntent = Intent(ctx, MainActivity::class.java)
                    val showPendingIntent = PendingIntent.getActivity(
                        ctx,
                        7702,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // AlarmClockInfo takes wall-clock time, hence triggerAtCalendar rather than
                    // the elapsed-realtime value.
                    val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerAtCalendar, showPendingIntent)
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                }
            } catch (e: Exception) {
                // The fallback order is an exact idle-allowed alarm, then an inexact one. If all
                // attempts fail, no next heartbeat exists and the chain stops until
                // scheduleNextAlarm is called again.
                Log.w(TAG, "Alarm schedule fallback: ${e.message}")
                // Fallbacks
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                } catch (e2: Exception) {
                    try {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerAtMillis,
                            pendingIntent
                        )
                    } catch (e3: Exception) {
                        // ignore
                    }
                }
            }
        }
    }
}

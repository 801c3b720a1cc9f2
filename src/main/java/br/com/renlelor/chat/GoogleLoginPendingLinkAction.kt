package br.com.renlelor.chat

/**
 * Captures the uid and the account-switch generation at creation, so a later run can tell whether
 * the account has changed.
 */
class GoogleLoginPendingLinkAction(
    private val activity: MainActivity,
    private val expectedUid: String,
    private val committedGen: Long
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            // Only continue while the activity is alive and the same account session is still active
            if (!activity.isFinishing && !activity.isDestroyed && Prefs.getUserId(activity) == expectedUid && Prefs.accountSwitchGeneration == committedGen) BusinessLinkManager.processPendingBusinessLinkIfAny(activity) { profile, message -> GoogleLoginRefreshCallback(activity).invoke(profile, message) }
        }
    }
}

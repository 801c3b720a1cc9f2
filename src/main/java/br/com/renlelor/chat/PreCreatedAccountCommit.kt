/*
 * On the UI thread, if the activity is neither finishing nor destroyed, it processes any pending
 * business link and then refreshes data.
 */
package br.com.renlelor.chat

internal class PreCreatedAccountCommit(
    private val activity: MainActivity,
    private val expectedUid: String,
    private val committedGen: Long,
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // Both the user id and the switch generation must still match, so that the work is
                // skipped if the account changed after this commit was scheduled.
                if (br.com.renlelor.chat.Prefs.getUserId(activity) == expectedUid &&
                    br.com.renlelor.chat.Prefs.accountSwitchGeneration == committedGen
                ) {
                    br.com.renlelor.chat.BusinessLinkManager.processPendingBusinessLinkIfAny(activity, onCompleted = PendingBusinessLinkRefresh(activity))
                }
            }
        }
    }
}

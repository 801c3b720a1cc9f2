/*
 * Receives the contact picked for sharing and sends it as a contact card.
 */
package br.com.renlelor.chat

internal class ShareContactPicked(
    private val activity: ChatActivity,
    private val myId: String,
    private val expectedToken: String,
    private val expectedGen: Long,
    private val expectedReceiverId: String,
) : (UserProfile) -> Unit {
    override fun invoke(chosen: UserProfile) {
        // Drops the pick unless the activity reports that the session identified by these four
        // values is still current.
        if (!activity.isStillSameShareSession(myId, expectedToken, expectedGen, expectedReceiverId)) return
        activity.sendSharedContactCard(chosen, myId, expectedToken, expectedGen, expectedReceiverId)
    }
}

/*
 * Rebuilds the permissions settings section from scratch. When the user has no locally known mini
 * apps, it shows only the permission wizard and, at most once per flag, fetches remote consents on
 * a background thread. The fetch records those apps and runs whatever rebuildPermsPanel holds on
 * the UI thread. Otherwise it adds a card whose button opens the mini app hub, followed by the
 * wizard. Both wizard callbacks trigger a visible refresh and then onSaved.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PermsSectionRefreshAction(
    private val permsSection: LinearLayout,
    private val activity: Activity,
    private val myId: String,
    private val fetchedRemoteConsentsForPerms: Ref.BooleanRef,
    private val serverUrl: String,
    private val rebuildPermsPanel: Ref.ObjectRef<Function0<Unit>>,
    private val onSaved: () -> Unit
) : Function0<Unit> {
    /**
     * One instance serves both wizard callbacks and reruns rebuildPermsPanel on the UI thread only
     * while the section is visible.
     */
    private val visibleRefresh = PermsSectionVisibleRefresh(permsSection, activity, rebuildPermsPanel)

    override fun invoke() {
        // Clearing first keeps repeated invocations from stacking duplicate cards and wizard
        // panels.
        permsSection.removeAllViews()

        val knownApps = MiniAppPanelAndConfigManager.getKnownApps(activity, myId)
        if (knownApps.isEmpty()) {
            // Nada conhecido localmente — busca os consentimentos no servidor em background (uma vez)
            if (!fetchedRemoteConsentsForPerms.element) {
                // Set before the thread starts and never reset here, so later rebuilds do not
                // fetch again, whether the request is still pending or has failed.
                fetchedRemoteConsentsForPerms.element = true
                // The generation is read under the Prefs lock and compared after the response, so
                // consents fetched before an account switch are dropped.
                val reqGen = synchronized(Prefs) { Prefs.accountSwitchGeneration }
                val authToken = Prefs.getAuthToken(activity).trim()
                Thread {
                    try {
                        val consentsResponse = NetworkClient.listMiniAppConsentsHttp(serverUrl, authToken)
                        val arr = consentsResponse?.optJSONArray("consents")
                        // A null response, a missing or empty consents array, or any exception
                        // ends the thread without recording apps or rebuilding.
                        if (arr != null && arr.length() > 0) {
                            // The response is discarded if the activity is gone, the stored user
                            // id no longer equals myId, or the account generation has changed
                            // since the request.
                            if (activity.isFinishing || activity.isDestroyed) return@Thread
                            if (Prefs.getUserId(activity) != myId) return@Thread
                            if (Prefs.accountSwitchGeneration != reqGen) return@Thread
                            for (i in 0 until arr.length()) {
                                val consent = arr.optJSONObject(i) ?: continue
                                val app = consent.optJSONObject("app") ?: continue
                                // The id falls back from app_id to id and is trimmed. For example,
                                // an app with only id " abc " is recorded as abc, and one with
                                // neither field is skipped.
                                val appId = app.optString("app_id", app.optString("id", "")).trim()
                                if (appId.isNotEmpty()) {
                                    MiniAppPanelAndConfigManager.recordKnownApp(
                                        activity,
                                        myId,
                                        appId,
                                        app.optString("name", "Mini App"),
                                        app.optString("description", ""),
                                        app.optString("owner_id", ""),
                                        versionSha = app.optString("current_version", "")
                                    )
                                }
                            }
                            // Apps are recorded on the background thread and only the rebuild is
                            // posted. The activity and user are checked again because they can
                            // change before the posted block runs.
                            activity.runOnUiThread {
                                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                if (Prefs.getUserId(activity) != myId) return@runOnUiThread
                                // A hidden section keeps its current views until the next
                                // invocation.
                                if (permsSection.visibility == View.VISIBLE) {
                                    rebuildPermsPanel.element()
                                }
                            }
                        }
                    } catch (e: Exception) {}
                }.start()
            }
            // Shown at once, before any remote result arrives.
            PermissionWizard.buildPermissionsAndTutorialPanel(activity, permsSection) {
                visibleRefresh()
                onSaved()
            }
            // Returning here keeps the mini app card out when no apps are known locally.
            return
        }

        // Painel de permissões por Mini App
        val permInner = LinearLayout(activity)
        permInner.orientation = LinearLayout.VERTICAL
        // Padding, corner radius, stroke width and margins are raw pixel values, not scaled by
        // screen density.
        permInner.setPadding(24, 20, 24, 20)
        permInner.background = GradientDrawable().apply {
            cornerRadius = 22f
            setColor(Color.parseColor("#18252D"))
            setStroke(2, Color.parseColor("#25D366"))
        }
        val permTitle = TextView(activity)
        permTitle.text = "\uD83E\uDDE9 Permissões de Mini Apps"
        permTitle.setTextColor(Color.parseColor("#25D366"))
        permTitle.textSize = 14.5f
        permTitle.typeface = Typeface.DEFAULT_BOLD
        val permDesc = TextView(activity)
        permDesc.text = "Gerencie as permissões dos Mini Apps que você já abriu."
        permDesc.setTextColor(Color.parseColor("#D1D7DB"))
        permDesc.textSize = 12f
        permDesc.setPadding(0, 6, 0, 12)
        val manageBtn = Button(activity)
        manageBtn.text = "\u2699\uFE0F Gerenciar Permissões de Mini Apps"
        manageBtn.isAllCaps = false
        manageBtn.setTextColor(Color.WHITE)
        manageBtn.textSize = 12.5f
        manageBtn.typeface = Typeface.DEFAULT_BOLD
        manageBtn.background = GradientDrawable().apply {
            cornerRadius = 18f
            setColor(Color.parseColor("#2A1F38"))
            setStroke(1, Color.parseColor("#BB86FC"))
        }
        // The hub opens on tab 1. A chosen app opens in a direct-launch host with an empty chat
        // id, and empty app or user names fall back to Mini App.
        manageBtn.setOnClickListener {
            // Abre o hub de Mini Apps; ao escolher um app, abre o host dele.
            MiniAppPanelAndConfigManager.showPanelHubDialog(
                activity = activity,
                initialTab = 1,
                onOpenMiniApp = { chosenAppId, chosenName, startParam, _ ->
                    val miniTitle = chosenName.ifEmpty { "Mini App" }
                    val myName = Prefs.getUserName(activity).ifEmpty { "Mini App" }
                    MiniAppHostDialog(
                        context = activity,
                        miniAppId = chosenAppId,
                        chatId = "",
                        initialMiniAppName = miniTitle,
                        localUserName = myName,
                        initialStartParam = startParam,
                        launchMode = "direct",
                        sheetHeightDp = 560,
                        usingAppSource = null,
                        visualVariant = "FULL"
                    ).show()
                }
            )
        }
        // Title, description and button are added in that order, so they stack in that order
        // inside the vertical card.
        permInner.addView(permTitle)
        permInner.addView(permDesc)
        val manageBtnLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        permInner.addView(manageBtn, manageBtnLp)
        val permOuterLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        permOuterLp.bottomMargin = 18
        // The card sits above the wizard panel appended next, with an 18 px gap below it.
        permsSection.addView(permInner, permOuterLp)

        // Guia de permissões e tutorial
        PermissionWizard.buildPermissionsAndTutorialPanel(activity, permsSection) {
            // runOnUiThread runs the rebuild immediately only when already on the UI thread. From
            // any other thread it is posted, so onSaved can run before the rebuild.
            visibleRefresh()
            onSaved()
        }
    }
}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen icon widget with the unread badge (Services-Calls-Manifest.md §5). */
class RenlelorHomeIconWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray): Unit =
        TODO("scaffold")

    companion object {
        fun updateAllWidgets(ctx: Context, total: Int): Unit = TODO("scaffold")
    }
}

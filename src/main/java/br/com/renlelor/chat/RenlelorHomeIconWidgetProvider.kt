package br.com.renlelor.chat

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.widget.RemoteViews

/** Widget da tela inicial: o ícone do app com o selo de não lidas e o nome; o toque abre o app. */
class RenlelorHomeIconWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAllWidgets(context, BadgeHelper.getPersistedOrMemoryTotal(context))
    }

    companion object {
        private const val ICON_PX = 144

        fun updateAllWidgets(ctx: Context, total: Int) {
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(ctx, RenlelorHomeIconWidgetProvider::class.java))
            if (ids == null || ids.isEmpty()) return
            val views = RemoteViews(ctx.packageName, R.layout.renlelor_home_icon_widget)
            views.setImageViewBitmap(R.id.iv_home_icon_badge, iconWithBadge(ctx, total))
            views.setContentDescription(R.id.iv_home_icon_badge,
                if (total > 0) "${ctx.getString(R.string.app_name)}: $total não lidas" else ctx.getString(R.string.app_name))
            views.setTextViewText(R.id.tv_home_icon_label, ctx.getString(R.string.app_name))
            val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(R.id.widget_root_container, PendingIntent.getActivity(ctx, 7801, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            manager.updateAppWidget(ids, views)
        }

        /** O ícone do app com um círculo vermelho e a contagem ("99+" no máximo); sem selo no zero. */
        private fun iconWithBadge(ctx: Context, total: Int): Bitmap {
            val out = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_renlelor_launcher)?.let {
                canvas.drawBitmap(it, null, Rect(0, 0, ICON_PX, ICON_PX), Paint(Paint.FILTER_BITMAP_FLAG))
            }
            if (total <= 0) return out
            val r = ICON_PX * 0.22f
            val cx = ICON_PX - r
            canvas.drawCircle(cx, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E53935") })
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
                textSize = r * if (total > 99) 0.8f else 1.1f
            }
            canvas.drawText(if (total > 99) "99+" else total.toString(), cx, r - (text.descent() + text.ascent()) / 2, text)
            return out
        }
    }
}

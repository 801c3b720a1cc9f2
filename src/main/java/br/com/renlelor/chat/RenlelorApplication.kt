/*
 * At startup, the application restores the badge total to the widgets and the home shortcut. It
 * also offers a helper that gives contexts a fixed font scale.
 */
package br.com.renlelor.chat

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import kotlin.math.abs

class RenlelorApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    try {
      // Failures while restoring badges are swallowed, so startup is never blocked by them.
      val total = BadgeHelper.getPersistedOrMemoryTotal(this)
      RenlelorHomeIconWidgetProvider.updateAllWidgets(this, total)
      BadgeHelper.updateHomeShortcutBadge(this, total)
    } catch (_: Throwable) {
    }
  }

  companion object {
    private const val FONT_SCALE_MULTIPLIER = 1.1f

    fun wrapContextWithAppleTypography(base: Context): Context {
      try {
        val currentResources = base.resources ?: return base
        val currentConfig = currentResources.configuration ?: return base
        // The scale is set, not multiplied. A system scale of 1.3 becomes 1.1. A scale within 0.01
        // of 1.1 returns the base context unchanged.
        if (abs(currentConfig.fontScale - FONT_SCALE_MULTIPLIER) < 0.01f) return base
        val newConfig = Configuration(currentConfig)
        newConfig.fontScale = FONT_SCALE_MULTIPLIER
        return base.createConfigurationContext(newConfig)
      } catch (_: Throwable) {
        return base
      }
    }
  }
}

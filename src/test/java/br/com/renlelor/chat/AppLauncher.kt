package br.com.renlelor.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The README's start command (`mvn -q test-compile exec:exec@start`): starts the stand-in chat
 * server, launches the manifest's launcher activity under Robolectric, prints the screen's view
 * tree with its texts (and the dialog on top, if any) and saves it as target/screenshots/start.png.
 * Not a *Test, so `mvn test` leaves it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.pointAppAt(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        val cls = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        println("== ${cls.simpleName} (${Prefs.getServerUrl(app)})")
        print(screen, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        val dialogView = dialog?.window?.decorView
        if (dialogView != null) {
            println("== diálogo por cima")
            print(dialogView, 0)
        }
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        screen.draw(canvas)
        if (dialogView != null) {
            // Dims the screen and draws the dialog centred on it, as the device shows it.
            canvas.drawARGB(150, 0, 0, 0)
            canvas.save()
            canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== PNG: ${out.absolutePath}")
    }

    private fun print(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val label = when (v) {
            is TextView -> " \"${v.text}\"" + (v.hint?.let { " (hint \"$it\")" } ?: "")
            is ImageView -> v.contentDescription?.let { " [$it]" } ?: ""
            else -> ""
        }
        println("  ".repeat(depth) + v.javaClass.simpleName + label)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), depth + 1)
    }
}

fun main() {
    val result = JUnitCore().run(AppLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

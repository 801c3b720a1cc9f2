package br.com.renlelor.chat

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The stand-in chat server (stubs/chat-server) for tests and the start command: started once per
 * JVM (or found running), its certificate trusted through the javax.net.ssl.trustStore that the
 * pom passes, and the app pointed at it through the "server_url" setting.
 */
object StandIn {
    private const val URL_PROPERTY = "renlelor.standin.url"

    /** https://127.0.0.1:PORT of the running stand-in. */
    val url: String
        @Synchronized get() = System.getProperty(URL_PROPERTY) ?: start().also { System.setProperty(URL_PROPERTY, it) }

    /** Writes the server_url setting before the app reads it, and gives the app an empty device keystore. */
    fun pointAppAt(ctx: Context) {
        AndroidKeyStoreStandIn.install()
        ctx.getSharedPreferences("ziboxchat_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
    }

    private fun start(): String {
        val root = File(System.getProperty("user.dir"))
        val stateDir = File(root, "target/chat-server").apply { mkdirs() }
        val serverDir = File(root, "stubs/chat-server")
        if (!File(serverDir, "node_modules").isDirectory) {
            check(ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(serverDir)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor() == 0) { "npm ci failed in $serverDir" }
        }
        val process = ProcessBuilder("node", File(serverDir, "server.js").path, "--dir", stateDir.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine() ?: error("the stand-in chat server did not start")
        Thread { reader.forEachLine { System.err.println("[chat-server] $it") } }.apply { isDaemon = true }.start()
        return Regex("https://127\\.0\\.0\\.1:\\d+").find(first)?.value ?: error("stand-in said: $first")
    }
}

/** Runs the main looper until [condition] holds, while the app's worker threads do their network calls. */
fun awaitUi(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.nanoTime() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

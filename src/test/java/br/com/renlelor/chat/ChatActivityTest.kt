/*
 * Drives ChatActivity under Robolectric against the server at StandIn.url, checking what a user
 * sees, taps and ends up with on that server. setUp points the app at StandIn, registers two fresh
 * accounts and makes "me" the active session, so every test starts in the same state. Each test
 * first sets up data through NetworkClient, usually as the peer via asUser. It then launches the
 * activity with contact extras and reads results from the decor view tree, dialogs, toasts, the
 * clipboard, the local store and serverChat. Work that finishes asynchronously is waited on
 * through awaitUi. Short sleeps give late duplicate requests a chance to land before single()
 * checks the count.
 */
package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO

/** The conversation screen as the app opens it, two (or three) accounts on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * Pairs a registered profile with the token returned at registration, so tests can pass that
     * token to calls that take one explicitly.
     */
    private class Account(val user: UserProfile, val token: String)

    /**
     * Robolectric's application, used as the context for Prefs, LocalMessageStore, cache files and
     * launch intents.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * me is the account whose session is active when the screen opens; peer is the contact it
     * opens. Both are lateinit and assigned in setUp, so reading them earlier throws.
     */
    private lateinit var me: Account
    private lateinit var peer: Account

    /**
     * Appends the first six characters of a random UUID, for example "Ana 3f9c1a", so names differ
     * between tests and runs. The pair returned by registerUserWithToken becomes an Account.
     */
    private fun register(name: String): Account =
        NetworkClient.registerUserWithToken(StandIn.url, "", "$name ${UUID.randomUUID().toString().take(6)}", "teste",
            emptyMap(), "", "", false, true).let { Account(it.first, it.second) }

    @Before
    fun setUp() {
        // Runs before anything else in setUp, so the app is aimed at StandIn before accounts exist
        // or a session is activated.
        StandIn.pointAppAt(app)
        me = register("Ana")
        peer = register("Beto")
        // Makes me the active account; tests that need another viewpoint call this again, as the
        // encrypted-image test does for peer.
        Prefs.activateAccountSession(app, me.user, me.token)
    }

    /** Another account's request: the calls without a token parameter use the current one. */
    private fun <T> asUser(a: Account, block: () -> T): T {
        // Keeps the current token so the finally block restores it even when the block throws, and
        // later token-less calls do not silently run as the other account.
        val mine = NetworkClient.getCurrentAuthToken()
        NetworkClient.setCurrentAuthToken(a.token)
        try { return block() } finally { NetworkClient.setCurrentAuthToken(mine) }
    }

    /**
     * Sends from peer to me with peer's token. type, mediaId and data let the same path send media
     * and contact cards. It returns the server's ChatMessage, whose id and createdAt later
     * assertions reuse.
     */
    private fun peerSends(text: String, type: String = "text", mediaId: String = "", data: String = "") =
        asUser(peer) { NetworkClient.sendMessageHttp(StandIn.url, peer.user.id, me.user.id, text, type, mediaId = mediaId, mediaData = data) }

    /**
     * Writes the bytes into the cache, uploads them with peer.token, then sends a message that
     * references the upload id. Its mediaData is JSON holding the name and byte count.
     */
    private fun peerSendsMedia(type: String, name: String, bytes: ByteArray, caption: String = ""): ChatMessage {
        val f = File(app.cacheDir, name).apply { writeBytes(bytes) }
        val up = NetworkClient.uploadMediaHttp(StandIn.url, f, "application/octet-stream", name, peer.token)
        // optString yields an empty string when the upload response has no id, so the message is
        // still sent rather than throwing here.
        return peerSends(caption, type, up.optString("id"), JSONObject().put("name", name).put("size", bytes.size).toString())
    }

    /**
     * Reads the conversation as stored on the server for account a; tests use it as the ground
     * truth for what was actually sent.
     */
    private fun serverChat(a: Account, with: String) = NetworkClient.fetchMessagesHttp(StandIn.url, with, authToken = a.token)

    /**
     * Always opens the chat with peer, applying the caller's extras last so group, shared-file and
     * reversed-viewpoint tests can override contact_id and contact_name. setup() takes the
     * activity through create, start and resume.
     */
    private fun launch(extras: Intent.() -> Unit = {}): ActivityController<ChatActivity> =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("contact_id", peer.user.id).putExtra("contact_name", peer.user.name).apply(extras)).setup()

    /**
     * Returns just the activity when the test does not need to drive its lifecycle.
     */
    private fun open(extras: Intent.() -> Unit = {}) = launch(extras).get()

    /**
     * Flattens the tree depth-first, parent before children, including the root itself, so
     * searches reach TextViews nested at any depth.
     */
    private fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * first throws NoSuchElementException when no text matches exactly, which turns a missing
     * label into a test failure.
     */
    private fun View.text(t: String) = all().filterIsInstance<TextView>().first { it.text.toString() == t }
    /**
     * Icon buttons such as "Enviar", "Anexar" and "Copiar" are located by contentDescription
     * rather than by id.
     */
    private fun View.desc(d: String) = all().first { it.contentDescription == d }
    private val Activity.root: View get() = window.decorView
    private val Dialog.root: View get() = window!!.decorView
    /**
     * Treats the parent of the message's TextView as its bubble; clicks and long clicks for retry
     * and selection go to that view.
     */
    private fun ChatActivity.bubble(t: String) = root.text(t).parent as View
    /**
     * Types into the composer and then taps send, the same path a user takes.
     */
    private fun ChatActivity.send(t: String) { etMessage.setText(t); root.desc("Enviar").performClick() }
    /**
     * Takes the bubble's last TextView as its status mark. The tests expect 🕓 while pending, ✓
     * once sent, and a mark starting with ⚠️ after a failure.
     */
    private fun ChatActivity.sentTick(t: String) = bubble(t).texts().last()
    /**
     * Returns the last dialog Robolectric saw, which may be one already dismissed; the forward,
     * contact and trust tests rely on that.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * Encodes a blank 40×30 RGB image as PNG, giving bytes that decode as a real picture.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun openingShowsLocalHistoryAtOnceThenTheMergedServerHistory() {
        // Two days earlier, so the history gets a dated separator distinct from "Hoje".
        val twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L
        // Stored only in the local store and never on the server, so seeing it proves the local
        // history is shown.
        LocalMessageStore.saveMessage(app, me.user.id, ChatMessage("local-1", me.user.id, me.user.name, "", peer.user.id,
            peer.user.name, "guardada aqui", "text", "", "sent", twoDaysAgo))
        peerSends("oi do servidor")
        val chat = open()
        // Checked immediately after open without waiting, so local messages must be on screen
        // synchronously, before the server fetch returns.
        assertTrue("guardada aqui" in chat.root.texts())
        awaitUi { "oi do servidor" in chat.root.texts() }
        val texts = chat.root.texts()
        // Expected order after merging: the old date separator, the local message, the "Hoje"
        // separator, then the server message.
        assertTrue(texts.indexOf(Prefs.formatChatDateSeparator(twoDaysAgo)) < texts.indexOf("guardada aqui"))
        assertTrue(texts.indexOf("guardada aqui") < texts.indexOf("Hoje"))
        assertTrue(texts.indexOf("Hoje") < texts.indexOf("oi do servidor"))
    }

    @Test
    fun sentTextShowsAtOnceThenSentAFailedSendIsRetriedAndAnEmptyOneIsNotSent() {
        val chat = open()
        chat.send("olá")
        // The bubble shows the pending clock before the server has answered.
        assertEquals("🕓", chat.sentTick("olá"))
        awaitUi { chat.sentTick("olá") == "✓" }
        assertEquals("", chat.etMessage.text.toString())

        // Peer revokes me, so the next send is refused. Restoring trusted and tapping the failed
        // bubble must resend it.
        NetworkClient.updateContactLicenseHttp(StandIn.url, me.user.id, "revoked", peer.token)
        chat.send("de novo")
        awaitUi { chat.sentTick("de novo").startsWith("⚠️") }
        NetworkClient.updateContactLicenseHttp(StandIn.url, me.user.id, "trusted", peer.token)
        chat.bubble("de novo").performClick()
        awaitUi { chat.sentTick("de novo") == "✓" }
        // Exactly two messages in order show that the retry did not create a duplicate.
        assertEquals(listOf("olá", "de novo"), serverChat(me, peer.user.id).map { it.content })

        // With only spaces the send icon is found under its recording description. Clicking it
        // must add nothing to either the server or the local store, which both stay at two. No
        // audio permission is granted in this test.
        chat.etMessage.setText("   ")
        chat.root.desc("Gravar áudio").performClick()
        // Runs posted main-thread work before counting, so a delayed send would be caught.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, serverChat(me, peer.user.id).size)
        assertEquals(2, LocalMessageStore.getConversation(app, me.user.id, peer.user.id).size)
    }

    @Test
    fun theDraftIsStillThereAfterLeavingAndReopening() {
        // Keeps the controller so the first instance can be paused, stopped and destroyed before a
        // second opens.
        val first = launch()
        first.get().etMessage.setText("rascunho meu")
        // After a full teardown, the new instance must restore the unsent text, so the draft
        // outlives the activity.
        first.pause().stop().destroy()
        assertEquals("rascunho meu", open().etMessage.text.toString())
    }

    @Test
    fun attachmentsOverTheLimitsAreRefusedWithTheirMessage() {
        // setLength makes a sparse file one byte over MAX_FILE_BYTES without writing that many
        // bytes.
        val big = File(app.cacheDir, "grande.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(AttachmentLimits.MAX_FILE_BYTES + 1) } }
        val long = File(app.cacheDir, "longo.mp4").apply { writeBytes(ByteArray(64)) }
        val unreadable = File(app.cacheDir, "sem_duracao.mp4").apply { writeBytes(ByteArray(64)) }
        // Gives the second video a 150000 ms (2:30) duration, which the test expects to trip the
        // video limit. The third file gets no metadata, so its length cannot be read.
        ShadowMediaMetadataRetriever.addMetadata(long.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "150000")
        // The three lists are parallel: index i of the paths, mimes and names describes the same
        // file.
        open {
            putStringArrayListExtra("shared_file_paths", arrayListOf(big.path, long.path, unreadable.path))
            putStringArrayListExtra("shared_file_mimes", arrayListOf("application/octet-stream", "video/mp4", "video/mp4"))
            putStringArrayListExtra("shared_file_names", arrayListOf("grande.bin", "longo.mp4", "sem_duracao.mp4"))
        }
        // Each rejected file must raise its own toast, and none of them may reach the server.
        awaitUi {
            ShadowToast.showedToast(AttachmentLimits.FILE_LIMIT_MESSAGE) && ShadowToast.showedToast(AttachmentLimits.VIDEO_LIMIT_MESSAGE) &&
                ShadowToast.showedToast(AttachmentLimits.VIDEO_UNREADABLE_MESSAGE)
        }
        assertTrue(serverChat(me, peer.user.id).isEmpty())
    }

    @Test
    fun aPickedFileIsConfirmedThenSent() {
        val chat = open()
        val bytes = "relatório de teste".toByteArray()
        val uri = Uri.parse("content://docs.test/relatorio.pdf")
        // Lets the activity read the document's bytes through ContentResolver as if a provider
        // served it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        chat.root.desc("Anexar").performClick()
        // Item 0 of the attach menu starts the document picker for a result.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        val pick = shadowOf(chat).nextStartedActivityForResult
        // Feeds the picker result back with the registered uri as data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits for a visible confirmation dialog whose text starts with the file name.
        awaitUi { latestDialog()?.let { it.isShowing && it.root.texts().any { t -> t.startsWith("relatorio.pdf") } } == true }
        val confirm = latestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The sent file shows in the chat with a 📄 prefix.
        awaitUi { chat.root.texts().any { it.startsWith("📄 relatorio.pdf") } && serverChat(me, peer.user.id).isNotEmpty() }
        val sent = serverChat(me, peer.user.id).single()
        assertEquals("file", sent.msgType)
        // The server copy, decrypted with the message's mediaData, must equal the original bytes,
        // so the upload is encrypted and the metadata carries what decryption needs.
        assertTrue(bytes.contentEquals(CryptoManager.decryptMediaBytesFromMetadata(NetworkClient.downloadMediaHttp(StandIn.url, sent.mediaId, peer.token), sent.mediaData)))
    }

    @Test
    fun aPhotoIsPreviewedWithTheComposerTextAsCaptionSentOnceAndTheComposerCleared() {
        val photo = File(app.cacheDir, "foto.png").apply { writeBytes(png()) }
        val chat = open {
            // The trailing space is deliberate: the preview's caption field must show it trimmed
            // as "legenda".
            putExtra("shared_text", "legenda ")
            putStringArrayListExtra("shared_file_paths", arrayListOf(photo.path))
            putStringArrayListExtra("shared_file_mimes", arrayListOf("image/png"))
            putStringArrayListExtra("shared_file_names", arrayListOf("foto.png"))
        }
        awaitUi { latestDialog()?.isShowing == true }
        val preview = latestDialog()!!
        val caption = preview.root.all().filterIsInstance<EditText>().single()
        assertEquals("legenda", caption.text.toString())
        caption.setText("legenda nova")
        // A second tap on the same preview must not send again; single() below checks there is one
        // message.
        preview.root.desc("Enviar").performClick()
        preview.root.desc("Enviar").performClick()
        assertFalse(preview.isShowing)
        // The composer text became the caption, so the composer is emptied once the preview is
        // sent.
        assertEquals("", chat.etMessage.text.toString())
        awaitUi { serverChat(me, peer.user.id).isNotEmpty() && chat.root.texts().contains("✓") }
        // Gives any late duplicate upload time to reach the server before single() counts.
        Thread.sleep(300)
        val sent = serverChat(me, peer.user.id).single()
        assertEquals("image" to "legenda nova", sent.msgType to sent.content)
    }

    @Test
    fun aVoiceNoteIsSentWithItsDurationThenPlaysAndSeeks() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps sizeInBytes/32 ms, so recording runs at about real speed: 3200 bytes
        // take 100 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        val chat = open()
        chat.root.desc("Gravar áudio").performClick()
        // Records for about 900 ms; the 500..2000 ms check below allows for scheduling slack.
        Thread.sleep(900)
        chat.root.desc("Enviar").performClick()
        awaitUi { serverChat(me, peer.user.id).isNotEmpty() }
        val note = serverChat(me, peer.user.id).single()
        assertEquals("voice", note.msgType)
        assertTrue(JSONObject(note.mediaData).optInt("duration_ms") in 500..2000)
        awaitUi { chat.root.texts().contains("✓") }

        // After sending, the note must be cached as cacheDir/chat_media/<mediaId>, the file
        // playback then uses.
        val file = File(File(app.cacheDir, "chat_media"), note.mediaId)
        assertTrue(file.isFile)
        // Declares a 4000 ms duration for that file so the shadow player can prepare, play and
        // seek it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(4000, 0))
        chat.root.desc("Tocar áudio").performClick()
        awaitUi { AudioCallEngine.getVoicePlaybackSnapshot(note.mediaId)?.isPlaying == true }
        val waveform = chat.root.all().filterIsInstance<ChatActivity.VoiceWaveformView>().single()
        val t = SystemClock.uptimeMillis()
        // Lifting at half the waveform's width should seek to 0.5 × 4000 = 2000 ms, checked as
        // 1900..2300 ms with progress 0.45..0.6.
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, waveform.width * 0.5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        val snap = AudioCallEngine.getVoicePlaybackSnapshot(note.mediaId)!!
        assertTrue(snap.positionMs in 1900..2300)
        assertTrue(waveform.progress in 0.45f..0.6f)
        // Pauses the shared playback before the test ends.
        AudioCallEngine.pauseVoiceNote()
    }

    @Test
    fun theImageViewerZoomsOnDoubleTapAndASingleTapTogglesItsBars() {
        // The caption "pôr do sol" is later found in the viewer's bottom bar.
        peerSendsMedia("image", "foto.png", png(), "pôr do sol")
        val chat = open()
        awaitUi { chat.root.all().any { it.contentDescription == "Foto" } }
        chat.root.desc("Foto").performClick()
        // Waits until the dialog holding ZoomableImageView exists, since the image loads
        // asynchronously.
        awaitUi { latestDialog()?.root?.all()?.any { it is ZoomableImageView } == true }
        val viewer = latestDialog()!!
        // The viewer's header begins with the sender's name.
        assertTrue(viewer.root.texts().any { it.startsWith(peer.user.name) })
        val bottomBar = viewer.root.text("pôr do sol").parent as View
        val zoom = viewer.root.all().filterIsInstance<ZoomableImageView>().single()
        val t = SystemClock.uptimeMillis()
        // Two taps, with the second down 100 ms after the first up, form a double tap, which must
        // zoom the image to 2.4×.
        for ((dt, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 60f, 60f, 0))
        }
        assertEquals(2.4f, zoom.currentScale)
        // A lone tap two seconds later. Idling 400 ms lets the delayed single-tap handling run,
        // and it hides the bars.
        val later = t + 2000
        zoom.dispatchTouchEvent(MotionEvent.obtain(later, later, MotionEvent.ACTION_DOWN, 60f, 60f, 0))
        zoom.dispatchTouchEvent(MotionEvent.obtain(later, later + 40, MotionEvent.ACTION_UP, 60f, 60f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, bottomBar.visibility)
        // A pinch whose first finger lifts: the other finger's drag moves the image by its own step.
        val s = t + 5000
        zoom.dispatchTouchEvent(touch(s, MotionEvent.ACTION_DOWN, 0 to 60f))
        // Encodes the second finger's down with pointer index 1 in the action's index bits.
        zoom.dispatchTouchEvent(touch(s + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to 60f, 1 to 160f))
        zoom.dispatchTouchEvent(touch(s + 20, MotionEvent.ACTION_MOVE, 0 to 50f, 1 to 170f))
        // Without index bits, ACTION_POINTER_UP refers to index 0, so the finger with id 0 is the
        // one lifted.
        zoom.dispatchTouchEvent(touch(s + 30, MotionEvent.ACTION_POINTER_UP, 0 to 50f, 1 to 170f))
        // Reads the horizontal translation from the view's working matrix.
        val x = { FloatArray(9).also { zoom.workMatrix.getValues(it) }[Matrix.MTRANS_X] }
        val before = x()
        // The remaining finger goes from 170 to 176, so the translation must grow by exactly 6.
        zoom.dispatchTouchEvent(touch(s + 40, MotionEvent.ACTION_MOVE, 1 to 176f))
        assertEquals(before + 6f, x(), 0.01f)
    }

    /** A touch event with each pointer given as its id to its x, which is also its y. */
    private fun touch(t: Long, action: Int, vararg pointers: Pair<Int, Float>) = MotionEvent.obtain(t, t, action, pointers.size,
        pointers.map { (id, _) -> MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER } }.toTypedArray(),
        pointers.map { (_, p) -> MotionEvent.PointerCoords().apply { x = p; y = p; pressure = 1f; size = 1f } }.toTypedArray(),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)

    @Test
    fun theVideoViewerShowsTheLengthFollowsADragAndSeeksOnRelease() {
        // 128 arbitrary bytes stand in for a clip; duration and seeking come from the shadow
        // player set up below.
        peerSendsMedia("video", "clipe.mp4", ByteArray(128) { it.toByte() })
        val chat = open()
        awaitUi { chat.root.all().any { it.contentDescription == "Vídeo" } }
        chat.root.desc("Vídeo").performClick()
        awaitUi { latestDialog()?.root?.all()?.any { it is VideoView } == true }
        val viewer = latestDialog()!!
        val video = viewer.root.all().filterIsInstance<VideoView>().single()
        // Registers 90000 ms for data source "clipe" and hands a prepared player to the
        // VideoView's listener, which shows the length as 1:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clipe"), ShadowMediaPlayer.MediaInfo(90_000, 0))
        val player = MediaPlayer().apply { setDataSource("clipe"); prepare() }
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertTrue(viewer.root.texts().contains("1:30"))
        val bar = viewer.root.all().filterIsInstance<SeekBar>().single()
        val listener = shadowOf(bar).onSeekBarChangeListener
        // Simulates a drag. While tracking, moving to 30000 relabels the time as 0:30, and
        // releasing seeks the video to 30000.
        listener.onStartTrackingTouch(bar)
        bar.progress = 30_000
        listener.onProgressChanged(bar, 30_000, true)
        assertTrue(viewer.root.texts().contains("0:30"))
        listener.onStopTrackingTouch(bar)
        assertEquals(30_000, video.currentPosition)
        // After 250 ms of idle, the periodic update must leave the bar at 30000 rather than jump
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(30_000, bar.progress)
    }

    @Test
    fun longPressOpensTheSelectionBarAndCopyPutsTimedLinesOldestFirst() {
        val first = peerSends("primeira")
        // The second message is sent by me, so the copy shows both names.
        val second = asUser(me) { NetworkClient.sendMessageHttp(StandIn.url, me.user.id, peer.user.id, "segunda") }
        val chat = open()
        awaitUi { "segunda" in chat.root.texts() }
        // A long press starts selection with "segunda"; a plain click then adds "primeira", and
        // the counter reads 2.
        chat.bubble("segunda").performLongClick()
        chat.bubble("primeira").performClick()
        assertEquals("2", chat.root.text("2").text)
        chat.root.desc("Copiar").performClick()
        // Copy orders lines oldest first, each as "[time] name: text", joined by newlines.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("[${Prefs.formatTime(first.createdAt)}] ${peer.user.name}: primeira\n" +
            "[${Prefs.formatTime(second.createdAt)}] ${me.user.name}: segunda", clip)
    }

    @Test
    fun copyLabelsMediaByKindWithCaptionOrFileName() {
        val chat = open()
        // Builds a message with the given type, content and mediaData; the other fields are
        // arbitrary.
        fun m(type: String, content: String, data: String) = ChatMessage("x", peer.user.id, "", "", me.user.id, "", content, type, data, "sent", 1L)
        assertEquals("[Foto] praia", chat.formatMessageForClipboard(m("image", "praia", "{\"name\":\"a.jpg\"}")))
        assertEquals("[Arquivo] nota.pdf", chat.formatMessageForClipboard(m("file", "", "{\"name\":\"nota.pdf\"}")))
        assertEquals("[Áudio 0:07]", chat.formatMessageForClipboard(m("voice", "", "{\"duration_ms\":7000}")))
        assertEquals("[Contato] Caio", chat.formatMessageForClipboard(m("contact", "👤 Caio", "{\"name\":\"Caio\"}")))
        assertEquals("oi", chat.formatMessageForClipboard(m("text", "oi", "")))
        // Negative input clamps to 0:00, 65000 ms gives 1:05, and 3661000 ms gains an hours field
        // as 1:01:01.
        assertEquals(listOf("0:00", "1:05", "1:01:01"), listOf(-5, 65_000, 3_661_000).map { chat.formatMediaDuration(it) })
    }

    @Test
    fun replySendsTheNextMessageWithAQuote() {
        // Its id is compared with the reply's replyTo.
        val question = peerSends("pergunta")
        val chat = open()
        awaitUi { "pergunta" in chat.root.texts() }
        chat.bubble("pergunta").performLongClick()
        chat.root.desc("Responder").performClick()
        chat.send("resposta")
        awaitUi { serverChat(me, peer.user.id).any { it.content == "resposta" } }
        val answer = serverChat(me, peer.user.id).first { it.content == "resposta" }
        assertEquals(question.id to "pergunta", answer.replyTo to answer.replyToContent)
        // The reply's bubble shows the quoted text on a line after the quote's header.
        assertTrue(chat.root.texts().any { it.endsWith("\npergunta") })
    }

    @Test
    fun forwardSendsTheChosenMessagesOldestFirstOnlyWhileTheSessionHolds() {
        val caio = register("Caio")
        // Adds Caio as a contact using NetworkClient's current token, so he appears in the forward
        // picker.
        NetworkClient.addContactHttp(StandIn.url, userId = caio.user.id)
        peerSends("m1")
        peerSends("m2")
        val chat = open()
        awaitUi { "m2" in chat.root.texts() }
        // Selects both messages, opens the picker titled "Encaminhar 2…", filters by "caio",
        // checks peer is hidden and selects Caio.
        fun pick(): Dialog {
            chat.bubble("m2").performLongClick()
            chat.bubble("m1").performClick()
            chat.root.desc("Encaminhar").performClick()
            awaitUi { latestDialog()?.root?.texts()?.any { it.startsWith("Encaminhar 2") } == true }
            val picker = latestDialog()!!
            picker.root.all().filterIsInstance<EditText>().single().setText("caio")
            assertFalse(picker.root.texts().any { it.contains(peer.user.name) })
            picker.root.all().filterIsInstance<TextView>().first { it.text.endsWith(caio.user.name) }.let { (it.parent as View).performClick() }
            assertTrue(caio.user.name in picker.root.texts())
            return picker
        }
        val stale = pick()
        // Re-activating the session makes the first picker out of date; forwarding from it must
        // send nothing, so only the fresh picker's two messages arrive.
        Prefs.activateAccountSession(app, me.user, me.token)
        stale.root.desc("Encaminhar").performClick()
        pick().root.desc("Encaminhar").performClick()
        awaitUi { serverChat(caio, me.user.id).size == 2 }
        Thread.sleep(300)
        // Forwarded messages arrive oldest first, m1 then m2.
        assertEquals(listOf("m1", "m2"), serverChat(caio, me.user.id).map { it.content })
    }

    @Test
    fun deleteForMeRemovesTheMessageAndItStaysGoneAfterASync() {
        val gone = peerSends("apagar isto")
        val chat = open()
        awaitUi { "apagar isto" in chat.root.texts() }
        chat.bubble("apagar isto").performLongClick()
        chat.root.desc("Apagar").performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the posted deletion before checking the screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("apagar isto" in chat.root.texts())
        peerSends("depois")
        // A reload fetches from the server, which still has the message; it must stay hidden, and
        // the local store must not hold it either.
        chat.loadChatHistory()
        awaitUi { "depois" in chat.root.texts() }
        assertFalse("apagar isto" in chat.root.texts())
        assertFalse(LocalMessageStore.getConversation(app, me.user.id, peer.user.id).any { it.id == gone.id })
    }

    @Test
    fun sharingAContactSendsItsCardOnlyWhileTheSessionHolds() {
        val caio = register("Caio")
        NetworkClient.addContactHttp(StandIn.url, userId = caio.user.id)
        val chat = open()
        fun picker(): Dialog {
            chat.root.desc("Anexar").performClick()
            // Item 1 of the attach menu opens the contact picker.
            shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
            awaitUi { latestDialog()?.root?.texts()?.any { it.contains(caio.user.name) } == true }
            return latestDialog()!!
        }
        // Climbs from Caio's TextView to the nearest ancestor with a click listener, which is the
        // tappable row.
        fun row(d: Dialog) = d.root.all().filterIsInstance<TextView>().first { it.text.contains(caio.user.name) }
            .let { v -> generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() } }
        val stale = picker()
        // As with forwarding, a row tapped in the picker opened before re-activation must send
        // nothing; single() proves one card.
        Prefs.activateAccountSession(app, me.user, me.token)
        row(stale).performClick()
        row(picker()).performClick()
        awaitUi { serverChat(me, peer.user.id).isNotEmpty() }
        Thread.sleep(300)
        val card = serverChat(me, peer.user.id).single()
        assertEquals("contact", card.msgType)
        val data = JSONObject(card.mediaData)
        // The card's mediaData carries Caio's user_id, name and renlelor_code.
        assertEquals(listOf(caio.user.id, caio.user.name, caio.user.renlelorCode), listOf("user_id", "name", "renlelor_code").map { data.getString(it) })
    }

    @Test
    fun aReceivedCardShowsItsDetailsAndAddsTheContactAsTrusted() {
        val caio = register("Caio")
        peerSends("👤 ${caio.user.name}", "contact",
            data = JSONObject().put("user_id", caio.user.id).put("name", caio.user.name).put("renlelor_code", caio.user.renlelorCode).toString())
        val chat = open()
        awaitUi { "Adicionar" in chat.root.texts() }
        // "Ver" opens a dialog showing the code; "Adicionar" adds Caio as trusted and then starts
        // a chat whose contact_id is Caio's.
        chat.root.text("Ver").performClick()
        assertTrue(latestDialog()!!.root.texts().any { it.contains(caio.user.renlelorCode) })
        latestDialog()!!.dismiss()
        chat.root.text("Adicionar").performClick()
        awaitUi { NetworkClient.fetchContactsHttp(StandIn.url, me.token).any { it.id == caio.user.id && it.trustMode == "trusted" } }
        awaitUi { shadowOf(chat).nextStartedActivity?.getStringExtra("contact_id") == caio.user.id }
    }

    @Test
    fun aGroupChatNamesItsMembersAndItsSheetMutesAndRenamesTheGroup() {
        val grp = NetworkClient.createGroupHttp(StandIn.url, "Turma", "", members = listOf(peer.user.id), userId = me.user.id)
        // A group chat uses the group id both as group_id and as contact_id.
        val chat = open { putExtra("is_group", true); putExtra("group_id", grp.id); putExtra("contact_id", grp.id); putExtra("contact_name", "Turma") }
        // The subtitle lists members starting with "Você".
        awaitUi { "Você, ${peer.user.name}" in chat.root.texts() }
        (chat.root.text("Turma").parent as View).performClick()
        // Tapping the title's container opens the sheet, which counts two participants: me and
        // peer.
        awaitUi { latestDialog()?.root?.texts()?.contains("Grupo • 2 participantes") == true }
        val sheet = latestDialog()!!
        (sheet.root.text("Som").parent as View).performClick()
        assertTrue("Silenciado" in sheet.root.texts() && Prefs.isChatMuted(app, me.user.id, grp.id))
        sheet.root.text("✏️ Editar nome ou descrição").performClick()
        val editor = latestDialog()!!
        editor.root.all().filterIsInstance<EditText>().first().setText("Turma Nova")
        editor.root.text("💾 Salvar").performClick()
        // Saving the new name updates both the toolbar and the open sheet, and closes the editor.
        awaitUi { "Turma Nova" in chat.root.texts() && "Turma Nova" in sheet.root.texts() && !editor.isShowing }
        chat.send("oi turma")
        // The peer's view of the group on the server must show the message tagged with the group
        // id.
        awaitUi { serverChat(peer, grp.id).any { it.content == "oi turma" && it.groupId == grp.id } }
    }

    @Test
    fun theDoodleWallpaperIsTiledOpaquelyBehindTheMessages() {
        val chat = open()
        // The wallpaper sits on the parent of the message scroll view and must report itself
        // opaque.
        val body = chat.root.all().filterIsInstance<ChatScrollView>().single().parent as View
        val wallpaper = body.background as TiledWallpaperDrawable
        @Suppress("DEPRECATION") assertEquals(android.graphics.PixelFormat.OPAQUE, wallpaper.opacity)
    }

    @Test
    fun aMessageFromTheOtherAccountAppearsLive() {
        // The service opens the live connection; the test waits for EventBus to report it before
        // opening the chat.
        val service = Robolectric.buildService(RenlelorConnectionService::class.java).create()
        try {
            awaitUi { EventBus.isWsConnected }
            val chat = open()
            val opened = System.currentTimeMillis()
            // Waits 1.5 s after opening so the peer's message is sent after the screen's own load.
            awaitUi { System.currentTimeMillis() - opened > 1500 }
            peerSends("chegou agora")
            awaitUi { "chegou agora" in chat.root.texts() }
        } finally {
            // Destroyed in finally so the connection does not outlive the test.
            service.destroy()
        }
    }

    @Test
    fun deletingTheConversationHidesItOnTheHomeUntilANewMessageBringsItBackAlone() {
        peerSends("antiga")
        // The home screen must first list the conversation so its later absence means something.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUi { peer.user.name in home.get().root.texts() }
        val chat = open()
        awaitUi { "antiga" in chat.root.texts() }
        // Deleting and confirming closes the chat, and after a resume the home list no longer
        // shows peer.
        chat.root.desc("Apagar conversa").performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { chat.isFinishing }
        home.pause().resume()
        assertFalse(peer.user.name in home.get().root.texts())
        peerSends("nova")
        // A new message brings the chat back with only "nova", not the deleted history, and the
        // home lists peer again.
        val again = open()
        awaitUi { "nova" in again.root.texts() }
        assertFalse("antiga" in again.root.texts())
        home.pause().resume()
        assertTrue(peer.user.name in home.get().root.texts())
        home.pause().stop().destroy()
    }

    @Test
    fun aStrangersFirstMessageAsksOnceWhetherToTrustOrBlock() {
        peerSends("oi, tudo bem?")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUi { peer.user.name in home.get().root.texts() }
        (home.get().root.text(peer.user.name).parent.parent as View).performClick()
        val toChat = shadowOf(home.get()).nextStartedActivity
        home.pause().stop().destroy()
        Robolectric.buildActivity(ChatActivity::class.java, toChat).setup()
        // The first open of a stranger's chat asks to trust or block; the negative button blocks,
        // setting the contact to revoked.
        val question = latestDialog() as AlertDialog
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        awaitUi { !question.isShowing && NetworkClient.fetchContactsHttp(StandIn.url, me.token).single().trustMode == "revoked" }
        assertTrue(Prefs.hasDecidedFirstMessageTrust(app, me.user.id, peer.user.id))
        // Reopening must not ask again: the latest dialog is still the first one, backed by the
        // stored decision.
        Robolectric.buildActivity(ChatActivity::class.java, toChat).setup()
        assertTrue(latestDialog() === question)
    }

    @Test
    fun aSentImageIsStoredEncryptedAndThePeersChatShowsItDecrypted() {
        val bytes = png()
        val photo = File(app.cacheDir, "cifrada.png").apply { writeBytes(bytes) }
        val chat = open {
            putStringArrayListExtra("shared_file_paths", arrayListOf(photo.path))
            putStringArrayListExtra("shared_file_mimes", arrayListOf("image/png"))
            putStringArrayListExtra("shared_file_names", arrayListOf("cifrada.png"))
        }
        awaitUi { latestDialog()?.isShowing == true }
        latestDialog()!!.root.desc("Enviar").performClick()
        awaitUi { serverChat(me, peer.user.id).isNotEmpty() && chat.root.texts().contains("✓") }
        val sent = serverChat(me, peer.user.id).single()
        // The server holds bytes different from the PNG, so what was uploaded is encrypted.
        assertFalse(bytes.contentEquals(NetworkClient.downloadMediaHttp(StandIn.url, sent.mediaId, peer.token)))
        // The peer's device has no copy: its chat downloads and decrypts the image.
        val copy = File(app.cacheDir, "chat_media/${sent.mediaId}").apply { assertTrue(delete()) }
        // Both accounts share one app cache, so the peer's decrypted download lands at the same
        // path checked below.
        Prefs.activateAccountSession(app, peer.user, peer.token)
        val theirs = open { putExtra("contact_id", me.user.id); putExtra("contact_name", me.user.name) }
        awaitUi { theirs.root.all().any { it is ImageView && it.contentDescription == "Foto" && it.drawable != null } }
        assertTrue(bytes.contentEquals(copy.readBytes()))
    }

    @Test
    fun anImageWithATamperedCipherHashIsRefused() {
        val f = File(app.cacheDir, "foto.png").apply { writeBytes(png()) }
        // Returns the upload id and its metadata JSON; cipher_sha256 is then overwritten so it no
        // longer matches the uploaded bytes.
        val (id, data) = NetworkClient.uploadEncryptedMediaHttp(StandIn.url, f, "image/png", "foto.png", peer.token)
        peerSends("", "image", id, JSONObject(data).put("cipher_sha256", "0".repeat(64)).toString())
        val chat = open()
        awaitUi { chat.root.all().any { it.contentDescription == "Foto" } }
        chat.root.desc("Foto").performClick()
        awaitUi { ShadowToast.showedToast("Não foi possível abrir a imagem.") }
        // The refused image must leave no cached file.
        assertFalse(File(app.cacheDir, "chat_media/$id").exists())
    }
}

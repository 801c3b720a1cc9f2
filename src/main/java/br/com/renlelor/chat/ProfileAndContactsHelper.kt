package br.com.renlelor.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.hardware.Camera
import android.net.Uri
import android.text.InputType
import android.util.LruCache
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/** Perfil, contatos, configurações, contas salvas e aparelhos conectados (diálogos montados em código). */
object ProfileAndContactsHelper {

    /**
     * Request code that PhotoPickFragment.onActivityResult checks, so only the gallery result
     * started by pickAndUploadPhoto reaches the upload callback.
     */
    private const val REQUEST_PICK_PHOTO = 4701
    /**
     * Passed to requestPermissions in showQrScanner; the scanner does not wait for the grant, so
     * the user is asked to tap scan again afterwards.
     */
    private const val REQUEST_CAMERA = 4702
    /**
     * Tag on the nickname dialog's status TextView; onNameInputConfirmClick and applyDialogTexts
     * look that view up in the dialog's decor view by this tag.
     */
    private const val STATUS_TAG = "renlelor_dialog_status"

    /** Avatares já baixados e recortados, por URL: as listas se redesenham a cada tecla. */
    private val avatarCache = LruCache<String, Bitmap>(48)

    // ---- peças de interface comuns

    private fun dp(activity: Activity, v: Float): Int = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * Background threads check this before touching views or showing toasts once they return,
     * because an activity that is finishing or already destroyed must not get new UI.
     */
    private fun alive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

    /**
     * Short duration by default; callers pass true for error and result messages that need more
     * reading time.
     */
    private fun toast(activity: Activity, msg: String, long: Boolean = false) =
        Toast.makeText(activity, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    /**
     * Defaults give a grey 13sp secondary line; the 3dp top and bottom padding spaces stacked
     * labels without extra containers.
     */
    private fun label(activity: Activity, value: String, color: String = "#8696A0", size: Float = 13f, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            setTextColor(Color.parseColor(color))
            textSize = size
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(activity, 3f), 0, dp(activity, 3f))
        }

    /**
     * The hint shows only while the value is empty, so callers pass the original or example text
     * as hint and the saved value as text; the bio field turns single-line off after creation.
     */
    private fun field(activity: Activity, hint: String, value: String) = EditText(activity).apply {
        this.hint = hint
        setText(value)
        isSingleLine = true
        setTextColor(Color.WHITE)
        setHintTextColor(Color.parseColor("#8696A0"))
    }

    /**
     * isAllCaps is switched off so emoji labels and mixed case keep the text exactly as written.
     */
    private fun button(activity: Activity, value: String, onClick: (View) -> Unit) = Button(activity).apply {
        text = value
        isAllCaps = false
        setOnClickListener { onClick(it) }
    }

    /**
     * Shared root for every dialog body: a vertical stack padded 20dp left and right, 12dp top and
     * 8dp bottom.
     */
    private fun column(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(activity, 20f), dp(activity, 12f), dp(activity, 20f), dp(activity, 8f))
    }

    /**
     * Text size scales with the bubble: 40dp gives about 15.4sp and 88dp about 33.8sp, so the
     * initials stay proportional.
     */
    private fun avatarBubble(activity: Activity, name: String, color: String, sizeDp: Float): TextView =
        TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = sizeDp / 2.6f
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp))
            // Starts as coloured initials and also clears the tag, so a bubble waits for no image
            // until bindAvatarToView is called on it.
            resetAvatarViewToInitials(activity, this, name, color)
        }

    // ---- entradas para MainActivity e ChatActivity

    /** Contas salvas (trocar/remover), nova conta por nome ou pelo Google. */
    fun showAccountSwitcherDialog(activity: Activity, onAccountSwitched: () -> Unit) {
        // Filled at creation below; the row and button listeners built in the loop hold this box,
        // so by click time they can reach the dialog and dismiss it.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        val serverUrl = Prefs.getServerUrl(activity)
        // With no stored user id this is empty, so no saved entry is marked current.
        val currentId = Prefs.getUserId(activity).orEmpty()
        val col = column(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(label(activity, "Contas neste aparelho", "#25D366", 14f, true))
        col.addView(list)
        // One row per saved account; an entry counts as selected when its userId equals the
        // signed-in id.
        for (entry in Prefs.getSavedAccounts(activity)) {
            val selected = entry.userId == currentId
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(activity, 6f), 0, dp(activity, 6f))
                // The listener receives the selected flag, so a tap on the current account can
                // behave differently from a tap on another one.
                setOnClickListener(SavedAccountClickListener(selected, activity, entry, dialogRef, onAccountSwitched))
            }
            val avatar = avatarBubble(activity, entry.name, entry.avatarColor, 40f)
            // Saved accounts never show the online ring; without an avatar URL the bubble keeps
            // its initials.
            if (entry.avatarUrl.isNotEmpty()) bindAvatarToView(activity, avatar, entry.avatarUrl, false)
            row.addView(avatar)
            val info = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 12f), 0, 0, 0)
                addView(label(activity, entry.name + if (selected) "  ✓ (atual)" else "", if (selected) "#25D366" else "#FFFFFF", 15f, true))
                // Username and code are joined with a bullet after dropping empty parts, so
                // username "loja" with code "R1" gives "@loja • R1", and an empty username gives
                // just "R1".
                addView(label(activity, listOf(entry.username.let { if (it.isEmpty()) "" else "@$it" }, entry.renlelorCode)
                    .filter { it.isNotEmpty() }.joinToString(" • ")))
            }
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(activity).apply {
                text = "Remover"
                isAllCaps = false
                // The list container goes to the handler so it can find and remove this row
                // without rebuilding the whole dialog.
                setOnClickListener(SavedAccountActionClickListener(activity, entry, "Remover", dialogRef, onAccountSwitched, list))
            })
            list.addView(row)
        }
        col.addView(label(activity, "➕ Adicionar conta", "#25D366", 14f, true))
        val etName = field(activity, "Nome da nova conta", "")
        col.addView(etName)
        // The name is trimmed first; a blank name only sets a field error and no account is
        // created.
        col.addView(button(activity, "✨ Criar conta com este nome") {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) etName.error = "Informe um nome."
            else CreateNewAccountAction(activity, serverUrl, dialogRef, onAccountSwitched).invoke(name)
        })
        // Built with a no-op click and rewired on the next line, because the callback receives
        // this button itself and so needs it to exist first.
        val google = button(activity, "Continuar com Conta Google") {}
        google.setOnClickListener {
            // The name field is read at click time and may be empty here, unlike the create
            // button, which requires a name.
            AccountSwitchNameCallback(activity, google, serverUrl, dialogRef, onAccountSwitched).invoke(etName.text.toString().trim())
        }
        col.addView(google)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("👥 Contas")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton("Fechar") { _, _ -> DismissAccountSwitcherDialog(dialogRef).invoke() }
            .create()
        // Filled before show so no listener can run while the box is still empty.
        dialogRef.element = dialog
        dialog.show()
    }

    /** Perfil de um contato: apelido, bloquear/desbloquear/confiar e redes sociais. */
    fun showContactProfileDialog(activity: Activity, contact: UserProfile, onUpdated: () -> Unit) {
        val myId = Prefs.getUserId(activity).orEmpty()
        // current holds the contact with the local nickname applied; the update callbacks write
        // into it, so later nickname dialogs and the safety-number title start from the latest
        // name.
        val current = Ref.ObjectRef<UserProfile>().apply { element = Prefs.applyContactCustomName(activity, myId, contact) }
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        // shown is the state at open time and fills the static views below; the buttons read
        // current.element when clicked instead.
        val shown = current.element
        val col = column(activity).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val tvAvatar = avatarBubble(activity, shown.name, shown.avatarColor, 72f)
        // The contact's online flag draws the green ring around the photo.
        if (shown.avatarUrl.isNotEmpty()) bindAvatarToView(activity, tvAvatar, shown.avatarUrl, shown.online)
        col.addView(tvAvatar)
        val tvName = label(activity, shown.name, "#FFFFFF", 19f, true)
        val nameRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; addView(tvName) }
        col.addView(nameRow)
        // Starts hidden; the rename updaters receive it together with the name and avatar views.
        val tvOriginal = label(activity, "", "#8696A0", 12.5f).apply { visibility = View.GONE }
        col.addView(tvOriginal)
        // Same text the updaters write after a rename.
        RenameAgendaContactUpdate(current, tvName, tvAvatar, tvOriginal) {}.invoke(shown)
        // Same username-and-code line as the account rows, for example only a code when the
        // username is empty.
        val codeLine = listOf(if (shown.username.isEmpty()) "" else "@${shown.username}", shown.renlelorCode).filter { it.isNotEmpty() }
        if (codeLine.isNotEmpty()) col.addView(label(activity, codeLine.joinToString(" • ")))
        if (shown.bio.isNotEmpty()) col.addView(label(activity, shown.bio, "#D1D7DB", 13.5f))
        // Each social network with a non-blank value gets its own link button; blank ones are
        // skipped entirely.
        for ((key, value) in listOf("instagram" to shown.instagram, "tiktok" to shown.tiktok, "youtube" to shown.youtube, "website" to shown.website)) {
            if (value.isBlank()) continue
            col.addView(button(activity, "🔗 $key: $value") { OpenSocialLinkAction(activity, key, value).invoke() })
        }
        // The pencil goes into nameRow after the name, so it sits on the same line as the
        // displayed name.
        nameRow.addView(button(activity, "✏️") {
            showNicknameDialog(activity, current.element, EditPencilContactUpdate(current, tvName, tvAvatar, tvOriginal, onUpdated))
        })
        col.addView(button(activity, "📇 Renomear na minha agenda") {
            showNicknameDialog(activity, current.element, RenameAgendaContactUpdate(current, tvName, tvAvatar, tvOriginal, onUpdated))
        })
        // The safety-number dialog keys on contact.id, which a rename never changes, and shows the
        // current display name.
        col.addView(button(activity, "🔒 Verificar código de segurança") { CryptoManager.showSafetyNumberDialog(activity, contact.id, current.element.name) })
        val dialog = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton("Fechar") { _, _ -> DismissContactDialog(dialogRef).invoke() }
            .create()
        dialogRef.element = dialog
        // Created after the dialog because the handler receives the dialog instance, and its
        // buttons are added to col before show.
        val license = ContactLicenseHandler(activity, contact, Prefs.getServerUrl(activity), dialog, onUpdated)
        // A revoked contact gets only an unblock button; a trusted one gets only block; any other
        // trustMode gets both trust and block.
        if (contact.trustMode == "revoked") {
            col.addView(button(activity, "🔓 Desbloquear contato") { license.changeLicense("trusted") })
        } else {
            if (contact.trustMode != "trusted") col.addView(button(activity, "✅ Confiar neste contato") { license.changeLicense("trusted") })
            col.addView(button(activity, "🚫 Bloquear contato") { license.changeLicense("revoked") })
        }
        dialog.show()
    }

    /** Apelido local do contato; vazio restaura o nome original. [onRenamed] recebe o perfil renomeado. */
    private fun showNicknameDialog(activity: Activity, profile: UserProfile, onRenamed: (UserProfile) -> Unit) {
        // The nickname is stored per signed-in user id, so two accounts on one device keep
        // separate nicknames for the same contact.
        val myId = Prefs.getUserId(activity).orEmpty()
        // The account that opened the dialog; a click after a switch only closes it.
        val token = Prefs.getAuthToken(activity)
        // Captured with the token; sameAccount compares both at click time.
        val version = Prefs.accountSwitchGeneration
        // Falls back to the shown name when the profile has no separate original name.
        val original = profile.originalName.ifEmpty { profile.name }
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        // Only an explicit true reaches onRenamed, with the nickname applied again from Prefs;
        // false or null leaves the caller's views unchanged.
        val onResult: (Boolean?) -> Unit = { ok ->
            if (ok == true) onRenamed(Prefs.applyContactCustomName(activity, myId, profile))
        }
        val col = column(activity)
        // Prefilled with the current nickname, and the person's own name appears as the hint when
        // the field is cleared.
        val input = field(activity, original, Prefs.getContactCustomName(activity, myId, profile.id))
        col.addView(label(activity, "Só você vê este nome. Nome da pessoa: ~$original"))
        col.addView(input)
        // Empty status line tagged so the click handlers can find it through the dialog window.
        col.addView(label(activity, "").apply { tag = STATUS_TAG })
        col.addView(Button(activity).apply {
            text = "💾 Salvar nome"
            isAllCaps = false
            // The listener receives the token and version captured above, so a save after an
            // account switch only closes the dialog.
            setOnClickListener(NameInputConfirmClickListener(dialogRef, input, profile.name, activity, original, profile, onResult, token, version))
        })
        col.addView(Button(activity).apply {
            text = "↩️ Usar o nome original"
            isAllCaps = false
            // This path clears the nickname directly without reading the input field.
            setOnClickListener(NameConfirmClickListener(dialogRef, activity, original, profile, onResult, token, version))
        })
        // A null listener still closes the dialog on Cancelar, because AlertDialog buttons dismiss
        // by default.
        val dialog = AlertDialog.Builder(activity).setTitle("✏️ Nome do contato").setView(col)
            .setNegativeButton("Cancelar", null).create()
        dialogRef.element = dialog
        dialog.show()
    }

    /** Escolha de um contato para compartilhar; a escolha fecha o seletor. */
    fun showShareContactPicker(activity: Activity, title: String, candidates: List<UserProfile>, onSelected: (UserProfile) -> Unit) {
        // Used to mark the signed-in user's own row with the " (você)" suffix.
        val myId = Prefs.getUserId(activity).orEmpty()
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        val col = column(activity)
        val search = field(activity, "🔍 Nome, código ou telefone", "")
        // The clear control is shown or hidden by renderFilteredContacts according to the query.
        val clear = label(activity, "✕", "#FFFFFF", 18f).apply { setPadding(dp(activity, 10f), 0, dp(activity, 4f), 0) }
        clear.setOnClickListener { search.setText("") }
        col.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(search, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(clear)
        })
        val count = label(activity, "")
        col.addView(count)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list)
        // Re-renders the list on each text change with the same arguments as the first render.
        search.addTextChangedListener(ShareContactPickerTextWatcher(list, clear, candidates, count, activity, myId, dialogRef, onSelected, " (você)"))
        // The first render uses an empty query, so every candidate is listed before anything is
        // typed.
        renderFilteredContacts(list, clear, candidates, count, activity, myId, dialogRef, onSelected, " (você)", "")
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton("Cancelar", null).create()
        dialogRef.element = dialog
        dialog.show()
    }

    /** Leitor de QR pela câmera traseira; [onScanned] recebe o texto lido, uma vez. */
    fun showQrScanner(activity: Activity, onScanned: (String) -> Unit) {
        // Without the camera permission the request is started and the method returns; the scanner
        // opens only on a later call after the grant.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            toast(activity, "Permita o uso da câmera e toque em Escanear de novo.")
            return
        }
        // done turns true once a result is delivered or the dialog closes; decoding lets at most
        // one decoder thread run at a time.
        val done = AtomicBoolean(false)
        val decoding = AtomicBoolean(false)
        // Shared by the surface listener and release(); it stays null until the preview surface
        // exists.
        var camera: Camera? = null
        val dialog = Dialog(activity)
        // The camera is cleared before it is released, so a second call (surface destroyed and
        // then dismiss) returns early; camera exceptions during teardown are swallowed.
        fun release() {
            val cam = camera ?: return
            camera = null
            try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release() } catch (_: Exception) {}
        }
        val preview = TextureView(activity)
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // A throw or a null from Camera.open() both end in the toast and dismissal below.
                val cam = try { Camera.open() } catch (_: Exception) { null }
                if (cam == null) {
                    toast(activity, "Não foi possível abrir a câmera.")
                    dialog.dismiss()
                    return
                }
                camera = cam
                preview.tag = cam
                // The preview size is read once and used for every frame, so the luminance source
                // matches the buffer dimensions.
                val size = cam.parameters.previewSize
                // This rotates only what is shown on screen; the frames given to the callback keep
                // the sensor's orientation.
                cam.setDisplayOrientation(90)
                cam.setPreviewTexture(surface)
                // Frames are decoded one at a time off the main thread; the first result wins.
                cam.setPreviewCallback { data, _ ->
                    if (done.get() || data == null || !decoding.compareAndSet(false, true)) return@setPreviewCallback
                    // The worker gets its own copy of the frame bytes, so the preview callback can
                    // go on with the next frame.
                    val frame = data.copyOf()
                    Thread {
                        val text = try {
                            // Covers the whole frame with no crop; the source reads the first
                            // width×height bytes as the luminance plane of the YUV frame.
                            val source = PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false)
                            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
                        } catch (_: Exception) { null }
                        // The gate reopens whether or not a code was found, letting the next
                        // preview frame start a decode.
                        decoding.set(false)
                        if (text != null) activity.runOnUiThread {
                            // A later frame can also decode before this runnable runs;
                            // compareAndSet makes sure only the first text is delivered.
                            if (done.compareAndSet(false, true)) {
                                dialog.dismiss()
                                onScanned(text.trim())
                            }
                        }
                    }.start()
                }
                cam.startPreview()
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets TextureView release the surface texture once the camera is let
            // go.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { release(); return true }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        root.addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(label(activity, "Aponte a câmera para o código QR", "#FFFFFF", 15f, true))
            addView(button(activity, "Cancelar") { dialog.dismiss() })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        dialog.setContentView(root)
        // Every way of closing (cancel, back, a result or a failed open) sets done so pending
        // decodes are ignored, and releases the camera.
        dialog.setOnDismissListener { done.set(true); release() }
        dialog.show()
        // Set after show so the window already exists and takes the full screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Foto do grupo: escolher na galeria e enviar, ou remover (("", "")) quando [hasPhoto]. */
    fun showGroupPhotoPicker(activity: Activity, hasPhoto: Boolean, onBusyChanged: (Boolean) -> Unit, onPhotoSelected: (String, String) -> Unit) {
        // Filled at creation below, before show, so the button handlers can always dismiss through
        // it.
        val pickerDlg = Ref.ObjectRef<AlertDialog>()
        val col = column(activity)
        col.addView(button(activity, "🖼️ Escolher da galeria") {
            // The chooser closes before the gallery opens; the upload callbacks report through
            // onBusyChanged and onPhotoSelected.
            GroupPhotoPickerDismissAction(pickerDlg).invoke()
            pickAndUploadPhoto(activity, onBusyChanged, onPhotoSelected)
        })
        if (hasPhoto) col.addView(button(activity, "🗑️ Remover foto") {
            GroupPhotoPickerDismissAction(pickerDlg).invoke()
            // An empty id and URL tell the caller to remove the group photo.
            onPhotoSelected("", "")
        })
        col.addView(button(activity, "Cancelar") { GroupPhotoPickerDismissAction(pickerDlg).invoke() })
        pickerDlg.element = AlertDialog.Builder(activity).setTitle("📷 Foto do grupo").setView(col).create()
        pickerDlg.element.show()
    }

    /** Recebe o resultado da galeria para quem abriu o seletor, sem depender da Activity. */
    class PhotoPickFragment : Fragment() {
        /**
         * Set by pickAndUploadPhoto before the fragment is added, so it is in place when the
         * result comes back.
         */
        internal var onPicked: ((Uri) -> Unit)? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // The fragment removes itself first; commitAllowingStateLoss lets this run even when
            // the result arrives after the activity saved its state.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            val uri = data?.data
            // A cancel, another request code or a missing URI ends without calling back.
            if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && uri != null) onPicked?.invoke(uri)
        }
    }

    /** Abre a galeria, copia a imagem escolhida e envia para o servidor; [onUploaded] recebe (id, url). */
    private fun pickAndUploadPhoto(activity: Activity, onBusyChanged: (Boolean) -> Unit, onUploaded: (String, String) -> Unit) {
        val picker = PhotoPickFragment()
        picker.onPicked = { uri ->
            val session = SessionHealth.capture(activity)
            if (session != null) {
                // Busy is raised before the thread starts, and both the success and the failure
                // path lower it again.
                onBusyChanged(true)
                Thread {
                    // The nanoTime suffix gives each upload its own temporary file in the cache
                    // directory.
                    val file = File(activity.cacheDir, "upload_photo_${System.nanoTime()}")
                    try {
                        // The content is copied to a local file first, and the upload reads that
                        // file.
                        AttachmentLimits.copyFromUri(activity.contentResolver, uri, file)
                        // When the resolver reports no type, the upload is labelled image/jpeg.
                        val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
                        // The URI's last path segment serves as the file name, or "foto" when
                        // there is none.
                        val media = NetworkClient.uploadMediaHttp(session.serverUrl, file, mime, uri.lastPathSegment ?: "foto", session.token)
                        activity.runOnUiThread {
                            onBusyChanged(false)
                            // Busy is cleared in any case, but the (id, url) pair reaches the
                            // caller only while the activity lives and the account picked at
                            // selection time is still active.
                            if (alive(activity) && SessionHealth.matches(activity, session)) onUploaded(media.getString("id"), media.getString("url"))
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            onBusyChanged(false)
                            // The third element of parseHttpError is the text shown to the user.
                            if (alive(activity)) toast(activity, "Não foi possível enviar a foto: ${NetworkClient.parseHttpError(e.message).third}")
                        }
                    } finally {
                        // The temporary copy is deleted after both success and failure.
                        file.delete()
                    }
                }.start()
            }
        }
        // commitNow attaches the fragment right away, so it can start the gallery activity on the
        // next line.
        activity.fragmentManager.beginTransaction().add(picker, "renlelor_photo_pick").commitNow()
        try {
            // Any app that serves image content through GET_CONTENT can answer this request.
            picker.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO)
        } catch (_: ActivityNotFoundException) {
            toast(activity, "Nenhum app de galeria encontrado.")
        }
    }

    // ---- avatares

    fun bindAvatarToView(activity: Activity, view: TextView, avatarUrl: String, online: Boolean) {
        // The tag marks which image this view waits for; a later bind or reset wins.
        view.tag = avatarUrl
        // A blank URL still sets the tag, which cancels any earlier download, and leaves the
        // view's current initials.
        if (avatarUrl.isBlank()) return
        // A cache hit is applied on the calling thread with no download.
        avatarCache.get(avatarUrl)?.let { applyAvatar(activity, view, it, online); return }
        // Server and token are read when binding, so the download uses the account that was active
        // at that moment.
        val serverUrl = Prefs.getServerUrl(activity)
        val token = Prefs.getAuthToken(activity)
        Thread {
            val bitmap = try {
                val bytes = NetworkClient.downloadMediaHttp(serverUrl, avatarUrl, token)
                // Bytes that do not decode as an image give null, and the thread ends without
                // caching or touching the view.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { circleCrop(it) }
            } catch (_: Exception) { null } ?: return@Thread
            // The bitmap is cached even if the view has moved on, so the next bind of this URL is
            // served from memory.
            avatarCache.put(avatarUrl, bitmap)
            // Applied only if no later bind or reset replaced the tag while downloading.
            activity.runOnUiThread { if (view.tag == avatarUrl && alive(activity)) applyAvatar(activity, view, bitmap, online) }
        }.start()
    }

    /**
     * Crops to the centred square and draws it as a circle; a 300×200 image gives a 200×200 result
     * with the source shifted 50 pixels left.
     */
    private fun circleCrop(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                // The shift is half the excess on each axis, so the square's centre lines up with
                // the circle's centre.
                setLocalMatrix(android.graphics.Matrix().apply { setTranslate(-(src.width - size) / 2f, -(src.height - size) / 2f) })
            }
        }
        // Radius is half the side, so pixels outside the circle stay transparent in the ARGB_8888
        // output.
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    private fun applyAvatar(activity: Activity, view: TextView, bitmap: Bitmap, online: Boolean) {
        // The initials are cleared so they do not draw on top of the photo.
        view.text = ""
        val photo = BitmapDrawable(activity.resources, bitmap)
        // When online, a second layer draws a green oval stroke over the photo as a ring.
        view.background = if (!online) photo else LayerDrawable(arrayOf<Drawable>(photo, GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Kept at least 1 pixel, so the ring stays visible on very low-density screens where
            // 2dp rounds down to 0.
            setStroke(dp(activity, 2f).coerceAtLeast(1), Color.parseColor("#25D366"))
        }))
    }

    fun resetAvatarViewToInitials(activity: Activity, view: TextView, name: String, avatarColor: String) {
        // An empty tag cancels any pending download for this view, since the download result no
        // longer matches the tag.
        view.tag = ""
        // The initial comes from Prefs.avatarInitial, with "U" when the name yields none.
        view.text = Prefs.avatarInitial(name, "U")
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // An unparseable colour string makes parseColor throw, and the fixed green is used
            // instead.
            setColor(try { Color.parseColor(avatarColor) } catch (_: Exception) { Color.parseColor("#00A884") })
        }
    }

    // ---- menu de configurações e Meu Perfil

    fun showWhatsAppSettingsMenuDialog(activity: Activity, onSaved: () -> Unit) {
        // Filled by show() at the end; the entries dismiss the menu through it before running
        // their action.
        val menuRef = Ref.ObjectRef<AlertDialog?>()
        val col = column(activity)
        val name = Prefs.getUserName(activity)
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val avatar = avatarBubble(activity, name, Prefs.getUserColor(activity), 52f)
        // The header bubble shows the user's own photo only when a URL is stored.
        Prefs.getUserAvatarUrl(activity).takeIf { it.isNotEmpty() }?.let { bindAvatarToView(activity, avatar, it, false) }
        header.addView(avatar)
        header.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 12f), 0, 0, 0)
            addView(label(activity, name, "#FFFFFF", 17f, true))
            // The bio is shown under the name, or the user's code when the bio is empty.
            addView(label(activity, Prefs.getUserBio(activity).ifEmpty { Prefs.getUserRenlelorCode(activity) }))
        })
        col.addView(header)
        // Each entry pairs a title and subtitle with an action object that receives onSaved.
        val entries = listOf(
            Triple("👤 Perfil", "Nome, foto e recado", OpenProfileSettingsAction(activity, onSaved)),
            Triple("🔗 Redes sociais", "Instagram, TikTok, YouTube e site", OpenSocialLinksSettingsAction(activity, onSaved)),
            Triple("🔐 Conta e segurança", "Senha e conta Google", OpenAccountSecuritySettingsAction(activity, onSaved)),
            Triple("🧩 Permissões", "Permissões do aparelho e dos Mini Apps", OpenPermissionsSettingsAction(activity, onSaved)),
            Triple("💻 Aparelhos conectados", "Sessões ativas e conectar um aparelho", ShowConnectedDevicesDialogAction(activity, onSaved)),
        )
        for ((title, sub, action) in entries) {
            col.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(activity, 10f), 0, dp(activity, 10f))
                addView(label(activity, title, "#FFFFFF", 15.5f, true))
                addView(label(activity, sub, "#8696A0", 12.5f))
                setOnClickListener {
                    // The menu closes first, so the settings dialog the action opens is not
                    // stacked on top of it.
                    MenuDialogDismissAction(menuRef).invoke()
                    action.invoke()
                }
            })
        }
        menuRef.element = AlertDialog.Builder(activity).setTitle("⚙️ Configurações")
            .setView(ScrollView(activity).apply { addView(col) }).setNegativeButton("Fechar", null).show()
    }

    /** Meu Perfil; [mode] escolhe a seção visível: 0 perfil, 1 redes sociais, 2 segurança, 3 permissões. */
    fun showMyProfileSettingsDialog(activity: Activity, mode: Int, onSaved: () -> Unit) {
        // Without a signed-in session nothing is built; every save below uses this snapshot's
        // server, user id and token.
        val snapshot = SessionHealth.capture(activity) ?: run { toast(activity, "Entre na sua conta primeiro."); return }
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        // Tracks a secondary dialog opened from within this one, so it can be closed together with
        // the parent or when fresh data arrives.
        val childDialogRef = Ref.ObjectRef<AlertDialog?>()
        // Set by applySessionSnapshot once the server's profile has filled the form.
        val freshLoaded = Ref.BooleanRef()
        val col = column(activity)
        val name = Prefs.getUserName(activity)
        val tvTitle = label(activity, name, "#FFFFFF", 18f, true)
        // Shows "@username", or the code when there is no username.
        val tvSubtitle = label(activity, Prefs.getUserUsername(activity).let { if (it.isEmpty()) Prefs.getUserRenlelorCode(activity) else "@$it" })
        col.addView(tvTitle)
        col.addView(tvSubtitle)

        val profileSection = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Boxes shared with AvatarSavedHandler, so a newly saved photo can replace the id and URL
        // this dialog holds.
        val avatarId = Ref.ObjectRef<String>().apply { element = Prefs.getUserAvatarMediaId(activity) }
        val avatarUrl = Ref.ObjectRef<String>().apply { element = Prefs.getUserAvatarUrl(activity) }
        val tvAvatar = avatarBubble(activity, name, Prefs.getUserColor(activity), 88f).apply {
            // Two initials while there is no photo, e.g. "Maria Souza" gives "MS".
            text = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("", transform = WordInitialTransform).ifEmpty { "U" }
        }
        // The user's own photo always gets the online ring.
        if (avatarUrl.element.isNotEmpty()) bindAvatarToView(activity, tvAvatar, avatarUrl.element, true)
        val tvAvatarHint = label(activity, "Toque na foto para trocar")
        profileSection.addView(tvAvatar)
        profileSection.addView(tvAvatarHint)
        val etName = field(activity, "Seu nome", name)
        // The bio field allows several lines, unlike the other fields.
        val etBio = field(activity, "Recado (bio)", Prefs.getUserBio(activity)).apply { isSingleLine = false }
        profileSection.addView(etName)
        profileSection.addView(etBio)

        val linksSection = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The order matters: the save listener and the server-refresh task receive these fields by
        // index 0 to 3.
        val links = listOf(
            "instagram" to field(activity, "Instagram (@usuario)", Prefs.getUserInstagram(activity)),
            "tiktok" to field(activity, "TikTok (@usuario)", Prefs.getUserTiktok(activity)),
            "youtube" to field(activity, "YouTube (@canal)", Prefs.getUserYoutube(activity)),
            "website" to field(activity, "Site (exemplo.com)", Prefs.getUserWebsite(activity)),
        )
        for ((key, et) in links) {
            linksSection.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(et, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The link opens from the field's current text, so an unsaved handle can be tried
                // before saving.
                addView(button(activity, "Abrir") { OpenSocialLinkAction(activity, key, et.text.toString().trim()).invoke() })
            })
        }

        val panel = AccountSecurityPanel(activity, dialogRef, childDialogRef)
        val permsSection = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val status = label(activity, "", "#FF8A80")
        val save = Button(activity).apply { text = "💾 Salvar"; isAllCaps = false }
        // The list index equals the mode number, so a single comparison picks the visible section.
        val sections = listOf(profileSection, linksSection, panel.view, permsSection)
        sections.forEachIndexed { i, s ->
            s.visibility = if (i == mode.coerceIn(0, 3)) View.VISIBLE else View.GONE
            col.addView(s)
        }
        // Save sends all six fields, so it belongs to the sections that hold them.
        save.visibility = if (mode <= 1) View.VISIBLE else View.GONE
        // Save is shown for the raw modes 0 and 1, and hidden for 2 and 3.
        col.addView(save)
        col.addView(status)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(listOf("👤 Meu perfil", "🔗 Redes sociais", "🔐 Conta e segurança", "🧩 Permissões")[mode.coerceIn(0, 3)])
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton("Fechar") { _, _ -> MyProfileDialogDismissAction(dialogRef).invoke() }
            .create()
        dialogRef.element = dialog
        // Closing this dialog also closes any child dialog it opened.
        dialog.setOnDismissListener { childDialogRef.element?.dismiss() }
        // The save listener gets the six fields in index order and the current name twice, plus
        // the snapshot, so a save after an account switch can be detected.
        save.setOnClickListener(ProfileFormSaveClickListener(etName, etBio, links[0].second, links[1].second, links[2].second,
            links[3].second, save, activity, name, name, dialogRef, dialog, onSaved, snapshot))
        val avatarSaved = AvatarSavedHandler(avatarId, avatarUrl, activity, tvAvatar, onSaved)
        tvAvatar.setOnClickListener {
            // The hint below the photo changes to an upload message while the upload is busy and
            // changes back afterwards.
            pickAndUploadPhoto(activity, { busy -> tvAvatarHint.text = if (busy) "⏳ Enviando foto..." else "Toque na foto para trocar" }) { mediaId, url ->
                saveAvatar(activity, snapshot, dialogRef, dialog, mediaId, url, avatarSaved, status)
            }
        }
        // The permissions section is built only for mode 3; the rebuild box holds its own action,
        // so that action can run itself again to redraw.
        if (mode == 3) {
            val rebuild = Ref.ObjectRef<() -> Unit>()
            rebuild.element = PermsSectionRefreshAction(permsSection, activity, snapshot.userId, Ref.BooleanRef(), snapshot.serverUrl, rebuild, onSaved)
            rebuild.element()
        }
        // The dialog first shows what Prefs holds; the thread below may replace the form with the
        // server's copy.
        dialog.show()
        // Opens with what Prefs holds, then shows the server's copy if the account is still the same.
        Thread {
            // Without a profile for the snapshot, the dialog keeps the stored values.
            val profile = SessionHealth.profile(activity, snapshot) ?: return@Thread
            activity.runOnUiThread(ApplyServerProfileTask(freshLoaded, activity, snapshot, profile, tvTitle, panel, tvSubtitle,
                etName, etBio, links[0].second, links[1].second, links[2].second, links[3].second, dialogRef, childDialogRef, status))
        }.start()
    }

    /** Grava o novo avatar no perfil e, com a mesma conta, entrega (id, url) ao [AvatarSavedHandler]. */
    private fun saveAvatar(
        activity: Activity, session: SessionSnapshot, dialogRef: Ref.ObjectRef<AlertDialog?>, dialog: AlertDialog,
        mediaId: String, url: String, onSavedAvatar: (String, String) -> Unit, status: TextView,
    ) {
        Thread {
            val result = try {
                // Only the media id is filled in; the other profile fields go as null.
                val profile = NetworkClient.updateProfileHttp(session.serverUrl, session.userId, null, null, null, null, mediaId, null, null, null, null, null, session.token, true)
                // "" means saved; null means Prefs.saveUser declined, and that case ends without
                // any message.
                if (Prefs.saveUser(activity, profile, session.token, session.generation, session.serverUrl)) { EventBus.postUserUpdated(); "" } else null
            } catch (e: Exception) {
                // Server error text, or a generic message when parseHttpError gives none.
                NetworkClient.parseHttpError(e.message).third.ifEmpty { "Não foi possível salvar a foto." }
            }
            activity.runOnUiThread {
                // Nothing is applied when the dialog was closed or the box points to another
                // dialog.
                if (result == null || dialogRef.element !== dialog || !dialog.isShowing) return@runOnUiThread
                if (result.isEmpty()) onSavedAvatar(mediaId, url) else status.text = result
            }
        }.start()
    }

    fun applySessionSnapshot(
        freshLoaded: Ref.BooleanRef,
        activity: Activity,
        snapshot: SessionSnapshot,
        profile: UserProfile,
        titleView: TextView,
        panel: AccountSecurityPanel,
        subtitleView: TextView,
        etName: EditText,
        etBio: EditText,
        etInstagram: EditText,
        etTiktok: EditText,
        etYoutube: EditText,
        etWebsite: EditText,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        childDialogRef: Ref.ObjectRef<AlertDialog?>,
        statusView: TextView
    ) {
        // Server data is applied only while the activity lives, the account still matches the
        // snapshot and this dialog is still showing.
        if (!alive(activity) || !SessionHealth.matches(activity, snapshot) || dialogRef.element?.isShowing != true) return
        titleView.text = profile.name
        subtitleView.text = if (profile.username.isNotEmpty()) "@${profile.username}" else profile.renlelorCode
        // Text the user typed before the answer arrived is replaced by the server's values.
        etName.setText(profile.name)
        etBio.setText(profile.bio)
        etInstagram.setText(profile.instagram)
        etTiktok.setText(profile.tiktok)
        etYoutube.setText(profile.youtube)
        etWebsite.setText(profile.website)
        panel.bind(profile)
        statusView.text = ""
        // Marks that the form now holds server data rather than only the stored copy.
        freshLoaded.element = true
        // A child dialog opened on the old data is closed.
        childDialogRef.element?.dismiss()
    }

    fun onProfileFormSaveClick(
        etName: EditText,
        etBio: EditText,
        etInstagram: EditText,
        etTiktok: EditText,
        etYoutube: EditText,
        etWebsite: EditText,
        saveButton: Button,
        activity: Activity,
        oldName: String,
        @Suppress("UNUSED_PARAMETER") newName: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        dialog: AlertDialog,
        onDone: () -> Unit,
        session: SessionSnapshot,
        v: View?
    ) {
        // A click on a dialog that is closed or no longer current does nothing.
        if (dialogRef.element !== dialog || !dialog.isShowing) return
        // A form opened for another account only closes.
        if (!SessionHealth.matches(activity, session)) return dialog.dismiss()
        // Trimmed values in a fixed order: name, bio, Instagram, TikTok, YouTube, website.
        val values = listOf(etName, etBio, etInstagram, etTiktok, etYoutube, etWebsite).map { it.text.toString().trim() }
        // An empty name stops here with a field error and no request is sent.
        if (values[0].isEmpty()) { etName.error = "Informe seu nome."; return }
        // The button stays disabled until the result comes back, which blocks double submits.
        saveButton.isEnabled = false
        saveButton.text = "Salvando..."
        Thread {
            val error = try {
                // The name is sent only when it differs from oldName, otherwise as null; bio and
                // links are always sent, so an emptied field is sent empty.
                val profile = NetworkClient.updateProfileHttp(session.serverUrl, session.userId, values[0].takeIf { it != oldName }, null, null,
                    values[1], null, values[2], values[3], values[4], values[5], null, session.token, true)
                // null means success, and "" means Prefs.saveUser declined the profile.
                if (Prefs.saveUser(activity, profile, session.token, session.generation, session.serverUrl)) { EventBus.postUserUpdated(); null } else ""
            } catch (e: Exception) {
                val msg = NetworkClient.parseHttpError(e.message).third
                // An HTTP 409 in the exception message or "ocupado" in the server text (any case)
                // becomes the name-taken message.
                if (e.message?.contains("409") == true || msg.contains("ocupado", true)) "⚠️ Esse nome já está ocupado! Escolha outro nome."
                else msg.ifEmpty { "Não foi possível salvar o perfil." }
            }
            activity.runOnUiThread {
                if (!alive(activity)) return@runOnUiThread
                // The button is restored on every outcome, but only while the activity is alive.
                saveButton.isEnabled = true
                saveButton.text = "💾 Salvar"
                when {
                    // The account changed meanwhile: the answer belongs to another session.
                    error == "" -> dialog.dismiss()
                    error != null -> toast(activity, error, true)
                    else -> {
                        dialog.dismiss()
                        toast(activity, "✅ Perfil atualizado!")
                        onDone()
                    }
                }
            }
        }.start()
    }

    fun openSocialLinkInBrowser(activity: Activity, key: String, value: String) {
        val v = value.trim()
        if (v.isEmpty()) return
        val url = if (v.startsWith("http://", true) || v.startsWith("https://", true)) v else {
            val handle = v.removePrefix("@")
            when (key) {
                "instagram" -> "https://instagram.com/$handle"
                "tiktok" -> "https://www.tiktok.com/@$handle"
                "youtube" -> "https://www.youtube.com/@$handle"
                else -> "https://$handle"
            }
        }
        // Without an app that can view the URL, only a toast is shown.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            toast(activity, "Nenhum navegador encontrado para abrir o link.")
        }
    }

    // ---- segurança da conta

    /** Troca de senha: [etNewPassword] nova senha, [etCurrentPassword] senha atual; [proofKind] é a prova escolhida ("senha" ou "google"). */
    fun onChangePasswordClick(
        etNewPassword: EditText,
        etCurrentPassword: EditText,
        activity: Activity,
        proofKind: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        v: View?
    ) {
        // Without a dialog in the box the click does nothing; the dialog is closed on success and
        // on a stale answer.
        val dialog = dialogRef.element ?: return
        // The session is captured at click time and passed to AccountSecurity.begin.
        val session = SessionHealth.capture(activity) ?: return
        val newPassword = etNewPassword.text.toString()
        // A blank current password is valid input and is handled below.
        val current = etCurrentPassword.text.toString()
        // The change runs off the main thread; the handling that follows runs back on it.
        val finish = { op: AccountSecurity.Operation, proof: AccountSecurity.Proof ->
            Thread {
                val r = op.changePassword(newPassword, proof)
                activity.runOnUiThread {
                    // The button is re-enabled before the alive check, so it is never left
                    // disabled.
                    v?.isEnabled = true
                    if (!alive(activity)) return@runOnUiThread
                    when {
                        r.ok -> {
                            // A null count counts as 0; with 2 the toast adds " 2 aparelhos
                            // desconectados.", and with 0 it adds nothing.
                            val removed = r.devicesRemoved ?: 0
                            toast(activity, "🔐 Senha alterada!" + if (removed > 0) " $removed aparelhos desconectados." else "", true)
                            dialog.dismiss()
                            onDone()
                        }
                        // A stale answer closes the dialog quietly, with no toast.
                        r.stale -> dialog.dismiss()
                        else -> toast(activity, r.detail, true)
                    }
                }
            }.start()
        }
        if (proofKind == "google") {
            // The operation starts only with a token in hand, so a dropped confirmation holds no slot.
            v?.isEnabled = false
            // The first lambda decides whether the confirmation still applies: the dialog must be
            // showing and the account unchanged.
            GoogleConfirmation.request(activity, session.serverUrl, { dialog.isShowing && SessionHealth.matches(activity, session) }, { token ->
                val op = AccountSecurity.begin(activity, session)
                // When begin returns null the button is simply re-enabled, with no message.
                if (op == null) v?.isEnabled = true else finish(op, AccountSecurity.Proof.Google(token))
            }, { msg -> v?.isEnabled = true; toast(activity, msg, true) })
            return
        }
        // A request already running for this session ignores the click.
        val op = AccountSecurity.begin(activity, session) ?: return
        // Disabled only after begin succeeds, so an ignored click does not leave the button
        // disabled.
        v?.isEnabled = false
        // An account without a password yet sets its first one with the current-password field blank.
        finish(op, if (current.isEmpty()) AccountSecurity.Proof.FirstPassword else AccountSecurity.Proof.Password(current))
    }

    fun onSelectionLabelsClick(
        activity: Activity,
        selectedRef: Ref.ObjectRef<String?>,
        titleView: TextView,
        subtitleView: TextView,
        statusView: TextView,
        onDone: () -> Unit,
        v: View?
    ) {
        // Title and help text follow the chosen proof; any value other than "google" or "senha",
        // including null, asks the user to choose.
        when (selectedRef.element) {
            "google" -> {
                titleView.text = "Confirmar com o Google"
                subtitleView.text = "Escolha a conta Google vinculada a este perfil ao salvar."
            }
            "senha" -> {
                titleView.text = "Confirmar com a senha atual"
                subtitleView.text = "Digite a senha que você usa hoje (em branco se a conta ainda não tem senha)."
            }
            else -> {
                titleView.text = "Como confirmar?"
                subtitleView.text = "Escolha a senha atual ou o Google."
            }
        }
        // The status line is cleared, so a message about the previous choice does not linger.
        statusView.text = ""
        onDone()
    }

    fun onMessageDialogClick(
        activity: Activity,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        childDialogRef: Ref.ObjectRef<AlertDialog?>,
        title: String,
        message: String,
        messageView: TextView,
        onDone: () -> Unit,
        v: View?
    ) {
        // Needs a parent dialog in the box and a live activity; otherwise no child dialog opens.
        if (dialogRef.element == null || !alive(activity)) return
        // Only one child dialog exists at a time: the old one closes before the new one is
        // tracked.
        childDialogRef.element?.dismiss()
        childDialogRef.element = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton("OK") { _, _ -> onDone() }.show()
        // The message is also copied into the parent's view, so it stays visible after OK.
        messageView.text = message
    }

    fun applyDialogTexts(
        title: String,
        body: String,
        footer: String,
        hint: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        text1: String,
        text2: String,
        text3: String,
        text4: String,
        activity: Activity,
        dialog: AlertDialog,
        onDone: () -> Unit
    ) {
        // Applies only to the dialog still held in the box, so a replaced dialog is not changed.
        if (dialogRef.element !== dialog || !alive(activity)) return
        dialog.setTitle(title)
        // Non-empty parts are joined with blank lines; body "A", empty middle texts and footer "B"
        // give "A\n\nB".
        dialog.setMessage(listOf(body, text1, text2, text3, text4, footer).filter { it.isNotEmpty() }.joinToString("\n\n"))
        // The hint goes on the STATUS_TAG view only when the dialog contains one.
        dialog.window?.decorView?.findViewWithTag<TextView>(STATUS_TAG)?.hint = hint
        onDone()
    }

    fun onSelectNameClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        name: String,
        uid: String,
        activity: Activity,
        nameRef: Ref.ObjectRef<String>,
        uidRef: Ref.ObjectRef<String>,
        label: TextView,
        onDone: () -> Unit,
        v: View?
    ) {
        // The boxes carry the chosen name and id back to whoever built the list; the label shows
        // the choice at once.
        nameRef.element = name
        uidRef.element = uid
        label.text = name
        dialogRef.element?.dismiss()
        onDone()
    }

    // ---- apelido do contato

    private fun sameAccount(activity: Activity, token: String, version: Long) =
        alive(activity) && Prefs.getAuthToken(activity) == token && Prefs.accountSwitchGeneration == version

    fun onNameInputConfirmClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        input: EditText,
        shownName: String,
        activity: Activity,
        originalName: String,
        profile: UserProfile,
        onResult: (Boolean?) -> Unit,
        token: String,
        version: Long,
        v: View?
    ) {
        // A click after an account switch only closes the dialog and saves nothing.
        if (!sameAccount(activity, token, version)) { dialogRef.element?.dismiss(); return }
        // Nicknames are keyed by this user id, so the same contact can have a different nickname
        // under another account.
        val myId = Prefs.getUserId(activity).orEmpty()
        val typed = input.text.toString().trim()
        // An empty name, or the person's own name, removes the nickname.
        Prefs.setContactCustomName(activity, myId, profile.id, if (typed == originalName) "" else typed)
        // The name is resolved again after the write, so the value passed on is what Prefs now
        // returns.
        val saved = Prefs.resolveContactDisplayName(activity, myId, profile.id, originalName)
        // A detached TextView stands in when the dialog has no tagged status view, so the result
        // task always has a target.
        val status = dialogRef.element?.window?.decorView?.findViewWithTag<TextView>(STATUS_TAG) ?: TextView(activity)
        val button = v as? Button ?: Button(activity)
        // Not busy and with a resolved name, so applyInputResult closes the dialog and reports
        // true.
        activity.runOnUiThread(InputResultUiTask(activity, button, "✅ Nome salvo", false, status, input, dialogRef, onResult, saved))
    }

    fun onNameConfirmClick(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        activity: Activity,
        originalName: String,
        profile: UserProfile,
        onResult: (Boolean?) -> Unit,
        token: String,
        version: Long,
        v: View?
    ) {
        // The same account check as the save path: after a switch the dialog only closes.
        if (!sameAccount(activity, token, version)) { dialogRef.element?.dismiss(); return }
        val myId = Prefs.getUserId(activity).orEmpty()
        // Back to the person's own name: the nickname goes away.
        Prefs.setContactCustomName(activity, myId, profile.id, "")
        dialogRef.element?.dismiss()
        // Reports true only when the resolved name really equals the original, and only then does
        // the caller refresh its views.
        onResult(Prefs.resolveContactDisplayName(activity, myId, profile.id, originalName) == originalName)
    }

    fun applyInputResult(
        activity: Activity,
        button: Button,
        status: String,
        busy: Boolean,
        statusView: TextView,
        input: EditText,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onResult: (Boolean?) -> Unit,
        value: String?
    ) {
        // busy disables both the button and the input, which blocks edits while a save is running.
        statusView.text = status
        button.isEnabled = !busy
        input.isEnabled = !busy
        // Completion needs both a finished state and a value; a null value leaves the dialog open.
        if (!busy && value != null) {
            dialogRef.element?.dismiss()
            onResult(true)
        }
    }

    // ---- contas salvas

    fun onSavedAccountClick(
        selected: Boolean,
        activity: Activity,
        entry: Prefs.SavedAccountEntry,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        v: View?
    ) {
        // Tapping the active account just closes the switcher; nothing is switched.
        if (selected) { dialogRef.element?.dismiss(); return }
        // Prefs.switchToSavedAccount returns false when the entry is gone, and then the switcher
        // stays open with a toast.
        if (Prefs.switchToSavedAccount(activity, entry.userId)) {
            dialogRef.element?.dismiss()
            toast(activity, "🔄 Conta ${entry.name} ativada")
            onDone()
        } else {
            toast(activity, "Esta conta não está mais salva neste aparelho.")
        }
    }

    fun onSavedAccountActionClick(
        activity: Activity,
        entry: Prefs.SavedAccountEntry,
        label: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onDone: () -> Unit,
        container: LinearLayout,
        v: View?
    ) {
        // label is both the question in the title and the confirming button's text.
        AlertDialog.Builder(activity)
            .setTitle("$label ${entry.name}?")
            .setMessage("A conta sai deste aparelho e a sessão dela é encerrada. Você pode entrar de novo depois.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(label) { _, _ ->
                val wasCurrent = Prefs.getUserId(activity) == entry.userId
                // The return value is kept; null means nothing is left to show, so the switcher
                // closes.
                val left = Prefs.removeSavedAccount(activity, entry.userId)
                // The row is the container's child that holds the clicked button.
                var row: View? = v
                // Climbs from the clicked button until the view whose parent is the list
                // container, the account's row.
                while (row != null && row.parent !== container) row = row.parent as? View
                // If no such ancestor is found, the list is left as it is.
                if (row != null) container.removeView(row)
                toast(activity, "Conta ${entry.name} removida")
                // After removing the active account or the last one, the switcher closes and
                // onDone runs so the caller can react.
                if (wasCurrent || left == null) {
                    dialogRef.element?.dismiss()
                    onDone()
                }
            }
            .show()
    }

    // ---- linhas do seletor de contato

    fun renderFilteredContacts(
        listContainer: LinearLayout,
        btnClearSearch: TextView,
        candidates: List<UserProfile>,
        tvCountLabel: TextView,
        activity: Activity,
        myId: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onSelected: (UserProfile) -> Unit,
        selfSuffix: String,
        query: String
    ) {
        // Rebuilds from scratch on each call; rows are not reused between queries.
        listContainer.removeAllViews()
        // Matching ignores case and surrounding spaces.
        val q = query.trim().lowercase()
        // A contact matches on its local display name (nickname if set), code or phone as a
        // substring; an empty query matches everyone.
        val matches = candidates.filter { c ->
            q.isEmpty() || Prefs.resolveContactDisplayName(activity, myId, c.id, c.name).lowercase().contains(q) ||
                c.renlelorCode.lowercase().contains(q) || c.phone.lowercase().contains(q)
        }
        // The clear control depends on the raw query, so only spaces typed keep it hidden.
        btnClearSearch.visibility = if (query.isNotBlank()) View.VISIBLE else View.GONE
        // Singular only for exactly one match: 1 gives "1 contato", 0 gives "0 contatos".
        tvCountLabel.text = if (matches.size == 1) "1 contato" else "${matches.size} contatos"
        for (c in matches) {
            // The user's own row gets the suffix, and its initials come from the suffixed name.
            val name = Prefs.resolveContactDisplayName(activity, myId, c.id, c.name) + if (c.id == myId) selfSuffix else ""
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(activity, 7f), 0, dp(activity, 7f))
                // A selection closes the picker before handing the contact on.
                setOnClickListener {
                    dialogRef.element?.dismiss()
                    onSelected(c)
                }
            }
            val avatar = avatarBubble(activity, name, c.avatarColor, 40f)
            if (c.avatarUrl.isNotEmpty()) bindAvatarToView(activity, avatar, c.avatarUrl, c.online)
            row.addView(avatar)
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 12f), 0, 0, 0)
                addView(label(activity, name, "#FFFFFF", 15f, true))
                // The second line is the contact's code, or the status text when there is no code.
                addView(label(activity, c.renlelorCode.ifEmpty { c.statusText }, "#8696A0", 12.5f))
            })
            listContainer.addView(row)
        }
    }

    // ---- aparelhos conectados e pareamento

    fun showConnectedDevicesDialog(activity: Activity, onClosed: () -> Unit) {
        // Without a session the dialog never opens, and onClosed still runs so the caller is not
        // left waiting.
        val session = SessionHealth.capture(activity)
        if (session == null) {
            toast(activity, "Entre na sua conta primeiro.")
            onClosed()
            return
        }
        val density = activity.resources.displayMetrics.density
        // closed goes true on dismiss; version is passed to every refresh.
        val closed = AtomicBoolean(false)
        val version = AtomicInteger(0)
        // Holds the refresh action, so the buttons, the pairing dialog and the event listener can
        // all start a reload.
        val refresh = Ref.ObjectRef<() -> Unit>()
        val dlgRef = Ref.ObjectRef<AlertDialog?>()
        val col = column(activity)
        col.addView(label(activity, "Aparelhos com a sua conta aberta. Desconecte os que você não reconhece."))
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Set before anything can render or click: the steps read it and throw while it is null.
        refresh.element = { refreshConnectedDevices(version, list, activity, closed, session, density, session.serverUrl, refresh) }
        val actions = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        actions.addView(Button(activity).apply {
            text = "🔄"
            // Manual refresh through the same box the event listener uses.
            setOnClickListener { ConnectedDevicesRefreshAction(refresh).invoke() }
        })
        // The pairing dialog receives the refresh box, so an approved device can reload this list.
        actions.addView(button(activity, "➕ Conectar aparelho") { showPairDeviceDialog(activity, session.serverUrl, refresh) })
        col.addView(actions)
        col.addView(list)
        // Subscribed before show and removed on dismiss, so events update the list only while it
        // is open.
        val listener = DevicesListener(session, refresh, closed, activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("💻 Aparelhos conectados")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton("Fechar") { _, _ -> ConnectedDevicesDismissAction(dlgRef).invoke() }
            .create()
        dlgRef.element = dialog
        // Dismiss marks the dialog closed, unsubscribes and tells the caller, whichever way the
        // dialog was closed.
        dialog.setOnDismissListener {
            closed.set(true)
            EventBus.unregister(listener)
            onClosed()
        }
        EventBus.register(listener)
        dialog.show()
        // The first load starts after show.
        refresh.element()
    }

    /** Código (ou QR) que o novo aparelho mostra; aprovar conecta esse aparelho a esta conta. */
    private fun showPairDeviceDialog(activity: Activity, serverUrl: String, refresh: Ref.ObjectRef<() -> Unit>) {
        val pairDlg = Ref.ObjectRef<AlertDialog?>()
        val col = column(activity)
        col.addView(label(activity, "No aparelho novo, escolha entrar com código. Digite aqui o código que ele mostra, ou escaneie o QR."))
        // Typed letters are capitalised, matching the upper-case example in the hint.
        val etQrCode = field(activity, "Código (ex.: ABCD-EFGH)", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        col.addView(etQrCode)
        col.addView(button(activity, "📷 Escanear QR") {
            // The refresh action is read from the box at tap time and handed to the scan handler
            // along with the code field.
            showQrScanner(activity, QrScanResultHandler(etQrCode, activity, serverUrl, pairDlg, refresh.element))
        })
        col.addView(button(activity, "✅ Aprovar") {
            // The code is trimmed; a blank one stops in submitApproveCode with a hint toast.
            submitApproveCode(activity, serverUrl, pairDlg, refresh.element, etQrCode.text.toString().trim())
        })
        col.addView(button(activity, "Cancelar") { PairDialogDismissAction(pairDlg).invoke() })
        // show() both creates and displays the dialog, and the box keeps it for the dismiss
        // buttons.
        pairDlg.element = AlertDialog.Builder(activity).setTitle("➕ Conectar aparelho").setView(col).show()
    }

    fun submitApproveCode(
        activity: Activity,
        serverUrl: String,
        pairDlg: Ref.ObjectRef<AlertDialog?>,
        onPaired: () -> Unit,
        code: String
    ) {
        // A blank code stops here with a hint; no request is made.
        if (code.isBlank()) { toast(activity, "Digite o código que aparece no outro aparelho."); return }
        // No session means nothing happens; the token used comes from this snapshot.
        val session = SessionHealth.capture(activity) ?: return
        Thread {
            val error = try {
                // Any exception from the call becomes the error text below; a normal return means
                // the device was approved.
                NetworkClient.approveDeviceLinkHttp(serverUrl, code, session.token)
                null
            } catch (e: Exception) {
                NetworkClient.parseHttpError(e.message).third.ifEmpty { "Não foi possível conectar o aparelho." }
            }
            activity.runOnUiThread {
                // Results for a closed activity or a switched account are dropped.
                if (!alive(activity) || !SessionHealth.matches(activity, session)) return@runOnUiThread
                // On error the pairing dialog stays open, so the code can be fixed and retried.
                if (error != null) { toast(activity, error, true); return@runOnUiThread }
                toast(activity, "✅ Aparelho conectado")
                pairDlg.element?.dismiss()
                // After approval the pairing dialog closes and the caller's refresh reloads the
                // device list.
                onPaired()
            }
        }.start()
    }
}

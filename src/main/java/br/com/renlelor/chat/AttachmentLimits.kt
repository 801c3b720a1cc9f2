/*
 * Enforces client-side attachment limits of 50 MiB per file and two minutes per video. copyFromUri
 * streams a content URI into a local file through copyBounded, which stops as soon as the running
 * byte count passes the cap. inspect then rechecks the copied file and, for videos, reads the
 * duration with MediaMetadataRetriever. Limit breaches throw IllegalArgumentException and unusable
 * input throws IllegalStateException, each with a user-facing message.
 */
package br.com.renlelor.chat

import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Limites de anexos do cliente. */
object AttachmentLimits {
    /**
     * 52,428,800 is 50 × 1024 × 1024; a size exactly equal to it passes, because checkSize rejects
     * only larger values.
     */
    const val MAX_FILE_BYTES = 52_428_800L
    const val MAX_VIDEO_DURATION_MS = 120_000L
    const val FILE_LIMIT_MESSAGE = "⚠️ O limite máximo para envio de arquivos é de 50 MB."
    const val VIDEO_LIMIT_MESSAGE = "⚠️ O limite máximo para vídeos é de 2 minutos."
    const val VIDEO_UNREADABLE_MESSAGE = "Não foi possível verificar a duração deste vídeo. Escolha um vídeo de até 2 minutos."

    fun checkSize(size: Long) {
        if (size > MAX_FILE_BYTES) throw IllegalArgumentException(FILE_LIMIT_MESSAGE)
    }

    /**
     * The MIME prefix is matched case-insensitively; otherwise the lowercased extension decides,
     * so "clip.MOV" sent as "application/octet-stream" still counts as a video.
     */
    fun isVideo(mimeType: String, filename: String): Boolean {
        val name = filename.trim().lowercase()
        val mime = mimeType.trim()
        if (mime.startsWith("video/", ignoreCase = true)) return true
        return name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".webm") ||
            name.endsWith(".mkv") || name.endsWith(".3gp") || name.endsWith(".m4v") ||
            name.endsWith(".avi") || name.endsWith(".mpeg") || name.endsWith(".mpg") ||
            name.endsWith(".wmv") || name.endsWith(".ogv")
    }

    /** Copia sem carregar o arquivo em memória e aborta assim que ultrapassar o limite real. */
    @Throws(IOException::class)
    fun copyFromUri(resolver: ContentResolver, uri: Uri, destination: File) {
        // A missing column, null value, empty cursor or failed query leaves this null, and then
        // only copyBounded enforces the limit.
        val declaredSize = try {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getLong(column) else null
            }
        } catch (_: Exception) { null }
        try {
            declaredSize?.let(::checkSize)
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destination).use { output -> copyBounded(input, output) }
            } ?: throw IOException("Arquivo inacessível")
        } catch (error: Exception) {
            // Any failure, including a size rejection, removes the partial copy before the same
            // exception is rethrown.
            destination.delete()
            throw error
        }
    }

    @Throws(IOException::class)
    fun copyBounded(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            // Each read takes at most one byte beyond the limit: at total = 52,428,800 only 1 byte
            // is requested, total then exceeds the cap, and checkSize throws before that byte is
            // written.
            val remaining = MAX_FILE_BYTES + 1L - total
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) return total
            if (read == 0) continue
            total += read.toLong()
            checkSize(total)
            output.write(buffer, 0, read)
        }
    }

    /** Bloqueia vídeos sem duração legível. */
    fun inspect(file: File, mimeType: String, filename: String): Long {
        if (!file.isFile || file.length() <= 0L) throw IllegalStateException("Arquivo vazio ou inacessível")
        checkSize(file.length())
        if (!isVideo(mimeType, filename)) return 0L
        val retriever = MediaMetadataRetriever()
        val duration = try {
            retriever.setDataSource(file.absolutePath)
            // A missing or non-numeric duration becomes 0, as does a setDataSource failure, and
            // the retriever is released either way.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) { 0L } finally { try { retriever.release() } catch (_: Exception) {} }
        if (duration <= 0L) throw IllegalStateException(VIDEO_UNREADABLE_MESSAGE)
        if (duration > MAX_VIDEO_DURATION_MS) throw IllegalArgumentException(VIDEO_LIMIT_MESSAGE)
        return duration
    }
}

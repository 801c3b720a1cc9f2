package br.com.renlelor.chat

/**
 * Nota de voz gravada.
 * [fileBytes] é o conteúdo do arquivo [filename].
 */
data class RecordedVoiceNote(
    val fileBytes: ByteArray,
    val filename: String,
    val mimeType: String,
    val durationMs: Int,
    /** Marca áudio injetado para teste. */
    val isTestInject: Boolean = false,
)

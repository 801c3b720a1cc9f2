package br.com.renlelor.chat

internal class GenerationBinaryHandler(
    private val myGen: Int,
    private val service: RenlelorConnectionService,
    private val session: SessionSnapshot
) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        synchronized(Prefs) {
            if (myGen != service.wsGeneration.get() || !SessionHealth.matches(service, session)) {
                return
            }
            // Frames whose call id is not the current call are dropped.
            if (!CallSession.isCurrent(
                    service,
                    RenlelorConnectionService.binaryCallId(bytes),
                    true
                )
            ) {
                return
            }
            // The PCM starts after a 19-byte header. A frame shorter than 19 bytes has call id "",
            // never current, so it returned above.
            AudioCallEngine.onRemotePcmRawFrame(bytes.copyOfRange(19, bytes.size))
        }
    }
}

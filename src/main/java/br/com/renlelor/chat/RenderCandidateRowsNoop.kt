package br.com.renlelor.chat

/** Placeholder até o render ser atribuído. */
internal object RenderCandidateRowsNoop : () -> Unit {
    /**
     * Does nothing, so calls before the real renderer is set are harmless.
     */
    override fun invoke() {}
}

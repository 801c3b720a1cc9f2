package br.com.renlelor.chat

/** Placeholder até `renderGroupSheetContent` ser atribuído (evita null em closures). */
internal object ShowGroupInfoRenderNoOp : (GroupProfile) -> Unit {
    /**
     * Drops the profile, so renders do nothing until the ref holds a renderer.
     */
    override fun invoke(profile: GroupProfile) {}
}

/*
 * Records whether photo work is busy, then runs the current refreshCreateState function, so the
 * refresh reads the new flag.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

internal class CreateGroupPhotoBusyListener(
  private val photoBusy: Ref.BooleanRef,
  private val refreshCreateState: Ref.ObjectRef<() -> Unit>,
) : (Boolean) -> Unit {
  override fun invoke(busy: Boolean) {
    photoBusy.element = busy
    refreshCreateState.element.invoke()
  }
}

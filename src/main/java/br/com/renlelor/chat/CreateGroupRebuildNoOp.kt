/*
 * A callable that does nothing when invoked and returns Unit.
 */
package br.com.renlelor.chat

object CreateGroupRebuildNoOp : Function0<Unit> {
  override fun invoke() = Unit
}

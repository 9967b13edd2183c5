/*
 * Suspend lambda whose every invocation throws a NullPointerException.
 */
package unnamed

class SuspendThrower : suspend () -> Unit {
  override suspend fun invoke() {
    throw NullPointerException()
  }
}

package unnamed

/**
 * Catches every Throwable, so a failed read never propagates out of here.
 */
class TryEmitCatch(val store: oe) : suspend () -> iy {
  override suspend fun invoke(): iy {
    // A failed read is wrapped together with the current version
    val result: z70 = try {
      oe.e(store, true) as z70
    } catch (e: Throwable) {
      g10(e, store.f().a())
    }

    return iy(result, true)
  }
}

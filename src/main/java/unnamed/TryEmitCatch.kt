package unnamed

/**
 * Catches every Throwable, so a failed read never propagates out of here.
 */
class TryEmitCatch(val store: DataStoreImpl) : suspend () -> Pair<DataState, Boolean> {
  override suspend fun invoke(): Pair<DataState, Boolean> {
    // A failed read is wrapped together with the current version
    val result: DataState = try {
      DataStoreImpl.readDataOrHandleCorruption(store, true) as DataState
    } catch (e: Throwable) {
      ReadFailure(e, store.coordinator.currentVersion())
    }

    return Pair(result, true)
  }
}

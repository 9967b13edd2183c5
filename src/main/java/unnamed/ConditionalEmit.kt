/*
 * Reads the store's data for a flag, returning either a DataState paired with the flag or a
 * DataValue holding the data, its hash code and a version.
 */
package unnamed

class ConditionalEmit(val store: DataStoreImpl, val index: Int, val variant: Int) : suspend (Boolean) -> Any {
  override suspend fun invoke(value: Boolean): Any {
    var version = index

    if (variant == 0) {
      val result: DataState = try {
        DataStoreImpl.readDataOrHandleCorruption(store, value) as DataState
      } catch (e: Throwable) {
        // The version is read again only when the flag is set
        if (value)
          version = store.coordinator.currentVersion()
        ReadFailure(e, version)
      }

      return Pair(result, value)
    }

    val data = store.readData()
    if (value)
      version = store.coordinator.currentVersion()

    // Null data gets hash code 0.
    return DataValue(data, data?.hashCode() ?: 0, version)
  }
}

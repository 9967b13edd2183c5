package unnamed

class ConditionalEmit(val store: oe, val index: Int, val variant: Int) : suspend (Boolean) -> Any {
  override suspend fun invoke(value: Boolean): Any {
    // index serves as the version unless the flag is set.
    var version = index

    if (variant == 0) {
      val result: z70 = try {
        oe.e(store, value) as z70
      } catch (e: Throwable) {
        // The version is read again only when the flag is set
        if (value)
          version = store.f().a()
        g10(e, version)
      }

      return iy(result, value)
    }

    val data = store.i()
    if (value)
      version = store.f().a()

    // Null data hashes to 0, matching the check in DataStoreUpdate.
    return ld(data, data?.hashCode() ?: 0, version)
  }
}

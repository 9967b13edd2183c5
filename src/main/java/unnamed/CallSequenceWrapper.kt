package unnamed

class CallSequenceWrapper(val upstream: kj, val key: pz, val variant: Int) : kj {
  override suspend fun u(collector: lj) {
    // Every variant past 2 collects as variant 3
    val mode = when (variant) {
      0, 1, 2 -> variant
      else -> 3
    }

    // Every collection wraps the collector again and re-collects upstream.
    upstream.u(KeyCollector(collector, key, mode))
  }
}

package unnamed

class DataStoreUpdate private constructor(
  val variant: Int,
  val first: Any?,
  val store: oe,
  val second: Any?
) : suspend () -> Any? {
  constructor(valueRef: n10, store: oe, versionRef: m10) : this(0, valueRef, store, versionRef)

  constructor(store: oe, context: fc, transform: ho) : this(1, context, store, transform)

  override suspend fun invoke(): Any? {
    if (variant == 0) {
      val valueRef = first as n10
      val versionRef = second as m10
      try {
        valueRef.i = store.i()
        versionRef.i = store.f().a()
      } catch (e: sc) {
        // Writes back the value held in the reference and keeps the returned version
        versionRef.i = (store.j(valueRef.i, true) as Number).toInt()
      }
      return Unit
    }

    val current = oe.e(store, true) as ld
    val updated = lf0.R(first as fc, p8(second as ho, current, null, 4))

    // The hash recorded at read time must still match the data. A difference means the object was
    // changed in place.
    check((current.b?.hashCode() ?: 0) == current.c) {
      "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
    }

    // Writes only when the transform's result is unequal, so an unchanged value skips the store
    // write.
    if (current.b != updated) {
      store.j(updated, true)
    }
    return updated
  }
}

package unnamed

class LoadPageJob(val path: String, val holder: ContextHolder, val currStage: n10, val stage: Int) : suspend (nc) -> Unit {
  override suspend fun invoke(scope: nc) {
    val key = pz(path)
    val store = (DataStores.forContext(holder.context).j as pd).k()

    // Stage 1 is keyed by the context holder. Stages 0, 2 and above use variants 0, 1 and 2.
    val flow = when (stage) {
      0 -> CallSequenceWrapper(store, key, 0)
      1 -> ContextKeyedFlow(store, key, holder)
      2 -> CallSequenceWrapper(store, key, 1)
      else -> CallSequenceWrapper(store, key, 2)
    }

    currStage.i = sa0.s(flow)
  }
}

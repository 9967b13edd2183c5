/*
 * Wraps a DataStoreUpdate as a one-argument suspend lambda that starts source with itself as the
 * continuation. Label 0 starts the call, and label 1 returns the value the lambda is resumed with
 * after a failure check.
 */
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class ForwardingTask : SuspendLambda, Function1<Continuation?, Any?> {

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {

        when (label) {

            1 -> {
                CoroutineUtils.throwOnFailure(result)

                return result
            }

            0 -> {
                CoroutineUtils.throwOnFailure(result)
                label = 1

                // label is set to 1 before starting, so if source suspends and later resumes this
                // lambda, the resumed value is returned unchanged.
                return source.startCoroutineUninterceptedOrReturn(this)
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")

                return null
            }
        }

    }

    @JvmField
    val source: DataStoreUpdate

    constructor(source: DataStoreUpdate, completion: Continuation?) : super(1, completion) {
        this.source = source
    }

    override fun invoke(p1: Continuation?): Any? {

        // Each invoke builds a new instance with p1 as completion, so one instance is never reused
        // across calls.
        return (ForwardingTask(source, p1)).invokeSuspend(Unit)

    }
}

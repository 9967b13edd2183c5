// Stand-in for the device's window backend, which can't be had here: it keeps the listeners of
// each activity and delivers to them whatever layout is reported to it. Built with the tests and
// the example only, never into the library.
package unnamed

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

class StubLayoutBackend : LayoutBackend {
    val listeners = ConcurrentHashMap<Consumer<Any?>, Pair<Activity, Executor>>()

    override fun addListener(activity: Activity, executor: Executor, listener: Consumer<Any?>) {
        listeners[listener] = activity to executor
    }

    override fun removeListener(listener: Consumer<Any?>) {
        listeners.remove(listener)
    }

    fun report(activity: Activity, layout: Any?) {
        for ((listener, target) in listeners) {
            if (target.first === activity) target.second.execute { listener.accept(layout) }
        }
    }
}

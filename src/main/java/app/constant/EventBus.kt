/*
 * Process-wide event channels, each created the first time its key is used and then shared by
 * every caller of that key.
 */
package app.constant

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Event channels keyed by [EventCodes]: one LiveData per key. The channels carry events, not
 * state: an observer gets only the values set or posted after it subscribed.
 */
class EventBus private constructor() {

    private val channels = HashMap<String, Channel<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String): MutableLiveData<T> = synchronized(channels) {
        // One key must keep one value type: the cast is unchecked, so a mismatch is not caught
        // here.
        channels.getOrPut(key) { Channel<T>() } as MutableLiveData<T>
    }

    /** [type] only helps type inference; the channel is the same as [with] (key). */
    fun <T> with(key: String, type: Class<T>): MutableLiveData<T> = with(key)

    /** Counts its values so that a new observer skips the value set before it came. */
    private class Channel<T> : MutableLiveData<T>() {
        private var version = 0

        override fun setValue(value: T) {
            version++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            val start = version
            super.observe(owner, Observer<T> {
                // Example: a channel at version 3 replays its latest value to a new observer when
                // that observer becomes active. start is 3, so 3 > 3 fails and the value is
                // dropped. The next setValue makes the version 4, and that value gets through.
                if (version > start) {
                    observer.onChanged(it)
                }
            })
        }
    }

    companion object {
        private val INSTANCE by lazy { EventBus() }

        @JvmStatic
        fun getInstance(): EventBus = INSTANCE
    }
}

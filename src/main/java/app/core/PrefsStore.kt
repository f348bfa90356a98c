/*
 * Stores Serializable values under keys prefixed by the runtime class's simple name, which gives
 * each subclass its own named disk and memory caches; settings skip the memory cache.
 */
package app.core

import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.CacheDoubleUtils
import com.blankj.utilcode.util.CacheMemoryUtils
import java.io.Serializable

/**
 * 以类名做前缀的缓存（内存 + 磁盘）读写工具基类。
 */
open class PrefsStore {
    private val tag: String get() = javaClass.simpleName
    private val disk by lazy { CacheDiskUtils.getInstance(tag) }
    private val mem by lazy { CacheMemoryUtils.getInstance(tag, 256) }
    private val pref by lazy { CacheDoubleUtils.getInstance(mem, disk) }

    /**
     * A subclass Foo with key "token" stores under "Foo-token".
     */
    private fun key(k: String) = "${javaClass.simpleName}-$k"

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    fun <T> readValueOrDefault(k: String, def: Any = ""): T = pref.getSerializable(key(k), def) as T
    fun <T> readValue(k: String): T = pref.getSerializable(key(k)) as T
    fun writeValue(value: Serializable, k: String) = pref.put(key(k), value)
    fun <T> readSetting(k: String, def: Any = ""): T = disk.getSerializable(key(k), def) as T
    fun writeSetting(value: Serializable, k: String) = disk.put(key(k), value)
    fun clearPrefs() = pref.clear()
}

package app.core

import d.a.a.c.j
import d.a.a.c.l
import d.a.a.c.n
import java.io.Serializable

/**
 * 以类名做前缀的缓存（内存 + 磁盘）读写工具基类。
 */
open class PrefsStore {
    private val tag: String get() = javaClass.simpleName
    private val disk by lazy { j.o(tag) }
    private val mem by lazy { n.g(tag, 256) }
    private val pref by lazy { l.l(mem, disk) }

    /**
     * Keys are prefixed with the subclass name, so "token" in UserStore becomes "UserStore-token"
     * and subclasses never collide.
     */
    private fun key(k: String) = "${javaClass.simpleName}-$k"

    /**
     * The cast is unchecked, so a wrong T fails where the value is used.
     */
    fun <T> getSave(k: String, def: Any = ""): T? = pref.t(key(k), def) as T?
    fun <T> readPref(k: String): T? = pref.s(key(k)) as T
    fun save(value: Serializable, k: String) = pref.C(key(k), value)
    fun <T> getDiskSave(k: String, def: Any = ""): T? = disk.x(key(k), def) as T?
    fun saveDisk(value: Serializable, k: String) = disk.G(key(k), value)
    fun clearPrefs() = pref.a()
}

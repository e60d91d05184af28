/*
 * handleThrowable logs the throwable and records the object. From then on, isCrashing answers true
 * for that object, and for anything equal to it, until it is garbage collected.
 */
package crashguard

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/**
 * Remembers each object (an instance or a class) that has thrown, so that its callers can stop
 * using it from then on.
 */
object CrashGuard {
    /**
     * Weak keys let recorded objects be collected; the wrapper synchronizes each add and contains.
     */
    private val crashed: MutableSet<Any> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    )

    @JvmStatic
    fun isCrashing(o: Any): Boolean {
        return crashed.contains(o)
    }

    @JvmStatic
    fun handleThrowable(e: Throwable, o: Any) {
        Log.w("CrashGuard", "Suppressing $o after a throwable", e)
        crashed.add(o)
    }
}

/*
 * Parses rules from a server JSON string into one process-wide set. updateRules empties the set,
 * then adds an entry for each top-level object with a non-empty "k", split on commas into parts,
 * with "v" as value. Each getter returns null when CrashGuard flags this instance or class, and
 * hands any throwable to CrashGuard, returning null.
 */
package rules

import crashguard.CrashGuard

import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONException
import org.json.JSONObject

class RuleEntry private constructor(private val key: String, private val parts: List<String>, private val value: String) {

  fun getKey(): String? {
    if (CrashGuard.isCrashing(this)) {
      return null
    }
    return try {
      key
    } catch (e: Throwable) {
      CrashGuard.handleThrowable(e, this)
      null
    }
  }

  fun getParts(): List<String>? {
    if (CrashGuard.isCrashing(this)) {
      return null
    }
    return try {
      // A copy, so callers cannot change the entry's parts.
      ArrayList(parts)
    } catch (e: Throwable) {
      CrashGuard.handleThrowable(e, this)
      null
    }
  }

  fun getValue(): String? {
    if (CrashGuard.isCrashing(this)) {
      return null
    }
    return try {
      value
    } catch (e: Throwable) {
      CrashGuard.handleThrowable(e, this)
      null
    }
  }

  companion object RulesManager {
    /**
     * Copy-on-write lets callers iterate while updateRules clears and refills it.
     */
    private val allRules = CopyOnWriteArraySet<RuleEntry>()

    @JvmStatic
    fun getAllRules(): MutableSet<RuleEntry>? {
      if (CrashGuard.isCrashing(RuleEntry::class.java)) {
        return null
      }
      return try {
        allRules
      } catch (e: Throwable) {
        CrashGuard.handleThrowable(e, RuleEntry::class.java)
        null
      }
    }

    private fun parseRules(rules: JSONObject) {
      val keys = rules.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val rule = rules.optJSONObject(key) ?: continue
        val k = rule.optString("k")
        val v = rule.optString("v")
        if (k.isNotEmpty()) {
          // Example: {"r1":{"k":"a,b","v":"x"}} adds key r1, parts [a, b], value x.
          getAllRules()!!.add(RuleEntry(key, k.split(","), v))
        }
      }
    }

    val keys: Set<String?>
      get() {
        val names = HashSet<String?>()
        for (rule in getAllRules()!!) {
          names.add(rule.getKey())
        }
        return names
      }

    fun copyRules(): Set<RuleEntry> {
      return HashSet(getAllRules()!!)
    }

    fun updateRules(rulesFromServer: String) {
      try {
        // Cleared before parsing, so a string that is not valid JSON leaves the set empty.
        getAllRules()!!.clear()
        parseRules(JSONObject(rulesFromServer))
      } catch (e: JSONException) {
      }
    }
  }
}

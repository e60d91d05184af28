/*
 * Tests RuleEntry's static rule store: parsing rules from JSON, handing out rules that callers
 * cannot change, and CrashGuard's suppression of one rule or of the whole class. The tests share
 * that static state, so each one loads its own rules first.
 */
package rules

import crashguard.CrashGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/**
 * CrashGuard remembers for the whole run, so the test that marks the class itself comes last.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RuleEntryTest {

    @Test
    fun rulesAreParsedFromJson() {
        // Only r1 and r2 become rules: n is not an object and e has an empty k. A rule with no v
        // reads as an empty string.
        RuleEntry.updateRules("""{"r1":{"k":"a,b","v":"x"},"r2":{"k":"c"},"n":1,"e":{"k":"","v":"z"}}""")
        assertEquals(setOf("r1", "r2"), RuleEntry.keys)
        val rules = RuleEntry.copyRules().associateBy { it.getKey() }
        assertEquals(listOf("a", "b"), rules["r1"]!!.getParts())
        assertEquals("x", rules["r1"]!!.getValue())
        assertEquals("", rules["r2"]!!.getValue())
        (rules["r1"]!!.getParts() as MutableList<String>).clear()
        assertEquals(listOf("a", "b"), rules["r1"]!!.getParts())

        // Malformed JSON leaves an empty, non-null rule set, not the previous rules.
        RuleEntry.updateRules("{not json")
        assertTrue(RuleEntry.getAllRules()!!.isEmpty())
    }

    @Test
    fun suppressionByCrashGuardLasts() {
        RuleEntry.updateRules("""{"r1":{"k":"a","v":"x"},"r2":{"k":"b","v":"y"}}""")
        val crashed = RuleEntry.copyRules().first { it.getKey() == "r1" }
        CrashGuard.handleThrowable(IllegalStateException(), crashed)
        // The crashed rule's fields are blanked in place, and its key stays in keys as null.
        assertNull(crashed.getKey())
        assertNull(crashed.getParts())
        assertNull(crashed.getValue())
        assertEquals(setOf(null, "r2"), RuleEntry.keys)

        CrashGuard.handleThrowable(IllegalStateException(), RuleEntry::class.java)
        assertNull(RuleEntry.getAllRules())
    }
}

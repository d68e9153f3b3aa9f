/*
 * Checks that SemanticVersion.parse rejects versions without three numeric parts, trims spaces,
 * and that compareWith puts pre-releases below their release and ignores build metadata.
 */
package app.update2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemanticVersionTest {
    @Test
    fun parsesOnlyFullVersionsAndOrdersPreReleasesBelowReleases() {
        assertNull(SemanticVersion.parse("1.10"))
        assertNull(SemanticVersion.parse("1.2.x"))
        val beta = SemanticVersion.parse(" 1.3.0-beta.2+130 ")!!
        assertEquals(listOf(Identifier(0, "beta", false), Identifier(2, "2", true)), beta.preReleaseIdentifiers)
        val ordered = listOf("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0", "1.2.0", "1.10.0")
            .map { SemanticVersion.parse(it)!! }
        // Each adjacent pair is checked both ways, so numeric parts compare as numbers: beta.2
        // sorts below beta.11, and 1.2.0 below 1.10.0.
        ordered.zipWithNext().forEach { (lower, higher) -> assertTrue("$lower < $higher", lower.compareWith(higher) < 0 && higher.compareWith(lower) > 0) }
        assertEquals(0, SemanticVersion.parse("2.0.0+5")!!.compareWith(SemanticVersion.parse("2.0.0")!!))
    }
}

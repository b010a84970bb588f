/*
 * Checks that RedPacketDetailActivityAddType1 and 2 return the value they were built with,
 * whatever the model or position, even -1.
 */
package io.openim.android.ouiconversation.ui.red

import org.junit.Assert.assertEquals
import org.junit.Test

class RedPacketDetailActivityAddTypeTest {
    @Test
    fun givesBackItsLayoutForAnyModelAndPosition() {
        assertEquals(7, RedPacketDetailActivityAddType1(7).invoke("model", 3))
        assertEquals(9, RedPacketDetailActivityAddType2(9).invoke(Any(), -1))
    }
}

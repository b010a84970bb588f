package io.openim.android.ouiconversation.ui.red

import kotlin.jvm.internal.Lambda

// Yields the same item layout for every model and position
class RedPacketDetailActivityAddType1(private val layout: Int) : Lambda<Int>(2), Function2<Any, Int, Int> {
    /**
     * Arity 2 passed to Lambda must match these two ignored parameters.
     */
    override fun invoke(p1: Any, p2: Int): Int {
        return layout
    }
}

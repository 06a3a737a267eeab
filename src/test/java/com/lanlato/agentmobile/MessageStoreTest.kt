/*
 * Checks MessageStore on its own: ordering, replacing a known id, the cap of 100 entries, and
 * saving to and reloading from shared preferences. Each test starts from an uninitialised, empty
 * store and then initialises it with the application, so changes are written to disk.
 */
package com.lanlato.agentmobile

import com.lanlato.agentmobile.data.MessageStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun ids() = MessageStore.messagesFlow.value.map { it.id }

    @Before
    fun setUp() {
        resetStore()
        MessageStore.init(app)
    }

    @Test
    fun newMessagesGoOnTopKnownIdsAreReplacedInPlaceAndAtMost100AreKept() {
        MessageStore.addMessage(message("a", 1))
        MessageStore.addMessage(message("b", 2))
        MessageStore.addMessage(message("c", 3))
        // b is replaced in place with its new title and stays second, even though its timestamp 9
        // is now the newest.
        MessageStore.addMessage(message("b", 9).copy(title = "updated"))
        assertEquals(listOf("c", "b", "a"), ids())
        assertEquals("updated", MessageStore.messagesFlow.value[1].title)

        (1..101).forEach { MessageStore.addMessage(message("m$it", it.toLong())) }
        assertEquals(100, ids().size)
        assertEquals("m101", ids().first())
        assertEquals("m2", ids().last())
    }

    @Test
    fun setAllOrdersNewestFirstAndKeepsTheNewest100() {
        // Even numbers get ten times their value and odd numbers keep their own, so m120's 1200 is
        // the highest stamp. setAll then sorts the stamps in descending order before cutting the
        // list to 100.
        MessageStore.setAll((1..120).map { message("m$it", if (it % 2 == 0) it * 10L else it.toLong()) })
        assertEquals(100, ids().size)
        val stamps = MessageStore.messagesFlow.value.map { it.timestamp }
        assertEquals(stamps.sortedDescending(), stamps)
        assertEquals(1200L, stamps.first())
    }

    @Test
    fun messagesAreReloadedOnTheFirstInitOfANewStartAndClearEmptiesTheDisk() {
        MessageStore.addMessage(message("a", 1, link = "https://example.com/a"))
        MessageStore.addMessage(message("b", 2))
        val saved = MessageStore.messagesFlow.value

        // Simulates a new process; the following init reads back exactly the two saved messages.
        resetStore()
        MessageStore.init(app)
        assertEquals(saved, MessageStore.messagesFlow.value)

        // Called while prefs is set, so the cached list on disk is removed too, and the next start
        // finds nothing.
        MessageStore.clear()
        resetStore()
        MessageStore.init(app)
        assertEquals(emptyList<String>(), ids())
        assertNull(app.getSharedPreferences("agent_mobile_prefs", 0).getString("cached_messages", null))
    }
}

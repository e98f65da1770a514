/*
 * Runs RealtimeClient against TestBackend with a 20 ms interval and records what each callback
 * receives. It then stops the client and checks that polling has ended.
 */
package app.weldario.chat.data

import android.os.Looper
import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeClientTest {
    private val backend = TestBackend().start()

    @After fun tearDown() = backend.stop()

    private fun idleFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitUntil { System.currentTimeMillis() > end } }

    @Test fun newOrChangedRowsOnceOnMainThread_statusOnce_noPollsAfterStop() {
        // Poll n answers ids n..1, newest first as asked; id 1 is recalled from the second poll on.
        backend.on("GET /rest/v1/messages") {
            // The call being answered is already recorded, so the first poll sees n = 1 and
            // answers only id 1.
            val n = backend.calls("GET", "/rest/v1/messages").size
            json((n downTo 1).joinToString(",", "[", "]") { i -> """{"id":$i,"content":"a：m$i","deleted":${i == 1 && n > 1}}""" })
        }
        val ids = mutableListOf<Long>()
        val deleted = mutableListOf<Boolean?>()
        val onMain = mutableListOf<Boolean>()
        val status = mutableListOf<Boolean>()
        val rt = RealtimeClient(SupabaseApi(), intervalMs = 20)
        rt.onMessage = { ids += it.id; deleted += it.deleted; onMain += Looper.myLooper() == Looper.getMainLooper() }
        rt.onStatus = { status += it }
        rt.start()
        waitUntil { ids.size >= 5 }
        rt.stop()
        idleFor(100) // a poll already in flight may still arrive
        val polls = backend.calls.size
        idleFor(300)
        assertEquals(polls, backend.calls.size)
        // fetchMessages returns rows oldest first. Poll 1 delivers id 1. Poll 2 delivers id 1
        // again, because it is now deleted and so changed, and then id 2. Each later poll delivers
        // only its new id, which gives 1, 1, 2, 3 and onward.
        assertEquals(listOf(1L) + (1L until ids.size), ids)
        assertEquals(listOf(false, true) + List(ids.size - 2) { false }, deleted)
        assertEquals(List(ids.size) { true }, onMain)
        // Every poll succeeds, so the status is reported once, on the first poll.
        assertEquals(listOf(true), status)
    }
}

/*
 * Polls SupabaseApi.fetchMessages in a background loop and passes on rows whose id is new or whose
 * row differs from the last copy seen. Both callbacks run on the main thread. start launches at
 * most one loop and stop cancels it. seen is kept across a stop, so a later start delivers only
 * rows that changed since.
 */
package app.weldario.chat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 消息增量推送：每隔几秒拉取一次消息，把新的或与上次推送的版本不同的（按 id）在主线程交给 onMessage；
 * 连接状态变化时调用 onStatus。
 */
class RealtimeClient(private val api: SupabaseApi, private val intervalMs: Long = 3000L) {

    var onMessage: (ChatMessage) -> Unit = {}
    var onStatus: (connected: Boolean) -> Unit = {}

    private val seen = HashMap<Long, ChatMessage>()
    private var job: Job? = null

    fun start() {
        if (job != null) return
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Stays null until the first poll, so that poll always reports a status, connected or
            // not.
            var connected: Boolean? = null
            while (isActive) {
                val fresh = try {
                    // put returns the previous row for the id. That is null for a new id and an
                    // equal row when nothing changed, so only new or changed rows pass.
                    api.fetchMessages().filter { seen.put(it.id, it) != it }
                } catch (e: Exception) {
                    null
                }
                withContext(Dispatchers.Main) {
                    if ((fresh != null) != connected) {
                        connected = fresh != null
                        onStatus(fresh != null)
                    }
                    fresh?.forEach { onMessage(it) }
                }
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

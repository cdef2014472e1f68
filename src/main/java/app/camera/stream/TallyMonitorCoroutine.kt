package app.camera.stream

import com.norteza.ndi.hxcam.ndi.NDIHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/** Launched beside [ConnectionMonitor]: posts the sender's tally, composed by the handler, to its status. */
class TallyMonitorCoroutine(private val handler: NDIHandler, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    // Each poll blocks in the sender for up to a second, so the loop runs on the threads meant for blocking.
    override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.IO) {
        var posted: Int? = null
        while (scope.isActive) {
            // A failed poll is ignored and retried on the next pass.
            runCatching {
                val state = handler.getTally(1000)
                if (state != posted) {
                    handler.status.postValue(state)
                    posted = state
                }
            }
        }
    }
}

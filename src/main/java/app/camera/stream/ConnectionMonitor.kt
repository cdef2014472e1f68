/*
 * Polls the NDI handler's connection count about once a second while the launching scope is
 * active, and stores each result in handler.connectionCount.
 */
package app.camera.stream

import com.norteza.ndi.hxcam.ndi.NDIHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.Continuation

/** Launched as a coroutine body: invoking it runs [monitor] in the launching scope. */
class ConnectionMonitor(private val handler: NDIHandler, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = monitor(scope)

    suspend fun monitor(scope: CoroutineScope) {
        while (scope.isActive) {
            // runCatching also swallows the cancellation thrown by delay, so the loop exits only
            // on the isActive check.
            runCatching {
                handler.connectionCount = handler.getConnectionCount(1000)
                delay(1000)
            }
        }
    }
}

package app.camera.stream

import com.norteza.ndi.hxcam.ndi.NDIHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ConnectionMonitor(private val handler: NDIHandler) {
    suspend fun monitor(scope: CoroutineScope) {
        while (scope.isActive) {
            // A failed poll is ignored and retried on the next pass, about once per second.
            runCatching {
                handler.connectionCount = handler.getConnectionCount(1000)
                delay(1000)
            }
        }
    }
}

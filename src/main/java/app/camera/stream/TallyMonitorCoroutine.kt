package app.camera.stream

import com.norteza.ndi.hxcam.ndi.NDIHandler
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class TallyMonitorCoroutine(private val handler: NDIHandler, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}

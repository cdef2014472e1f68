package app.camera.gesture

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Installs itself as the view's click, long-click and touch listener. A tap runs clickListener
 * once. A long press repeats every delayMillis until the finger lifts or the gesture is cancelled.
 */
class RepeatableButtonHelper(
    private val view: View,
    private val delayMillis: Long,
    private val clickListener: View.OnClickListener,
    private val repeatAction: (() -> Unit)?
) : View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private var repeatJob: Job? = null

    init {
        view.setOnClickListener(this)
        view.setOnLongClickListener(this)
        view.setOnTouchListener(this)
    }

    fun setRepeating(repeating: Boolean) {
        if (repeating) {
            // Cancelling the old job first keeps a second long press from running two loops at
            // once.
            repeatJob?.cancel()
            // The loop runs on the main thread, so each tick may touch the view.
            repeatJob = CoroutineScope(Job() + Dispatchers.Main).launch {
                while (isActive) {
                    if (repeatAction == null || repeatAction.invoke() == null) {
                        // Trigger the click
                        clickListener.onClick(view)
                    }
                    delay(delayMillis)
                }
            }
        } else {
            clickListener.onClick(view)
        }
    }

    override fun onClick(v: View?) {
        setRepeating(false)
    }

    override fun onLongClick(v: View?): Boolean {
        setRepeating(true)
        // Returning true consumes the long press, so releasing the finger does not also deliver a
        // normal click.
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // forwards event to view, then stops repeating and consumes the event once the touch is released
        view?.onTouchEvent(motionEvent)
        // ACTION_UP, or ACTION_CANCEL when the gesture is taken away, stops the loop.
        if (motionEvent?.action == MotionEvent.ACTION_UP || motionEvent?.action == MotionEvent.ACTION_CANCEL) {
            repeatJob?.cancel()
            return true
        }
        return false
    }
}

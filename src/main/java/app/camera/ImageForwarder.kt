/*
 * Forwards camera frames from an ImageReader to an ImageWriter while the running flag is set. Each
 * frame is first sent to the capturer's pgm and pvw outputs, may have its timestamp shifted, and
 * is then either copied plane by plane into a dequeued writer image or queued to the writer
 * directly. The reader, writer and handler thread are public fields, and release tears all three
 * down.
 */
package app.camera

import android.media.Image
import android.media.ImageReader
import android.media.ImageWriter
import android.os.HandlerThread
import android.os.SystemClock
import app.camera.fragment.AppLogger
import app.camera.fragment.DeviceProfiles
import app.camera.stream.SplitImageCapturer
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class ImageForwarder(val capturer: SplitImageCapturer) :
    ImageReader.OnImageAvailableListener {
    var imageWriter: ImageWriter? = null
    var imageReader: ImageReader? = null
    var handlerThread: HandlerThread? = null
    var elapsedTimestamps = false

    val running = AtomicBoolean(false)

    override fun onImageAvailable(reader: ImageReader) {
        // Frames that arrive while running is false are never acquired, so they are not forwarded.
        if (!running.get()) return

        var image: Image? = null
        try {
            // acquireLatestImage skips older pending frames and returns null when none is ready.
            image = reader.acquireLatestImage() ?: return
            capturer.pgmOutput?.sendFrame(image)
            capturer.pvwOutput?.sendFrame(image)

            if (DeviceProfiles.selectedDevice.normaliseTimestamps && elapsedTimestamps) {
                // Makes the timestamp relative to now, e.g. 5_000_000_000 minus 5_020_000_000
                // gives -20_000_000.
                image.timestamp -= SystemClock.elapsedRealtimeNanos()
            }

            writeImage(image)
        } catch (e: Exception) {
            AppLogger.INSTANCE.error("CameraFragment.prepAltImageCapture", e)
            // On failure, closing the image returns its buffer to the reader.
            image?.close()
        } catch (e: Throwable) {
            image?.close()
            throw e
        }
    }

    fun writeImage(image: Image) {
        when {
            DeviceProfiles.selectedDevice.copyImageBuffer -> {
                val inputImage = imageWriter?.dequeueInputImage()
                if (inputImage != null) {
                    // Copies only the planes both images share, e.g. 3 source and 1 target planes
                    // gives 1.
                    val count = min(image.planes.size, inputImage.planes.size)
                    for (i in 0 until count) {
                        inputImage.planes[i].buffer.apply {
                            (put((image.planes[i].buffer as Buffer).rewind() as ByteBuffer) as Buffer).rewind()
                        }
                    }
                    inputImage.timestamp = image.timestamp
                    imageWriter!!.queueInputImage(inputImage)
                }
            }

            imageWriter != null -> {
                // The writer takes ownership of the image, so it is not closed here.
                imageWriter!!.queueInputImage(image)
                return
            }
        }
        // Reached after a copy or when there is no writer, so the source frame is released.
        image.close()
    }

    fun release() {
        // Cleared first so frames arriving during teardown are ignored.
        running.set(false)
        imageReader?.close()
        imageReader = null
        imageWriter?.close()
        imageWriter = null
        handlerThread?.quit()
    }
}

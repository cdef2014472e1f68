/*
 * Wraps an Android AVC encoder whose output goes to an NDI handler; input comes from a codec-owned
 * Surface or from camera Images copied in by sendFrame. startVideo builds the format, picks
 * bitrate and AVC profile, and starts the codec with retries, with its callbacks on a dedicated
 * HandlerThread. Input buffer indices from the callbacks pass through frameQueue to sendFrame.
 * Output callbacks pass codec-config buffers to setVideoConfig and later frames to sendFrame. The
 * running flag gates both input and output, and stopVideo cancels the monitor, ends input, stops
 * and releases the codec and clears the queue.
 */
package app.camera.stream

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.camera.CameraProfile
import app.camera.CaptureSurface
import app.camera.fragment.AppLogger
import com.norteza.ndi.hxcam.ndi.NDIHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance drives one codec at a time; startVideo on a started encoder first tears the old
 * codec down through stopVideo.
 */
class VideoEncoder(
	@JvmField val ndiHandler: NDIHandler,
	@JvmField val profileId: Int,
	val name: String
) : MediaCodec.Callback() {
	/**
	 * Created by startVideo and set to null at the end of stopVideo.
	 */
	var videoCodec: MediaCodec? = null
	/**
	 * Non-null only in surface mode; sendFrame requires it to be null, and stopVideo uses it to
	 * decide whether to signal end of input.
	 */
	var inputSurface: Surface? = null
	/**
	 * Set only after the codec has started, and cleared by stopVideo before flushing, so callbacks
	 * that arrive while stopping are ignored.
	 */
	val running = AtomicBoolean(false)
	val codecStarted = AtomicBoolean(false)
	/**
	 * Indices are valid only for the codec that issued them, which is why stopVideo clears the
	 * queue.
	 */
	val frameQueue = LinkedBlockingQueue<Int>()
	/**
	 * Zero-capacity buffer sent with size 0 in place of encoded data whenever the handler asks for
	 * empty frames.
	 */
	val emptyBuffer = ByteBuffer.allocateDirect(0)
	/**
	 * Output frames that arrive before a codec-config buffer are released without being sent.
	 */
	var headerSent = false
	var profile: CameraProfile? = null
	/**
	 * Read from the started codec's input format; while null, sendFrame refuses every frame.
	 */
	var colourFormat: Int? = null
	var keyFrameMonitorJob: Job? = null
	/**
	 * Codec callbacks run on this thread's looper, not on the thread that calls startVideo.
	 */
	var processingThread: HandlerThread? = null

	val isRunning: Boolean get() = running.get()
	val isCodecStarted: Boolean get() = codecStarted.get()

	/**
	 * Returns true only when a frame was written into an input buffer and queued. It returns false
	 * in surface mode, before start, when no buffer frees up within 2 ms, or on any error.
	 */
	fun sendFrame(image: Image): Boolean {
		// Running in manual mode with a configured profile and colour format
		if (
			isRunning &&
			inputSurface == null &&
			profile != null &&
			colourFormat != null
		) {
			// A different plane count is only logged; the code still reads planes 0 to 2.
			if (image.planes.size != 3) {
				logWarn("NDIVideoEncoder($name).sendFrame unable to process ${image.planes.size} planes")
			}
			// The polled input buffer index, put back into the queue if the frame fails.
			var polledIndex: Int? = null
			try {
				// A null poll result means no free input buffer, so the frame is dropped and false
				// is returned.
				frameQueue
					.poll(2, TimeUnit.MILLISECONDS)
					?.let { inputBufferId ->
						polledIndex = inputBufferId
						videoCodec!!.getInputBuffer(inputBufferId)?.let { inputBuffer ->
							val yPlane = image.planes[0]
							val uPlane = image.planes[1]
							val vPlane = image.planes[2]
							val yBuffer = yPlane.buffer
							val yStride = yPlane.rowStride
							val uBuffer = uPlane.buffer
							val vBuffer = vPlane.buffer
							val uvStride = uPlane.rowStride
							val uvPixelStride = uPlane.pixelStride
							val width = image.width
							val height = image.height
							// Writes the source planes, with their strides and source size, into
							// the codec buffer at the profile's size and in the codec's reported
							// colour format.
							ndiHandler.processI420(
								yBuffer,
								yStride,
								uBuffer,
								vBuffer,
								uvStride,
								uvPixelStride,
								width,
								height,
								inputBuffer,
								profile!!.size.width,
								profile!!.size.height,
								colourFormat!!
							)
							// The whole buffer capacity is queued as the frame's length. The
							// timestamp goes from nanoseconds to microseconds, so 33,366,000 ns
							// becomes 33,366 µs.
							videoCodec!!.queueInputBuffer(
								inputBufferId,
								0,
								inputBuffer.capacity(),
								TimeUnit.NANOSECONDS.toMicros(image.timestamp),
								0
							)
							return true
						}
					}
				return false
			} catch (_: IllegalStateException) {
				// Raised by codec calls made outside the executing state; the frame counts as
				// dropped.
				logError("NDIVideoEncoder($name).sendFrame IllegalStateException")
				return false
			} catch (ex: Exception) {
				// Puts the index back in the queue so a later frame can still use that input
				// buffer.
				polledIndex?.let { frameQueue.add(it) }
				logError("NDIVideoEncoder($name).sendFrame ${image.width}x${image.height}", ex)
				return false
			}
		}
		return false
	}

	/**
	 * A non-null onSurfaceReady selects surface mode; null selects manual mode fed through
	 * sendFrame. Returns true only once the codec has started and running is set.
	 */
	fun startVideo(
		profile: CameraProfile,
		onSurfaceReady: ((CaptureSurface) -> Unit)?
	): Boolean {
		try {
			if (videoCodec != null) {
				stopVideo()
			}
			headerSent = false
			logDebug("Configuring video encoder $name for $profile")
			this.profile = profile
			val format = profile.createMediaFormat().apply {
				setInteger(
					MediaFormat.KEY_COLOR_FORMAT,
					if (onSurfaceReady != null)
						MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
					else
						MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
				)
			}
			// When no encoder matches the format, encoderName is null and the method falls through
			// to return false.
			val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
			val encoderName = codecList.findEncoderForFormat(format)
			logDebug("NDIVideoEncoder($name): Codec $encoderName selected")
			if (encoderName != null) {
				videoCodec = MediaCodec.createByCodecName(encoderName)
				format.apply {
					setInteger(MediaFormat.KEY_PRIORITY, 0)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						setInteger(MediaFormat.KEY_LATENCY, 0)
					}
					setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
					// AVC capabilities supply both the bitrate range and the profile list checked
					// below.
					val videoCapabilities = videoCodec!!.codecInfo.getCapabilitiesForType(
						MediaFormat.MIMETYPE_VIDEO_AVC
					)
					val calculatedBitRate =
						ndiHandler.calculateBitrate(
							profileId,
							profile.size.width,
							profile.size.height,
							profile.frameRate.numerator,
							profile.frameRate.denominator
						)
					// Clamps the handler's figure into the encoder's range, so 50,000,000 against
					// an upper bound of 40,000,000 gives 40,000,000.
					val bitRate =
						videoCapabilities.videoCapabilities.bitrateRange.clamp(
							calculatedBitRate
						)
					// A non-positive calculated rate leaves the bitrate the profile's format
					// already carries.
					if (calculatedBitRate > 0) {
						setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
					}
					logDebug(
						"NDIVideoEncoder($name): Codec $encoderName at bitrate $bitRate bit/s adjusted from $calculatedBitRate bit/s"
					)
					setInteger(
						MediaFormat.KEY_I_FRAME_INTERVAL,
						profile.iFrameInterval
					)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
						setFloat(
							MediaFormat.KEY_MAX_FPS_TO_ENCODER,
							profile.frameRate.toFloat()
						)
					}
					setLong(MediaFormat.KEY_DURATION, Long.MAX_VALUE)
					// Try and get High profile
					val profileList = videoCapabilities.profileLevels
					// Prefers High, then Main; if neither is listed, 0 aborts the start.
					val avcProfile = if (profileList.none { it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh }) {
						// Not High so fall back to Main if capable
						if (profileList.any { it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain }) {
							MediaCodecInfo.CodecProfileLevel.AVCProfileMain
						} else {
							0
						}
					} else {
						MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
					}
					if (avcProfile == 0) {
						logError("NDIVideoEncoder($name): No supported profile found")
						return false
					} else {
						setInteger(
							MediaFormat.KEY_PROFILE,
							avcProfile
						)
						// The level comes from the profile as is and is not checked against the
						// capability list.
						setInteger(
							MediaFormat.KEY_LEVEL,
							profile.avcLevelId
						)
						logDebug(
							"NDIVideoEncoder($name): AVCProfile $avcProfile AVCLevel ${profile.avcLevelId}"
						)
					}
				}
				processingThread = HandlerThread("VideoProcessorThread$name")
				processingThread!!.start()
				videoCodec!!.setCallback(
					this,
					Handler(processingThread!!.looper)
				)
				// Retry starting the codec a few times before giving up
				for (i in 0 until 10) {
					logDebug("NDIVideoEncoder($name): Attempting to start video codec attempt $i")
					if (tryStartCodec(format, (onSurfaceReady != null))) {
						break
					}
					Thread.sleep(100)
				}
				if (!isCodecStarted) {
					logError("NDIVideoEncoder($name): Video codec failed to start")
					return false
				} else {
					logDebug("NDIVideoEncoder($name): Video codec started")
				}
				// A missing colour format key yields null rather than failing the start.
				colourFormat = videoCodec!!.inputFormat.runCatching {
					getInteger(MediaFormat.KEY_COLOR_FORMAT)
				}.getOrNull()
				logDebug(
					"NDIVideoEncoder($name): ${profile.size.width}x${profile.size.height} at" +
							" ${profile.frameRate.toFloat()} with colour format $colourFormat"
				)
				// Set before the surface is handed over, since the caller may draw into it at once
				// and the codec config that follows must not be dropped.
				running.set(true)
				StringBuilder().apply {
					append("NDIVideoEncoder(")
					append(name)
					if (onSurfaceReady != null) {
						append("): Operating in surface callback mode")
						// inputSurface is non-null here because tryStartCodec created it in
						// surface mode.
						onSurfaceReady(CaptureSurface(name, inputSurface!!))
					} else {
						append("): Operating in manual mode")
					}
					logDebug(this.toString())
				}
				return true
			}
		} catch (ex: Exception) {
			logError("NDIVideoEncoder($name).startVideo", ex)
		}
		return false
	}

	/**
	 * Requests a sync frame from the encoder; with no codec nothing is sent, yet success is still
	 * logged.
	 */
	fun yieldKeyFrame() {
		runCatching {
			videoCodec?.setParameters(syncFrameParams)
		}.onSuccess {
			logDebug("NDIVideoEncoder($name).yieldKeyFrame")
		}.onFailure {
			logError("NDIVideoEncoder($name).yieldKeyFrame", it)
		}
	}

	override fun onOutputBufferAvailable(
		codec: MediaCodec,
		index: Int,
		info: MediaCodec.BufferInfo
	) {
		// Output that arrives after stopVideo has begun is ignored.
		if (!isRunning) {
			return
		}
		try {
			codec.getOutputBuffer(index)?.let { buffer ->
				buffer.applyInfo(info)
				if ((info.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0) {
					logWarn("Encoder $name received partial frame")
				}
				// For AVC, codec-config buffers carry the stream headers, which go to the handler
				// before any frame.
				if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					val width = profile!!.size.width
					val height = profile!!.size.height
					val fpsNum = profile!!.frameRate.numerator
					val fpsDen = profile!!.frameRate.denominator
					logWarn(
						"Encoder $name received codec config profileId $profileId" +
								" info offset ${info.offset}" +
								" info size ${info.size}" +
								" resolution $width $height" +
								" fps $fpsNum/$fpsDen"
					)
					ndiHandler.setVideoConfig(
						profileId,
						buffer,
						info.size,
						width,
						height,
						fpsNum,
						fpsDen
					)
					// Each config buffer launches a new monitor; the field holds only the latest
					// job.
					headerSent = true
					// Kept so stopVideo can cancel and join the monitor before the codec is
					// released.
					// It blocks in needKeyFrame, so it runs on the IO threads.
					@Suppress("UNCHECKED_CAST")
					keyFrameMonitorJob = GlobalScope.launch(
						Dispatchers.IO, block = KeyFrameMonitor(this@VideoEncoder, null) as suspend CoroutineScope.() -> Unit
					)
				} else {
					if (headerSent) {
						if (!headerSent) {
							logWarn("Profile $name has not sent header")
						}
						// Frames are sent only after the header. The key-frame flag is taken from
						// the buffer flags, and the timestamp goes from microseconds to
						// nanoseconds: 33,366 µs becomes 33,366,000 ns.
						ndiHandler.sendFrame(
							profileId,
							if (ndiHandler.shouldSendEmptyFrame()) emptyBuffer else buffer,
							if (ndiHandler.shouldSendEmptyFrame()) 0 else info.size,
							(info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
							TimeUnit.MICROSECONDS.toNanos(info.presentationTimeUs)
						)
					}
				}
				// After running is cleared the codec may already be flushed or released, so the
				// buffer is not handed back.
				if (isRunning) {
					codec.releaseOutputBuffer(index, false)
				}
			}
		} catch (ex: Exception) {
			logError("NDIVideoEncoder($name).onOutputBufferAvailable", ex)
		}
	}

	/**
	 * Each step catches and logs its own failure so later steps still run, and every step is
	 * null-guarded, so calling this on an encoder that never started does nothing harmful.
	 */
	fun stopVideo() {
		try {
			// runBlocking lets the caller's thread wait until the monitor has finished before the
			// codec it uses is released.
			runBlocking {
				keyFrameMonitorJob?.cancel()
				keyFrameMonitorJob?.join()
				if (inputSurface != null) {
					videoCodec?.let { codec ->
						runCatching {
							codec.signalEndOfInputStream()
						}.exceptionOrNull()?.let { ex ->
							logError("NDIVideoEncoder($name).stopVideo.signalEndOfInputStream", ex)
						}
					}
					inputSurface?.let { surface ->
						runCatching {
							surface.release()
						}.exceptionOrNull()?.let { ex ->
							logError("NDIVideoEncoder($name).stopVideo.release", ex)
						}
					}
					inputSurface = null
				}
				running.set(false)
				if (isCodecStarted) {
					videoCodec?.let { codec ->
						runCatching {
							codec.flush()
						}.exceptionOrNull()?.let { ex ->
							logError("NDIVideoEncoder($name).stopVideo.flush", ex)
						}
					}
					videoCodec?.let { codec ->
						runCatching {
							codec.stop()
						}.exceptionOrNull()?.let { ex ->
							logError("NDIVideoEncoder($name).stopVideo.stop", ex)
						}
					}
					codecStarted.set(false)
				}
				videoCodec?.let { codec ->
					runCatching {
						codec.release()
					}.exceptionOrNull()?.let { ex ->
						logError("NDIVideoEncoder($name).stopVideo.release", ex)
					}
				}
				// A fresh thread is created on every startVideo.
				processingThread?.quit()
				videoCodec = null
				frameQueue.clear()
				logDebug("NDIVideoEncoder($name).stopVideo OK")
			}
		} catch (ex: Exception) {
			logError("NDIVideoEncoder($name).stopVideo", ex)
		}
	}

	/**
	 * Tears down any earlier surface and started codec, then configures and starts. Returns false
	 * only for a recoverable CodecException; every other failure is rethrown to startVideo.
	 */
	fun tryStartCodec(
		format: MediaFormat,
		hasSurface: Boolean
	): Boolean =
		try {
			// Release any existing input surface
			inputSurface?.let {
				videoCodec!!.runCatching {
					signalEndOfInputStream()
				}.exceptionOrNull()?.let { ex ->
					logError("NDIVideoEncoder($name) restart signalEndOfInputStream", ex)
				}
				inputSurface?.let { surface ->
					surface.runCatching {
						release()
					}.exceptionOrNull()?.let { ex ->
						logError("NDIVideoEncoder($name) restart surface release", ex)
					}
				}
				inputSurface = null
			}
			// Stop any running encoder
			if (isCodecStarted) {
				with(videoCodec!!) {
					runCatching {
						flush()
					}.exceptionOrNull()?.let { ex ->
						logError("NDIVideoEncoder($name) restart flush", ex)
					}
					runCatching {
						stop()
					}.exceptionOrNull()?.let { ex ->
						logError("NDIVideoEncoder($name) restart stop", ex)
					}
				}
				codecStarted.set(false)
			}
			videoCodec!!.run {
				// configure needs the codec in its uninitialized state, which is why a started
				// codec is stopped first.
				configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
				if (hasSurface) {
					// The input surface must be created after configure and before start.
					inputSurface = videoCodec!!.createInputSurface()
				}
				start()
				codecStarted.set(true)
				true
			}
		} catch (ex: MediaCodec.CodecException) {
			if (ex.isRecoverable) {
				logError("NDIVideoEncoder($name).startVideo recoverable codec exception", ex)
				// Stopping returns the codec to the uninitialized state for the next configure.
				videoCodec!!.runCatching { stop() }
				false
			} else if (ex.isTransient) {
				logError("NDIVideoEncoder($name).startVideo transient codec exception", ex)
				throw ex
			} else {
				throw ex
			}
		}

	override fun onError(codec: MediaCodec, ex: MediaCodec.CodecException) {
		logError("NDIVideoEncoder($name).onError", ex)
	}

	/**
	 * Runs on the processing thread; sendFrame consumes each index once.
	 */
	override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
		frameQueue.add(index)
	}

	/**
	 * Stream configuration is taken from codec-config buffers, so format changes need no handling
	 * here.
	 */
	override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}

	/** Limits the buffer to the codec's output: from the info's offset, its size long. */
	private fun ByteBuffer.applyInfo(info: MediaCodec.BufferInfo) {
		// The limit is set before the position because a position past the old limit throws;
		// offset 0 and size 1200 give position 0 and limit 1200.
		limit(info.offset + info.size)
		position(info.offset)
	}

	private fun logDebug(message: String) = AppLogger.debug(AppLogger.INSTANCE, message, null, 2)

	private fun logWarn(message: String) = AppLogger.warn(AppLogger.INSTANCE, message, null, 2)

	private fun logError(message: String, ex: Throwable? = null) = AppLogger.INSTANCE.error(message, ex)

	companion object {
		// One shared Bundle is reused by every yieldKeyFrame call on any encoder.
		val syncFrameParams = Bundle().apply {
			putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
		}
	}
}

/*
 * Hosts the camera screen and decides whether it can be shown. onCreate loads logging and
 * preferences, onStart checks permissions through requestPermissions, and onResume enumerates the
 * device cameras once cameraSetupPending is set. The cameras that pass are kept in the shared
 * cameraInfos list, and then CameraFragment is shown, or a dialog lists the incompatible cameras
 * or reports that none are usable. The order of the calls matters: requestPermissions is the only
 * place that sets cameraSetupPending, and onResume does nothing further until that flag is set and
 * no fragment is held.
 */
package com.norteza.ndi.hxcam

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import app.camera.fragment.AppLogger
import app.camera.fragment.CameraFragment
import app.camera.fragment.PrefsStore
import app.camera.CameraInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * RECORD_AUDIO is the one permission requestPermissions tolerates being missing; if CAMERA
         * or WRITE_EXTERNAL_STORAGE is missing, camera setup is held back until the permissions
         * are requested again.
         */
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        @JvmField
        val cameraInfos = ArrayList<CameraInfo>()
    }

    /**
     * Set only in requestPermissions and never reset here; the cameraFragment null check in
     * onResume is what stops setup from running again.
     */
    private var cameraSetupPending = false

    private var cameraFragment: CameraFragment? = null

    /**
     * Runs when the activity object is constructed, so the native libraries are loaded before
     * onCreate or any later lifecycle call.
     */
    init {
        System.loadLibrary("ndi")
        System.loadLibrary("ndihandler")
        System.loadLibrary("yuv")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first external files directory can be null when that storage is unavailable, and
        // then no log file is configured.
        val logDir = getBaseContext().getExternalFilesDirs(null)[0]
        if (logDir != null) {
            val logFile = java.io.File(logDir.path, "NDIHXCameraLog.txt")
            AppLogger.logFile = logFile
            // writeText overwrites the file, so each onCreate starts the log again with this
            // single header line.
            logFile.writeText("NDIHXCamera\n")
        }

        val nsdManager = getSystemService<NsdManager>()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        PrefsStore.prefs = getPreferences(Context.MODE_PRIVATE)

        setContentView(R.layout.activity_main)

        hideSystemUi()
    }

    override fun onResume() {
        if (cameraSetupPending && cameraFragment == null) {
            // Landscape is locked before any fragment is looked up or shown.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            // Recovers a fragment the fragment manager has already restored, using the same tag
            // that showCameraFragment commits with.
            cameraFragment = supportFragmentManager.findFragmentByTag(CameraFragment::class.simpleName) as? CameraFragment

            val incompatibleCameras = mutableListOf<String>()

            val cameraManager = getSystemService<CameraManager>()!!
            val cameraIds = cameraManager.cameraIdList

            // Cleared first so that a repeated setup does not append the same cameras twice.
            cameraInfos.clear()

            if (cameraIds.isNotEmpty()) {

                // We know we have at least one camera, check that at least one has the sizes we need
                cameraIds.forEach { cameraId ->
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    // The index is the count of cameras accepted so far, not the position in
                    // cameraIds. For example, if camera "0" is rejected and camera "1" is
                    // accepted, both get index 0, and camera "1" sits at position 0 of
                    // cameraInfos.
                    val cameraInfo = CameraInfo(characteristics, cameraInfos.size, cameraId)

                    AppLogger.INSTANCE.writeLog(Log.INFO, "Candidate camera $cameraId facing ${cameraInfo.lensFacing} orientation ${cameraInfo.sensorOrientation} sensor rect ${cameraInfo.activeArray}", null)

                    AppLogger.INSTANCE.writeLog(Log.INFO, "    output sizes:", null)

                    cameraInfo.outputSizes?.forEach {
                        AppLogger.INSTANCE.writeLog(Log.INFO, "        $it", null)
                    }

                    AppLogger.INSTANCE.writeLog(Log.INFO, "    target fps ranges:", null)
                    cameraInfo.fpsRanges?.forEach {
                        AppLogger.INSTANCE.writeLog(Log.INFO, "        $it", null)
                    }

                    // Mandatory stream combinations are only logged on API 29 and later, and
                    // concurrent combinations only on API 30 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppLogger.INSTANCE.writeLog(Log.INFO, "    stream combinations:", null)
                        cameraInfo.mandatoryStreamCombinations?.forEach {
                            AppLogger.INSTANCE.writeLog(Log.INFO, "        ${it.description}", null)
                            for (streamInfo in it.streamsInformation) {
                                AppLogger.INSTANCE.writeLog(Log.INFO, "            format = ${streamInfo.format}, isInput = ${streamInfo.isInput}", null)
                                AppLogger.INSTANCE.writeLog(Log.INFO, "            available sizes:", null)
                                for (size in streamInfo.availableSizes) {
                                    AppLogger.INSTANCE.writeLog(Log.INFO, "                $size", null)
                                }
                            }
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        AppLogger.INSTANCE.writeLog(Log.INFO, "    stream concurrent combinations:", null)
                        cameraInfo.concurrentStreamCombinations?.forEach {
                            AppLogger.INSTANCE.writeLog(Log.INFO, "        $it", null)
                        }
                    }

                    // With no profileFinder the camera is only logged as a warning. It is neither
                    // kept nor added to incompatibleCameras, so it never shows up in the error
                    // dialog.
                    if (cameraInfo.profileFinder == null) {
                        AppLogger.warn(AppLogger.INSTANCE, "supportedSizes unavailable for camera $cameraId", null, 2)
                    } else {
                        val helper = cameraInfo.profileFinder!!

                        // A camera with no viewfinderProfile is rejected with the viewfinder
                        // message. A camera that has one is always kept, even when previewProfile
                        // is null and an error is recorded for it.
                        if (helper.viewfinderProfile != null) {

                            // Each entry pairs a size-name string resource with the profile found
                            // for it, and every null profile adds one message naming that size to
                            // the dialog.
                            val requiredProfiles = mapOf(
                                R.string.camerasize_preview to helper.previewProfile
                            )

                            for ((name, result) in requiredProfiles) {
                                if (result == null) {
                                    incompatibleCameras.add(buildErrorMessage(cameraInfo, name))
                                }
                            }

                            AppLogger.INSTANCE.writeLog(Log.INFO, "Camera $cameraId facing ${cameraInfo.lensFacing} support - View: ${helper.viewfinderProfile} Preview: ${helper.previewProfile}", null)
                            for (profile in helper.profiles) {
                                AppLogger.INSTANCE.writeLog(Log.INFO, "    Size: $profile", null)
                            }

                            cameraInfos += cameraInfo
                        } else {
                            incompatibleCameras.add(buildErrorMessage(cameraInfo, R.string.camerasize_viewfinder))
                        }
                    }
                }
            }

            // A fragment that was created here first shows the dialog when some cameras were
            // rejected, and Continue shows it anyway. A fragment recovered by tag is committed
            // again without the dialog.
            if (cameraInfos.isNotEmpty()) {
                if (cameraFragment == null) {
                    cameraFragment = CameraFragment()

                    if (incompatibleCameras.any()) {
                        val builder = MaterialAlertDialogBuilder(this)
                        builder.setTitle(getString(R.string.cameraerror_header))
                        builder.setMessage(incompatibleCameras.joinToString("\n"))
                        builder.setNegativeButton(
                            getString(R.string.cameraerror_exit)
                        ) { _, _ -> finish() }
                        builder.setNeutralButton(
                            getString(R.string.cameraerror_continue)
                        ) { _, _ -> showCameraFragment() }
                        builder.show()
                    } else {
                        showCameraFragment()
                    }
                } else {
                    showCameraFragment()
                }
            } else {
                // With no accepted cameras the only choice offered is to exit.
                val builder = MaterialAlertDialogBuilder(this)
                builder.setTitle(getString(R.string.cameraerror_header))
                builder.setMessage(getString(R.string.cameraerror_nocameras))
                builder.setNegativeButton(
                    getString(R.string.cameraerror_exit)
                ) { _, _ -> finish() }
                builder.show()
            }
        }

        super.onResume()
    }

    /**
     * Only the permissions not yet granted are collected. An empty list leaves videoOnly true, so
     * when every permission is held the camera setup is marked pending.
     */
    private fun requestPermissions() {
        val permissions =
            REQUIRED_PERMISSIONS.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED}.toTypedArray()

        AppLogger.debug(AppLogger.INSTANCE, "Need ${permissions.size} permissions", null, 2)

        var videoOnly = true

        // For example, if only [RECORD_AUDIO] is missing, videoOnly stays true; if [CAMERA,
        // RECORD_AUDIO] are missing, it becomes false and a request is made.
        permissions.forEach { if (it != Manifest.permission.RECORD_AUDIO) { videoOnly = false } }

        if (videoOnly) { cameraSetupPending = true }
        else {
            // When the system reports that a rationale should be shown for any missing permission,
            // the request waits behind a dialog. Retry repeats it with request code 17, and Ignore
            // just closes the dialog.
            if (permissions.any { shouldShowRequestPermissionRationale(it) }) {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setCancelable(true)
                builder.setMessage(getText(R.string.permission_required_message))
                builder.setTitle(getText(R.string.permission_required_title))
                builder.setPositiveButton("Retry", DialogInterface.OnClickListener { _, _ ->
                    ActivityCompat.requestPermissions(this, permissions, 17)
                })
                builder.setNegativeButton("Ignore", null)
                builder.show()
            } else {
                ActivityCompat.requestPermissions(this, permissions, 17)
            }
        }
    }

    /**
     * Fills the nosize template with three values: the size name, the label for the camera's
     * facing, and the camera id.
     */
    private fun buildErrorMessage(
        cameraInfo: CameraInfo,
        sizeName: Int
    ) = getString(
        R.string.cameraerror_nosize,
        getString(sizeName),
        getString(cameraInfo.getFacingLabelRes()),
        cameraInfo.cameraId
    )

    /**
     * commitNow applies the replace at once, and the tag matches the lookup in onResume.
     * cameraFragment must already be set; every caller here assigns it first.
     */
    private fun showCameraFragment() {
        supportFragmentManager.beginTransaction().replace(
            R.id.container, cameraFragment!!,
            CameraFragment::class.simpleName
        ).commitNow()
    }

    /**
     * The system UI flags are applied again after each configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideSystemUi()
    }

    override fun onDestroy() {
        cameraFragment = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // 17 matches the request code used in requestPermissions. If any permission was granted,
        // the check runs again, and that can set cameraSetupPending once only audio is still
        // missing.
        if (requestCode == 17) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                requestPermissions()
            } else {
                return
            }
        }
    }

    /**
     * The permission check runs on every start, before the resume that reads cameraSetupPending.
     */
    override fun onStart() {
        requestPermissions()
        super.onStart()
    }

    /**
     * The flags are applied again whenever the window regains focus, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // IMMERSIVE_STICKY, combined with hiding the navigation and status bars, lets a swipe
        // reveal the bars only for a moment, and the LAYOUT flags draw the content beneath them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}

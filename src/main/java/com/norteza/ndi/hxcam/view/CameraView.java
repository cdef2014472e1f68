/*
 * A SurfaceView that shows camera output and turns touches into zoom and tap gestures. The surface
 * format comes from the selected device profile when it has one, and the buffer size is fixed at
 * 1280x720. Surface lifecycle events go to the GestureCallback in listener, which gets the Surface
 * on creation and a call on destruction, while size changes are only logged.
 */
package com.norteza.ndi.hxcam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.camera.fragment.AppLogger;
import app.camera.fragment.DeviceProfiles;
import app.camera.gesture.PinchZoomListener;
import app.camera.gesture.TapGestureListener;
import app.camera.gesture.GestureCallback;

import androidx.core.view.GestureDetectorCompat;

public final class CameraView extends SurfaceView
    implements SurfaceHolder.Callback {
  public GestureCallback listener;

  public final ScaleGestureDetector scaleDetector;

  public final TapGestureListener touchHandler;

  public final GestureDetectorCompat gestureDetector;


  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);

    Number pixelFormat = DeviceProfiles.selectedDevice.surfaceFormat;
    if (pixelFormat != null) {
      getHolder().setFormat(pixelFormat.intValue());
    }
    getHolder().addCallback(this);

    getHolder().setFixedSize(1280, 720);

    scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));

    touchHandler = new TapGestureListener(this);
    gestureDetector = new GestureDetectorCompat(context, touchHandler);
  }

  @Override
  @SuppressLint({"ClickableViewAccessibility"})
  public boolean onTouchEvent(MotionEvent event) {
    // Every event reaches the scale detector first, and the tap detector is skipped while a pinch
    // is in progress, so a zoom is not also read as a tap. Returning true in both branches keeps
    // the rest of each touch sequence coming to this view.
    this.scaleDetector.onTouchEvent(event);
    if (this.scaleDetector.isInProgress()) {
      return true;
    } else {
      this.gestureDetector.onTouchEvent(event);
      return true;
    }
  }


  public final GestureCallback getListener() {
    return this.listener;
  }

  public final void setListener(GestureCallback listener) {
    this.listener = listener;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    AppLogger.debug(AppLogger.INSTANCE, "Surface changed Format: " + format + " Width: " + width + " Height: " + height, null, 2);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The fixed size is requested again here as well as in the constructor.
    holder.setFixedSize(1280, 720);
    AppLogger.debug(AppLogger.INSTANCE, "Surface created valid", null, 2);
    // Reading the field once into a local keeps the null check and the call on the same callback.
    GestureCallback callback = this.listener;
    if (callback != null) {
      callback.onSurfaceChanged(holder.getSurface());
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    GestureCallback callback = this.listener;
    if (callback != null) {
      callback.onSurfaceDestroyed();
    }
  }
}

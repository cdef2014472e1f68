package com.norteza.ndi.hxcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start on the host (see README): the device's part (settings, permissions, two cameras,
 * encoders), then MainActivity as the device launches it. Prints what the screen shows and writes a PNG
 * of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int[] BUTTONS = {R.id.ibBroadcast, R.id.ibFlash, R.id.ibGrid, R.id.ibMute, R.id.ibSettings,
            R.id.ibSwitchCamera, R.id.ibSwitchQuality, R.id.ibZoomIn, R.id.ibZoomOut, R.id.sbZoom, R.id.sbExposure,
            R.id.sbQuality};

    @Test
    public void start() throws IOException {
        DeviceHost.standardDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();

        System.out.println("== Screen ==");
        System.out.println("Cameras found: " + MainActivity.cameraInfos.size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)) + " / "
                    + text(dialog.findViewById(android.R.id.message)));
        }
        System.out.println("Snackbar: " + text(window.findViewById(com.google.android.material.R.id.snackbar_text)));
        for (int id : BUTTONS) {
            View button = window.findViewById(id);
            if (button != null) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                        + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + (button.isEnabled() ? ", enabled" : ", disabled")
                        + (button.isSelected() ? ", selected" : ""));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
    }

    private static String text(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
    }
}

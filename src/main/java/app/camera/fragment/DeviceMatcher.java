/*
 * Decides at call time whether the running device matches a profile, by device codename, by exact
 * SDK level, or unconditionally. Each kind is one shared instance, and the static array in
 * DeviceProfiles invokes them in order.
 */
package app.camera.fragment;

import android.os.Build;

import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/***
 * Functional type describing a selector for matching a device or system configuration.
 */
public final class DeviceMatcher extends Lambda<Boolean> implements Function0<Boolean> {
    public static final DeviceMatcher NEXUS5_SELECTOR = new DeviceMatcher(0);
    public static final DeviceMatcher ANDROID6_SELECTOR = new DeviceMatcher(1);
    public static final DeviceMatcher PIXEL3_SELECTOR = new DeviceMatcher(2);
    public static final DeviceMatcher CATCHALL_SELECTOR = new DeviceMatcher(3);
    public static final DeviceMatcher DEFAULT_SELECTOR = new DeviceMatcher(4);
    public final int kind;

    public DeviceMatcher(int kind) {
        // 0 is the arity of this no-argument function.
        super(0);
        this.kind = kind;
    }

    @Override public final Boolean invoke() {
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        if (kind != 4) {
                            // Any other kind throws a NullPointerException.
                            throw null;
                        }
                        // The default and catch-all selectors always match.
                        return true;
                    }
                    return true;
                }
                // Matches the pixel3 device names.
                final String[] pixel3 = {"blueline", "crosshatch"};
                // Lower-casing with Locale.ROOT keeps the match independent of the user's locale;
                // indexOf gives -1 when the codename is absent.
                return ArraysKt.indexOf(pixel3, Build.DEVICE.toLowerCase(Locale.ROOT)) >= 0;
            }
            // Matches API level 23 only, not later releases.
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
        }
        // A null Build.DEVICE is treated as no match.
        return (Build.DEVICE != null ? Build.DEVICE.equalsIgnoreCase("hammerhead") : false);
    }
}

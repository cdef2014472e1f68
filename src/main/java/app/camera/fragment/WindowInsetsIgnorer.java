/*
 * Stateless singleton; SnackbarHelper sets it on the snackbar view so that the view does no inset
 * handling of its own.
 */
package app.camera.fragment;

import android.view.View;
import android.view.WindowInsets;

// Passes window insets through unchanged.
public final class WindowInsetsIgnorer implements View.OnApplyWindowInsetsListener {
    public static final WindowInsetsIgnorer INSTANCE = new WindowInsetsIgnorer();

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return windowInsets;
    }
}

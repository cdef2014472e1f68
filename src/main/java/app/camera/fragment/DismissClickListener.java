/*
 * Click listener that dismisses the snackbar it was built with; SnackbarHelper attaches one to the
 * snackbar's own view so a tap anywhere on it closes it.
 */
package app.camera.fragment;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class DismissClickListener implements View.OnClickListener {

    public final Snackbar snackbar;

    public DismissClickListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final void onClick(View view) {
        snackbar.dismiss();
    }
}

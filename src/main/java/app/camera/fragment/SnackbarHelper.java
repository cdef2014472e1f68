/*
 * When run, builds and shows a long-duration snackbar on a parent found by walking up from the
 * anchor view. The snackbar view gets a pass-through inset listener, a DismissClickListener,
 * wrap-content width with bottom-center gravity and a fade animation, and highlight recolors its
 * message text.
 */
package app.camera.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class SnackbarHelper implements Runnable {

    public final View anchorView;
    public final String message;
    public final boolean highlight;

    public SnackbarHelper(View anchorView, String message, boolean highlight) {
        this.anchorView = anchorView;
        this.message = message;
        this.highlight = highlight;
    }

    @Override
    public final void run() {
        // Parent: the nearest CoordinatorLayout, else the content FrameLayout,
        // else the outermost FrameLayout above the anchor view
        View current = anchorView;
        ViewGroup parent = null;
        do {
            if (current instanceof CoordinatorLayout) {
                parent = (ViewGroup) current;
                break;
            }
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    parent = (ViewGroup) current;
                    break;
                }
                parent = (ViewGroup) current;
            }
            if (current != null) {
                ViewParent viewParent = current.getParent();
                current = viewParent instanceof View ? (View) viewParent : null;
            }
        } while (current != null);

        // Reached only when neither the anchor nor any view above it is a CoordinatorLayout or
        // FrameLayout.
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }

        // make() inflates the mtrl layout when the theme resolves both snackbar style attributes,
        // and the design layout otherwise.
        final Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_LONG);
        snackbar.setDuration(Snackbar.LENGTH_LONG);
        // Keeps the snackbar from adding the bottom gesture inset to its margin.
        snackbar.setGestureInsetBottomIgnored(true);

        if (highlight) {
            snackbar.setDuration(Snackbar.LENGTH_LONG);
            ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(0xFFB00020);
        }

        View snackbarView = snackbar.getView();
        // Replacing the view's inset listener with one that returns insets unchanged means the
        // view does no inset handling through a listener of its own.
        snackbarView.setOnApplyWindowInsetsListener(WindowInsetsIgnorer.INSTANCE);

        snackbarView.setOnClickListener(new DismissClickListener(snackbar));

        final View view = snackbar.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Wrap-content width lets the snackbar shrink to its text so the gravity below can center
        // it.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The params class depends on the parent chosen above, so only the check that matches that
        // parent takes effect.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }

        // Reassigning the params makes the view lay out again with the new width and gravity.
        view.setLayoutParams(params);

        snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE);

        // The snackbar follows the anchor view's layout changes.
        snackbar.setAnchorView(this.anchorView);

        // Queue the snackbar with the snackbar manager for display
        snackbar.show();
    }
}

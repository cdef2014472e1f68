package app.camera.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import b.c.a.a.x.o;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.norteza.ndi.hxcam.R;

/**
 * Shows the message as a snackbar under the anchor view, centred at the bottom, fading in and out
 * and dismissed by a tap.
 */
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
                // A FrameLayout that is not the content view is kept, but the climb goes on, so an
                // outer FrameLayout replaces an inner one.
                parent = (ViewGroup) current;
            }
            // The null check only matters when anchorView itself is null: the loop then runs once,
            // finds no parent and throws below.
            if (current != null) {
                ViewParent viewParent = current.getParent();
                current = viewParent instanceof View ? (View) viewParent : null;
            }
        } while (current != null);

        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The TypedArray is recycled once the two ids are read, so it is not used after recycle().
        TypedArray array = context.obtainStyledAttributes(Snackbar.v);
        int firstStyle = array.getResourceId(0, -1);
        int secondStyle = array.getResourceId(1, -1);
        array.recycle();
        // The mtrl layout is picked only if both attributes resolve; if either id comes back as
        // -1, the design layout is used.
        SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(
                firstStyle != -1 && secondStyle != -1
                        ? R.layout.mtrl_layout_snackbar_include
                        : R.layout.design_layout_snackbar_include,
                parent, false);
        final Snackbar snackbar = new Snackbar(context, parent, content, content);
        ((SnackbarContentLayout) snackbar.c.getChildAt(0)).getMessageView().setText(message);
        snackbar.e_3 = 0;
        snackbar.f = true;

        if (highlight) {
            snackbar.e_3 = 0;
            ((SnackbarContentLayout) snackbar.c.getChildAt(0)).getMessageView().setTextColor(0xFFB00020);
        }

        BaseTransientBottomBar.j snackbarView = snackbar.c;
        // Setting a listener replaces the view's own inset handling, and since the insets come
        // back unchanged, the bar adds no inset padding itself.
        snackbarView.setOnApplyWindowInsetsListener(WindowInsetsIgnorer.INSTANCE);

        snackbarView.setOnClickListener(new DismissClickListener(snackbar));

        final View view = snackbar.c;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The layout params class depends on which parent the loop chose, so both kinds get the
        // same gravity.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }

        // The params are set again so the changed width and gravity take effect.
        view.setLayoutParams(params);

        snackbar.c.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE);

        // Move the layout listener from the previous anchor to the new one
        View newAnchor = this.anchorView;
        View oldAnchor = snackbar.g;
        ViewTreeObserver.OnGlobalLayoutListener oldListener = snackbar.h;
        // The same listener object is first removed from the old anchor, so it is never registered
        // on two anchors at once.
        if (oldAnchor != null) {
            oldAnchor.getViewTreeObserver().removeOnGlobalLayoutListener(oldListener);
        }
        snackbar.g = newAnchor;
        ViewTreeObserver.OnGlobalLayoutListener newListener = snackbar.h;
        if (newAnchor != null) {
            newAnchor.getViewTreeObserver().addOnGlobalLayoutListener(newListener);
        }

        // Queue the snackbar with the snackbar manager for display
        o manager = o.b();
        int duration = snackbar.j();
        o.b_2 callback = snackbar.q;
        // Every read and write of the manager's fields in both branches stays inside this lock on
        // manager.a.
        synchronized (manager.a) {
            if (manager.c(callback)) {
                o.c current1 = manager.c;
                current1.b = duration;
                manager.b.removeCallbacksAndMessages(current1);
                manager.g(manager.c);
            } else {
                if (manager.d(callback)) {
                    manager.d.b = duration;
                } else {
                    manager.d = new o.c(duration, callback);
                }
                o.c current2 = manager.c;
                if (current2 == null || !manager.a(current2, 4)) {
                    manager.c = null;
                    manager.h();
                }
            }
        }
    }
}

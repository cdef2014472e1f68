/*
 * Checks that a password end-icon delegate on a TextInputLayout supplies the icon and its
 * description, masks or shows the text on each click while keeping the caret, follows masking
 * changes made on the EditText itself, and masks the text again when the layout leaves
 * password-toggle mode. The test first builds the layout in the app theme and clears the layout's
 * own icon setup. It then attaches a password EditText and drives the delegate through clicks, an
 * edit and a mode change, in that order.
 */
package app.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.norteza.ndi.hxcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordEndIconDelegateTest {
    @Test
    public void iconTogglesMaskingAndFollowsIt() {
        // Material widgets read theme attributes when they are built, so the views get the app
        // theme rather than the bare application context.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TextInputLayout layout = new TextInputLayout(context);
        // The layout's own password toggle mode, without Material's own delegate listeners.
        layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        layout.clearOnEditTextAttachedListeners();
        layout.clearOnEndIconChangedListeners();
        // With the drawable and description emptied, the non-null drawable and the description
        // checked after setUp can only have come from the delegate.
        layout.setEndIconDrawable(null);
        layout.setEndIconContentDescription(null);
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setText("secret");
        // The EditText is attached before the delegate exists, so setUp finds it already in the
        // layout.
        layout.addView(editText);

        PasswordEndIconDelegate delegate = new PasswordEndIconDelegate(layout);
        delegate.setUp();
        CheckableImageButton icon = delegate.endIconView;
        assertNotNull(layout.getEndIconDrawable());
        assertEquals(context.getText(R.string.password_toggle_content_description), layout.getEndIconContentDescription());
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(icon.isChecked());

        // Putting the caret at 3 inside "secret" lets the next assertions show that a click keeps
        // the selection end where it was.
        editText.setSelection(3);
        icon.performClick();
        assertNull(editText.getTransformationMethod());
        assertEquals(3, editText.getSelectionEnd());
        assertTrue(icon.isChecked());
        icon.performClick();
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(icon.isChecked());

        // Masking is removed on the field directly and the text then changes; the icon turning
        // checked shows the delegate follows the field, not only its own clicks.
        editText.setTransformationMethod(null);
        editText.append("!");
        assertTrue(icon.isChecked());

        // Idling the main looper runs the work posted by the mode change, after which the text is
        // masked again.
        layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}

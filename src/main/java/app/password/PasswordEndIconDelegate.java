/*
 * Turns a TextInputLayout's end icon into a show/hide toggle for password text. setUp installs the
 * eye drawable, its description and a click handler, registers the attach and icon-change
 * listeners, and masks the field when its input type is a password variation. No visibility flag
 * is stored: isPasswordHidden reads it from whether the EditText currently uses a
 * PasswordTransformationMethod, and the icon's checked state is set to its inverse. When the
 * layout switches to another end icon, the field is masked again and the watcher is detached.
 */
package app.password;

import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.content.res.AppCompatResources;

import app.ui.design.widget.internal.BaseTextWatcher;

import com.google.android.material.textfield.TextInputLayout;
import com.norteza.ndi.hxcam.R;

public class PasswordEndIconDelegate extends EndIconDelegate {

  /**
   * Before each text change this re-syncs the icon's checked state from the field's
   * transformation, so a checked icon stands for visible text.
   */
  public final TextWatcher textWatcher =
      new BaseTextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          endIconView.setChecked(!isPasswordHidden(PasswordEndIconDelegate.this));
        }
      };

  public final TextInputLayout.OnEditTextAttachedListener editTextAttachedListener =
      new TextInputLayout.OnEditTextAttachedListener() {
    @Override
    public void onEditTextAttached(TextInputLayout layout) {
      EditText editText = layout.getEditText();
      layout.setEndIconVisible(true);
      layout.setEndIconCheckable(true);
      endIconView.setChecked(!isPasswordHidden(PasswordEndIconDelegate.this));
      // Removing before adding keeps a repeated attach from registering the same watcher twice.
      editText.removeTextChangedListener(textWatcher);
      editText.addTextChangedListener(textWatcher);
    }
  };

  public final TextInputLayout.OnEndIconChangedListener endIconChangedListener =
      new TextInputLayout.OnEndIconChangedListener() {
    @Override
    public void onEndIconChanged(TextInputLayout layout, int previousIcon) {
      final EditText editText = layout.getEditText();
      // This only reacts when the icon being replaced was the password toggle, and it re-masks the
      // field so switching icons does not leave the password shown.
      if (editText != null && previousIcon == TextInputLayout.END_ICON_PASSWORD_TOGGLE) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The watcher removal is posted to the field's message queue rather than done inside this
        // callback.
        editText.post(
            new Runnable() {
              @Override
              public void run() {
                editText.removeTextChangedListener(textWatcher);
              }
            });
      }
    }
  };

  public PasswordEndIconDelegate(TextInputLayout textInputLayout) {
    super(textInputLayout);
  }

  @Override
  public void setUp() {
    textInputLayout.setEndIconDrawable(
        AppCompatResources.getDrawable(context, R.drawable.design_password_eye));
    textInputLayout.setEndIconContentDescription(
        textInputLayout.getResources().getText(R.string.password_toggle_content_description));

    textInputLayout.setEndIconOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            EditText editText = textInputLayout.getEditText();
            if (editText == null) {
              return;
            }
            // Save the selection so we can restore it after changing the transformation method
            int selectionEnd = editText.getSelectionEnd();

            // A hidden field gets no transformation, which shows the text, and a visible one is
            // masked again, so each click flips the state that isPasswordHidden reads.
            editText.setTransformationMethod(
                isPasswordHidden(PasswordEndIconDelegate.this)
                    ? null
                    : PasswordTransformationMethod.getInstance());

            // getSelectionEnd returns -1 when the field has no selection, and then there is
            // nothing to restore.
            if (selectionEnd >= 0) {
              // Restore the selection
              editText.setSelection(selectionEnd);
            }
            textInputLayout.refreshEndIconDrawableState();
          }
        });

    textInputLayout.addOnEditTextAttachedListener(editTextAttachedListener);
    textInputLayout.addOnEndIconChangedListener(endIconChangedListener);

    final EditText editText = textInputLayout.getEditText();
    // Each test compares the whole input type for equality with one password variation constant,
    // and only a match masks the field at setup.
    boolean hasPasswordInputType =
        editText != null
            && (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD);

    if (hasPasswordInputType) {
      editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
  }

  /**
   * Returns false when the layout has no EditText, so a missing field counts as shown.
   */
  public static boolean isPasswordHidden(PasswordEndIconDelegate passwordEndIconDelegate) {
    EditText editText = passwordEndIconDelegate.textInputLayout.getEditText();
    return editText != null
        && (editText.getTransformationMethod() instanceof PasswordTransformationMethod);
  }
}

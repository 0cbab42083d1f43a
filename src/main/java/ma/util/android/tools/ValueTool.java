/*
 * Adds an email check on EditText input; the text is trimmed first, so surrounding spaces do not
 * fail the platform pattern.
 */
package ma.util.android.tools;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Value helpers for Android screens.
 */
public class ValueTool extends ma.util.tools.ValueTool {

    protected ValueTool() {
    }

    public static boolean isEmail(EditText editText) {
        return Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches();
    }
}

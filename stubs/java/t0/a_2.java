/*
 * Stand-in for the games SDK's EditorInfo helper (the SDK can't be had here).
 */
package t0;

import android.view.inputmethod.EditorInfo;

public final class a_2 {
    private a_2() {
    }

    /** Copies what an editor declares from one EditorInfo into another. */
    public static void c(EditorInfo from, EditorInfo to) {
        to.inputType = from.inputType;
        to.imeOptions = from.imeOptions;
        to.privateImeOptions = from.privateImeOptions;
        to.actionLabel = from.actionLabel;
        to.actionId = from.actionId;
        to.hintText = from.hintText;
        to.label = from.label;
        to.packageName = from.packageName;
        to.fieldId = from.fieldId;
        to.fieldName = from.fieldName;
        to.extras = from.extras;
    }
}

/*
 * Stand-in for androidx.core's TextViewCompat (an AAR that Maven's class path cannot take): it hands
 * on to TextView's own auto-size, which every SDK this app runs on has.
 */
package androidx.core.widget;

import android.widget.TextView;

public final class TextViewCompat {

    public static final int AUTO_SIZE_TEXT_TYPE_UNIFORM = TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM;

    private TextViewCompat() {
    }

    public static void setAutoSizeTextTypeWithDefaults(TextView textView, int autoSizeTextType) {
        textView.setAutoSizeTextTypeWithDefaults(autoSizeTextType);
    }
}

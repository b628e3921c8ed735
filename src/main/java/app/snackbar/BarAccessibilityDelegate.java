/*
 * Accessibility delegate that marks a bottom bar as dismissable and performs the dismiss action by
 * calling the bar's dismiss(). Any other action is passed to the default handling.
 */
package app.snackbar;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class BarAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final BaseTransientBottomBar bar;

    public BarAccessibilityDelegate(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host,
                  @NonNull AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Advertising the action and the dismissable flag together lets accessibility services
        // offer a dismiss gesture for the bar.
        info.addAction(AccessibilityNodeInfo.ACTION_DISMISS);
        info.setDismissable(true);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action,
                     Bundle args) {
        // Only ACTION_DISMISS is consumed; returning true reports it as handled, and every other
        // action falls through to super.
        if (action == AccessibilityNodeInfo.ACTION_DISMISS) {
            bar.dismiss();
            return true;
        }

        return super.performAccessibilityAction(host, action, args);
    }
}

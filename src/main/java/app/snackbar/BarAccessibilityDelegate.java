package app.snackbar;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import m0.a_2;
import n0.e_2;

public final class BarAccessibilityDelegate extends a_2 {
    public final BaseTransientBottomBar bar;

    public BarAccessibilityDelegate(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void d(View host,
                  @NonNull e_2 info) {
        // Base node info is filled in first, and the dismiss action is added to it.
        a.onInitializeAccessibilityNodeInfo(host, info.a);
        info.a(AccessibilityNodeInfo.ACTION_DISMISS);
        info.a.setDismissable(true);
    }

    @Override
    public boolean g(View host, int action,
                     Bundle args) {
        // Dismiss is handled here and reported as consumed. Every other action goes to the base
        // delegate.
        if (action == AccessibilityNodeInfo.ACTION_DISMISS) {
            bar.a();
            return true;
        }

        return super.g(host, action, args);
    }
}

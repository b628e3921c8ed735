/*
 * Insets callback implementing u_2: it copies three values from the insets into the bar's fields
 * m, n and o, then calls g().
 */
package app.snackbar;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import m0.m1_2;
import m0.u_2;

public final class BarInsetsListener implements u_2 {
    public final BaseTransientBottomBar bar;

    public BarInsetsListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @NonNull
    @Override
    public m1_2 a(View view,
                  @NonNull m1_2 insets) {
        bar.m = insets.b();
        bar.n = insets.c();
        bar.o = insets.d();
        // g() runs only after all three fields are set, so it sees them together.
        bar.g();

        return insets;
    }
}

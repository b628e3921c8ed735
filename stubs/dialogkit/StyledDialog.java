// Stand-in for the material-dialogs 0.9 library's dialog (that build needs the old support
// library, not androidx): an androidx AlertDialog built from the builder fields the app sets.
package dialogkit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class StyledDialog {

    public interface ButtonCallback {
        void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which);
    }

    public static class Builder {
        public final Context context;
        public CharSequence title;
        public CharSequence content;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public int titleColor;
        public boolean titleColorSet;
        public ColorStateList positiveColor;
        public boolean positiveColorSet;
        public ColorStateList negativeColor;
        public boolean negativeColorSet;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public boolean autoDismiss = true;
        public boolean indeterminateProgress;
        /**
         * Nothing here reads progress, so no determinate bar ever appears; only
         * indeterminateProgress adds a spinner, whereas the library's dialog shows a horizontal
         * progress bar when a maximum is set.
         */
        public int progress = -1;
        public DialogInterface.OnDismissListener dismissListener;
        public ButtonCallback onPositive;
        public ButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }
    }

    public final Builder builder;
    public final AlertDialog dialog;

    public StyledDialog(Builder builder) {
        this.builder = builder;
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context);
        if (builder.title != null) {
            SpannableString title = new SpannableString(builder.title);
            if (builder.titleColorSet) {
                title.setSpan(new ForegroundColorSpan(builder.titleColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            b.setTitle(title);
        }
        if (builder.content != null) {
            b.setMessage(builder.content);
        }
        if (builder.indeterminateProgress) {
            ProgressBar progressBar = new ProgressBar(builder.context);
            progressBar.setIndeterminate(true);
            b.setView(progressBar);
        }
        if (builder.positiveText != null) {
            b.setPositiveButton(builder.positiveText, null);
        }
        if (builder.negativeText != null) {
            b.setNegativeButton(builder.negativeText, null);
        }
        b.setCancelable(builder.cancelable);
        b.setOnDismissListener(builder.dismissListener);
        dialog = b.create();
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
    }

    public void show() {
        dialog.show();
        bind(DialogAction.POSITIVE, builder.onPositive, builder.positiveColorSet ? builder.positiveColor : null);
        bind(DialogAction.NEGATIVE, builder.onNegative, builder.negativeColorSet ? builder.negativeColor : null);
    }

    // Replaces the AlertDialog's own click handling, so a button dismisses only when autoDismiss is on.
    private void bind(final DialogAction which, final ButtonCallback callback, ColorStateList color) {
        Button button = getActionButton(which);
        if (button == null) {
            return;
        }
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick(StyledDialog.this, which);
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    /**
     * AlertDialog builds its buttons only when first shown, so before show() this gives null,
     * whereas the library's dialog hands back its button once built.
     */
    public Button getActionButton(DialogAction which) {
        switch (which) {
            case POSITIVE:
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            case NEGATIVE:
                return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            default:
                return dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

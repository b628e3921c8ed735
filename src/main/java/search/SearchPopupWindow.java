/*
 * Builds a focusable popup, dismissed by outside touches, that holds one single-line text field.
 * The static query seeds the field and is rewritten on every edit. After each edit, every
 * registered sort/filter listener gets a FILTER_NOTIFICATION.
 */
package search;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dratazo.resources.R;

import java.util.ArrayList;

import events.ListenerRegistry;
import events.SortFilterListener;

/**
 * A search field under the toolbar. Each change of its text narrows the publication list to the
 * names that hold it; the text stays for the next time the popup opens.
 */
public final class SearchPopupWindow extends PopupWindow {

    /**
     * Static, so it outlives each popup: it starts empty, and a new popup's field starts with the
     * last text typed.
     */
    public static String query = "";

    public SearchPopupWindow(Activity activity) {
        super(activity);
        EditText field = new EditText(activity);
        field.setHint(R.string.search_hint);
        field.setSingleLine(true);
        field.setText(query);
        field.setBackgroundColor(Color.WHITE);
        // Sizes are given in dp and scaled by screen density. At a density of 2.0, the 12 dp
        // padding becomes 24 px and the 280 dp minimum width becomes 560 px.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        field.setPadding(padding, padding, padding, padding);
        field.setMinWidth(Math.round(280 * activity.getResources().getDisplayMetrics().density));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                // The loop runs over a copy, so a listener that registers or unregisters during
                // its callback does not disturb it.
                for (SortFilterListener listener : new ArrayList<>(ListenerRegistry.getInstance().sortFilterListeners)) {
                    listener.onSortFilterEvent(SortFilterListener.SortFilterEvent.FILTER_NOTIFICATION);
                }
            }
        });
        setContentView(field);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable lets the field take keyboard input inside the popup; outside-touchable lets a
        // tap elsewhere dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }
}

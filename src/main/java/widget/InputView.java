package widget;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dratazo.sdk.core.ui.manager.RenderManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import action.ActionResult;
import app.crop.ShadowLayout;

/**
 * The "input" unit: a text field. Its properties give the hint ("placeholder"), the first text
 * ("value"), whether it may stay empty ("required") and a "pattern" the text must match; the
 * script reads the text and its validity, and sends it clear, focus, blur and setValue.
 */
public final class InputView extends ShadowLayout {
    public EditText editText = null;
    public boolean required = false;
    public Pattern pattern = null;

    public InputView(Context context) {
        super(context);
    }

    @Override
    public final ActionResult bind(RenderManager manager, String id, Map data) {
        ActionResult result = super.bind(manager, id, data);
        Map properties = data == null ? null : (Map) data.get("properties");
        if (editText == null) {
            editText = new EditText(getContext());
            editText.setSingleLine(true);
            addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (properties != null) {
            if (properties.get("placeholder") instanceof String) editText.setHint((String) properties.get("placeholder"));
            if (properties.get("value") != null) editText.setText(String.valueOf(properties.get("value")));
            required = Boolean.TRUE.equals(properties.get("required"));
            Object regex = properties.get("pattern");
            pattern = regex instanceof String && !((String) regex).isEmpty() ? Pattern.compile((String) regex) : null;
        }
        return result;
    }

    public final String getInputValue() {
        return editText == null ? "" : editText.getText().toString();
    }

    /** True when the text is given (if required) and matches the pattern (if any). */
    public final Boolean getValidationState() {
        String value = getInputValue();
        if (value.isEmpty()) return !required;
        return pattern == null || pattern.matcher(value).matches();
    }

    public final void sendEvent(ArrayList arguments, String name) {
        if (editText == null) return;
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (name.equals("clear")) {
            editText.setText("");
        } else if (name.equals("setValue") && !arguments.isEmpty()) {
            editText.setText(String.valueOf(arguments.get(0)));
        } else if (name.equals("focus")) {
            editText.requestFocus();
            if (keyboard != null) keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else if (name.equals("blur")) {
            editText.clearFocus();
            if (keyboard != null) keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}

/*
 * Shares Locale.US as a constant. Interface fields are implicitly public, static and final.
 */
package app.locale;

import java.util.Locale;

public interface LocaleDefaults {

    Locale defaultLocale = Locale.US;

}

/*
 * Maps font weights between codes and names, NORMAL as 1 and BOLD as 2, and adds a two-string
 * concatenation helper.
 */
package app.display;

public final class FontWeightHelper {
  /**
   * Joins with no separator: "a" and "b" give a builder holding "ab", ready for more appends.
   */
  public static StringBuilder concat2(String tag, String format) {
    return new StringBuilder().append(tag).append(format);
  }

  public static String fontWeightName(int v) {
    switch (v) {
      case 1:
        return "NORMAL";

      case 2:
        return "BOLD";

      // Unknown codes give the text "null".
      default:
        return "null";
    }
  }

  public static int parseFontWeight(String name) {
    if (name == null) throw new NullPointerException("Name is null");
    if (name.equals("NORMAL")) {
      return 1;
    } else if (name.equals("BOLD")) {
      return 2;
    }
    throw new IllegalArgumentException
        ("No enum constant com.dratazo.sdk.core.misc.htmlText.htmlspanner.style.Style.FontWeight."
            + name);
  }
}

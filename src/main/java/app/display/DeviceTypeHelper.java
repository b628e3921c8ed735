/*
 * Holds small lookups: a device type string read from the package manager's system features, a
 * code-to-name table for events, and font style mapping in both directions. fontStyleName and
 * parseFontStyle map NORMAL and ITALIC to 1 and 2.
 */
package app.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import info.ContextInfo;

import java.util.HashSet;

public final class DeviceTypeHelper implements ContextInfo.Extractor {


  @Override
  public String getValue(Context context) {
    // Stays empty when none of the checked features is present, for example on a phone.
    String deviceType = "";
    final int sdk = Build.VERSION.SDK_INT;
    // Checks run in order and the first match wins, so a device reporting both television and
    // watch features is reported as tv.
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
      deviceType = "tv";
    } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
      deviceType = "watch";
    } else if (sdk >= Build.VERSION_CODES.M
      && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
      deviceType = "auto";
    } else if (sdk >= Build.VERSION_CODES.O
      && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_EMBEDDED)) {
      deviceType = "embedded";
    }
    return deviceType;
  }

  /**
   * Adds the four strings to the raw set. Duplicates and values already present collapse, so the
   * set grows by zero to four entries.
   */
  public static void addAll(HashSet fingerprint, String first, String second, String third, String fourth) {
    fingerprint.add(first);
    fingerprint.add(second);
    fingerprint.add(third);
    fingerprint.add(fourth);
  }

  public static String eventName(int v) {
    switch (v) {
      case 1:
        return "Start";

      case 2:
        return "Progress";

      case 3:
        return "Finish";

      case 4:
        return "Error";

      case 5:
        return "Update";

      case 6:
        return "Display";

      case 7:
        return "DisplayError";

      case 8:
        return "Reloading";

      case 9:
        return "Reload";

      case 10:
        return "BackPressed";

      case 11:
        return "Close";

      default:
        // Codes outside 1 to 11 throw a NullPointerException, because throwing null does so.
        throw null;
    }
  }

  public static String fontStyleName(int v) {
    switch (v) {
      case 1:
        return "NORMAL";

      case 2:
        return "ITALIC";

      default:
        // Unknown codes return the text "null", not a null reference.
        return "null";
    }
  }

  public static int parseFontStyle(String name) {
    if (name == null) throw new NullPointerException("Name is null");
    if (name.equals("NORMAL")) {
      return 1;
    } else if (name.equals("ITALIC")) {
      return 2;
    }
    // Matching is case-sensitive, so "normal" is rejected here.
    throw new IllegalArgumentException
        ("No enum constant com.dratazo.sdk.core.misc.htmlText.htmlspanner.style.Style.FontStyle."
            + name);
  }
}

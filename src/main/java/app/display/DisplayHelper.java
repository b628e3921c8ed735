/*
 * Groups several adapters. apply serializes a Payload to bytes through the shared PayloadEncoding
 * marshaller, firstAddress picks the first resolved address, and getValue delegates to
 * FirebaseCommonRegistrar. Static tables map small codes to layout codes, maximum sizes, and names
 * for display styles and task states. parseDisplayStyle is the inverse of displayStyleName.
 */
package app.display;

import android.content.Context;

import com.google.firebase.FirebaseCommonRegistrar;

import payload.PayloadEncoding;

import model.Payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import dns.Resolver;

import net.AddressMapper;

import encoding.Marshaller;

import info.ContextInfo;

import transform.Transformer;

public final class DisplayHelper implements ContextInfo.Extractor, Transformer, AddressMapper {
  /**
   * Appends the fully qualified class name, then returns the builder's whole text, including
   * anything it already held.
   */
  public static String appendClassName(Class type, StringBuilder builder) {
    builder.append(type.getName());
    return builder.toString();
  }

  @Override
  public Object apply(Object i) {
    Payload item = (Payload) i;
    // The getClass calls here and below act as null checks: a null item or marshaller throws
    // NullPointerException before any stream is created.
    item.getClass();
    Marshaller marshaller = PayloadEncoding.marshaller;
    marshaller.getClass();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      marshaller.marshal(item, output);
    } catch (IOException e) {
    }
    return output.toByteArray();
  }

  /**
   * Reorders codes: 1 becomes 3, 2 becomes 1 and 3 becomes 2. Other codes throw
   * NullPointerException.
   */
  public static int mapLayoutCode(int v) {
    switch (v) {
      case 1:
        return 3;

      case 2:
        return 1;

      case 3:
        return 2;

      default:
        throw null;
    }
  }

  /**
   * Read together with maxHeightOf: code 1 gives 96 by 96, code 2 gives 384 by 512, and code 3
   * gives -1 for both. Other codes throw NullPointerException.
   */
  public static int maxWidthOf(int v) {
    switch (v) {
      case 1:
        return 96;

      case 2:
        return 384;

      case 3:
        return -1;

      default:
        throw null;
    }
  }

  public static int maxHeightOf(int v) {
    switch (v) {
      case 1:
        return 96;

      case 2:
        return 512;

      case 3:
        return -1;

      default:
        throw null;
    }
  }

  public static String displayStyleName(int v) {
    switch (v) {
      case 1:
        return "BLOCK";

      case 2:
        return "INLINE";

      default:
        return "null";
    }
  }

  public static String taskStateName(int v) {
    switch (v) {
      case 1:
        return "IDLE";

      case 2:
        return "QUEUING";

      case 3:
        return "QUEUED";

      case 4:
        return "RUNNING";

      default:
        return "null";
    }
  }

  @Override
  public Object firstAddress(Object addresses) {
    // Returns only index 0, and an empty array throws ArrayIndexOutOfBoundsException.
    InetAddress[] resolved = (InetAddress[]) addresses;
    Resolver resolver = Resolver.instance;
    return resolved[0];
  }

  @Override
  public String getValue(Context context) {
    return FirebaseCommonRegistrar.a(context);
  }

  public static int parseDisplayStyle(String name) {
    if (name == null) throw new NullPointerException("Name is null");
    if (name.equals("BLOCK")) {
      return 1;
    } else if (name.equals("INLINE")) {
      return 2;
    }
    // Matching is exact and case-sensitive, so anything but BLOCK or INLINE fails.
    throw new IllegalArgumentException
        ("No enum constant com.dratazo.sdk.core.misc.htmlText.htmlspanner.style.Style.DisplayStyle."
            + name);
  }
}

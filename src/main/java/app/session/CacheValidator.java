/*
 * Decides whether a cached entry is due for refresh, using a one-hour margin, and defines an ID
 * pattern. It also provides a lazily created shared instance built on the shared TimeSource.
 */
package app.session;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cache.CacheEntry;

import time.TimeSource;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class CacheValidator {

    /**
     * Matches the whole string: an "A" followed by exactly 38 letters, digits, underscores or
     * hyphens, 39 characters in total.
     */
    public static final Pattern idPattern = Pattern.compile("\\AA[\\w-]{38}\\z");
    public static final long maxAgeSeconds = TimeUnit.HOURS.toSeconds(1l);

    public static CacheValidator instance;
    public final TimeSource cache;

    public CacheValidator(TimeSource cache) {
        this.cache = cache;
    }

    /**
     * Creates the shared TimeSource with argument 8 only if none exists. It then builds the
     * validator once and reuses it on later calls.
     */
    public static CacheValidator getInstance() {
        if (TimeSource.instance == null) {
            TimeSource.instance = new TimeSource(8);
        }
        TimeSource timeSource = TimeSource.instance;
        if (CacheValidator.instance == null) {
            CacheValidator.instance = new CacheValidator(timeSource);
        }
        return CacheValidator.instance;
    }

    // Also counts as expired when it runs out within maxAgeSeconds from now.
    public final boolean isExpired(@NonNull CacheEntry content) {
        // A null or empty value counts as expired.
        if (TextUtils.isEmpty(content.value)) {
            return true;
        }
        long ttl = content.ttl;
        long ttlFrom = content.ttlFrom;
        // Times are compared in seconds. With ttlFrom 1000 and ttl 4000 the entry ends at 5000,
        // and at now 2000 the threshold is 5600, so the entry is already expired.
        return ttlFrom + ttl < TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + maxAgeSeconds;
    }

}

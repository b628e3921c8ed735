/*
 * KeyProvider that holds a single key string.
 */
package app.crop;

import composition.KeyProvider;

public final class KeyHolder implements KeyProvider {
    public final String key;

    public KeyHolder(String str) {
        this.key = str;
    }
}

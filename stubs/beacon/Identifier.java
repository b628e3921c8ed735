// Stand-in for the beacon library's Identifier (an AltBeacon-style library, not served here).
package beacon;

public final class Identifier {
    private final String value;

    public Identifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Message type holding a version, an enabled flag and two ConfigEntry values, with a bit field
 * recording which were set. Static setters write a field and its presence bit together, and the
 * config getters fall back to ConfigEntry's default instance when unset. dispatch answers
 * MessageBase's requests for new instances, builders, schema info, the default instance and the
 * shared parser.
 */
package app.core;

public final class DeviceConfigMessage extends MessageBase<DeviceConfigMessage, DeviceConfigMessage.Builder>
        implements MessageContract {

    private static final DeviceConfigMessage DEFAULT_INSTANCE;
    private static volatile MessageParser<DeviceConfigMessage> PARSER;

    /**
     * Presence bits: 1 version, 2 config, 4 fallback config, 8 enabled; e.g. setting version and
     * enabled gives 9.
     */
    private int bitField0_;
    private int version_;
    private ConfigEntry config_;
    private boolean enabled_;
    private ConfigEntry fallbackConfig_;

    static {
        DEFAULT_INSTANCE = new DeviceConfigMessage();
        // The default instance is created and registered once, when the class is initialised, and
        // is what getDefaultInstance and case 4 of dispatch return.
        MessageBase.registerDefault(DeviceConfigMessage.class, DEFAULT_INSTANCE);
    }

    public static void setVersion(final DeviceConfigMessage instance, final int version) {
        instance.bitField0_ |= 1;
        instance.version_ = version;
    }

    public static void setConfig(final DeviceConfigMessage instance, final ConfigEntry declaredInterface) {
        // getClass() serves as a null check, throwing NullPointerException for a null instance
        // before any field is touched.
        instance.getClass();
        instance.config_ = declaredInterface;
        instance.bitField0_ |= 2;
    }

    public static void setEnabled(final DeviceConfigMessage instance, final boolean enabled) {
        instance.bitField0_ |= 8;
        instance.enabled_ = enabled;
    }

    public static void setFallbackConfig(final DeviceConfigMessage instance, final ConfigEntry declaredInterface) {
        instance.getClass();
        // Both the message and the new entry are null-checked this way, so a null fallback fails
        // before the presence bit is set.
        declaredInterface.getClass();
        instance.fallbackConfig_ = declaredInterface;
        instance.bitField0_ |= 4;
    }

    @Override
    public final Object dispatch(final int method) {
        // The method index is mapped to the message operation to perform
        switch (MethodSwitchMap.ordinals[method - 1]) {
            case 1 -> {
                return new DeviceConfigMessage();
            }
            case 2 -> {
                return new Builder();
            }
            case 3 -> {
                return new MessageInfo(
                        DeviceConfigMessage.DEFAULT_INSTANCE,
                        "",
                        new Object[]{"", "", "", "", ""});
            }
            case 4 -> {
                return DeviceConfigMessage.DEFAULT_INSTANCE;
            }
            case 5 -> {
                // Double-checked lazy initialisation: the volatile read skips locking once set,
                // and the second read under the class lock keeps two threads from installing
                // different parsers.
                MessageParser<DeviceConfigMessage> parser = DeviceConfigMessage.PARSER;
                if (parser == null) {
                    synchronized (DeviceConfigMessage.class) {
                        parser = DeviceConfigMessage.PARSER;
                        if (parser == null) {
                            parser = new MessageBase.DefaultParser<>();
                            DeviceConfigMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 6 -> {
                return (byte) 1;
            }
            case 7 -> {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    public static DeviceConfigMessage.Builder newBuilder() {
        return (DeviceConfigMessage.Builder) DeviceConfigMessage.DEFAULT_INSTANCE.createBuilder();
    }

    public static DeviceConfigMessage getDefaultInstance() {
        return DeviceConfigMessage.DEFAULT_INSTANCE;
    }

    public final ConfigEntry getConfig() {
        final ConfigEntry config = this.config_;
        return (config == null) ? ConfigEntry.getDefaultInstance() : config;
    }

    public final ConfigEntry getFallbackConfig() {
        final ConfigEntry config = this.fallbackConfig_;
        // An unset entry reads as ConfigEntry's default rather than null; hasFallbackConfig tells
        // the two apart.
        return (config == null) ? ConfigEntry.getDefaultInstance() : config;
    }

    public final boolean isEnabled() {
        return this.enabled_;
    }

    public final boolean hasVersion() {
        // Presence comes only from the bit field, so a version explicitly set to 0 still reports
        // true, while getVersion returns 0 either way.
        return (this.bitField0_ & 1) != 0;
    }

    public final boolean hasEnabled() {
        return (this.bitField0_ & 8) != 0;
    }

    public final boolean hasFallbackConfig() {
        return (this.bitField0_ & 4) != 0;
    }

    public final int getVersion() {
        return this.version_;
    }

    public static final class Builder extends MessageBase.Builder
            <DeviceConfigMessage, DeviceConfigMessage.Builder>
            implements MessageContract {

        public Builder() {
            super(DeviceConfigMessage.getDefaultInstance());
        }
    }
}

package com.pelvaro.mvpn.api;

/**
 * Values of the tunnel configuration bundle a workspace app hands over.
 */
public final class WorkspaceBundleConstants {

    private WorkspaceBundleConstants() {
    }

    /** The bundle's "splitTunnelMode" value. */
    public enum SplitTunnelMode {
        OFF(0),
        ON(1),
        REVERSE(2);

        private final int value;

        SplitTunnelMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The mode with the given value; an unknown value is OFF. */
        public static SplitTunnelMode fromValue(int value) {
            for (SplitTunnelMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return OFF;
        }
    }
}

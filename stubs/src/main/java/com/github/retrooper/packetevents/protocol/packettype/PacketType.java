/* Stand-in (stubs/) for PacketEvents' packet types: the one the plugin checks. */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        public enum Server {
            DECLARE_COMMANDS
        }
    }
}

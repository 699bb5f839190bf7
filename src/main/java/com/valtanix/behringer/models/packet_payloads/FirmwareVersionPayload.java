package com.valtanix.behringer.models.packet_payloads;

/**
 * Two bytes: byte 0 is the major version, byte 1 holds the minor version in its high nibble and
 * the patch in its low nibble. For example 0x00, 0x94 is 0.9.4.
 */
public class FirmwareVersionPayload implements PacketPayload {
    public static String TAG = "FirmwareVersionPayload";

    private int majorVersion;
    private int minorVersion;
    private int patchVersion;

    public FirmwareVersionPayload(byte[] payload) {
        this.majorVersion = payload[0] & 0xFF;
        this.minorVersion = (payload[1] >> 4) & 0xF;
        this.patchVersion = payload[1] & 0xF;
    }

    public FirmwareVersionPayload(int majorVersion, int minorVersion, int patchVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.patchVersion = patchVersion;
    }

    @Override
    public byte[] convertToBytes() {
        return new byte[] {(byte) majorVersion, (byte) (((minorVersion & 0xF) << 4) | (patchVersion & 0xF))};
    }

    /**
     * Compares major, then minor, then patch: positive when a is newer than b, 0 when equal.
     */
    public static int compare(FirmwareVersionPayload a, FirmwareVersionPayload b) {
        if (a.majorVersion != b.majorVersion) return Integer.compare(a.majorVersion, b.majorVersion);
        if (a.minorVersion != b.minorVersion) return Integer.compare(a.minorVersion, b.minorVersion);
        return Integer.compare(a.patchVersion, b.patchVersion);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }
}

/*
 * Packs and unpacks a speaker pair's link and lock flags in one status byte: bit 0 means linked,
 * bit 4 master locked and bit 7 slave locked.
 */
package com.valtanix.behringer.models.packet_payloads;

public class LinkLockStatusPayload implements PacketPayload {
    public static String TAG = "LinkLockStatusPayload";

    // 0 is off and 1 is on
    private boolean speakersLinked;
    private boolean masterLocked;
    private boolean slaveLocked;

    public LinkLockStatusPayload(boolean speakersLinked, boolean masterLocked, boolean slaveLocked) {
        this.speakersLinked = speakersLinked;
        this.masterLocked = masterLocked;
        this.slaveLocked = slaveLocked;
    }

    /**
     * Reads only bytes[0] and ignores its other bits; shifting a negative byte sign-extends it,
     * but masking with 1 still isolates the wanted bit.
     */
    public LinkLockStatusPayload(byte[] bytes) {
        this.speakersLinked = (bytes[0] & 1) == 1;
        this.masterLocked = ((bytes[0] >> 4) & 1) == 1;
        this.slaveLocked = ((bytes[0] >> 7) & 1) == 1;
    }

    @Override
    public byte[] convertToBytes() {
        byte[] result = new byte[1];

        byte link = (byte) (speakersLinked ? 1 : 0);
        byte lockMaster = (byte) ((masterLocked ? 1 : 0) << 4);
        byte lockSlave = (byte) ((slaveLocked ? 1 : 0) << 7);

        // With all three flags set, the result is 0x01 | 0x10 | 0x80 = 0x91.
        result[0] = (byte) (link | lockMaster | lockSlave);
        return result;
    }

    public boolean isSpeakersLinked() {
        return speakersLinked;
    }

    public boolean isMasterLocked() {
        return masterLocked;
    }

    public boolean isSlaveLocked() {
        return slaveLocked;
    }
}

package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.helpers.ByteHelpers;

/**
 * Two signed bytes: the left channel, which is the master speaker's volume, then the right
 * channel, the slave speaker's.
 */
public class MasterVolumePayload implements PacketPayload {
    public static String TAG = "MasterVolumePayload";

    private short masterSpeakerVolume;
    private short slaveSpeakerVolume;

    public MasterVolumePayload(short left, short right) {
        this.masterSpeakerVolume = left;
        this.slaveSpeakerVolume = right;
    }

    public MasterVolumePayload(byte[] payload) {
        this.masterSpeakerVolume = payload[0];
        this.slaveSpeakerVolume = payload[1];
    }

    @Override
    public byte[] convertToBytes() {
        return new byte[] {ByteHelpers.IntToSignedByte(masterSpeakerVolume), ByteHelpers.IntToSignedByte(slaveSpeakerVolume)};
    }

    public short getMasterSpeakerVolume() {
        return masterSpeakerVolume;
    }
}

package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

/**
 * The version 1 settings packet of the iP models: the iX layout, then 15 mid EQ and 16 sub gain,
 * both signed bytes.
 */
public class iPAllSpeakerSettingsPayload extends iXAllSpeakerSettingsPayload {
    public static String TAG = "iPAllSpeakerSettingsPayload";

    private int midEQ;
    private int subGain;

    public iPAllSpeakerSettingsPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        super(payload, speakerModel);
        this.midEQ = payload[15];
        this.subGain = payload[16];
    }

    @Override
    public byte[] convertToBytes() {
        byte[] result = Arrays.copyOf(super.convertToBytes(), 17);
        result[15] = (byte) midEQ;
        result[16] = (byte) subGain;
        return result;
    }

    public int getMidEQ() {
        return midEQ;
    }

    public int getSubGain() {
        return subGain;
    }
}

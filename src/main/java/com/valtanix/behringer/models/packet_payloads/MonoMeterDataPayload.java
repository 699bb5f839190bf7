/*
 * Decodes one speaker's meter packet and writes it back. The constructor reads each level as an
 * unsigned 0–255 value, and convertToBytes writes the levels out in the same order. The output is
 * three bytes, or four when the model has an MP3 input.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

/**
 * Meter levels of one speaker, one unsigned byte each: input A, input B, Bluetooth, then MP3 on
 * models with an MP3 input (MPA200BT).
 */
public class MonoMeterDataPayload implements PacketPayload {
    public static String TAG = "MonoMeterDataPayload";

    private int inputAVUMeter;
    private int inputBVUMeter;
    private int bluetoothVUMeter;
    private boolean hasMp3;
    private int mp3VUMeter;

    /**
     * The payload must hold at least 3 bytes, or 4 for an MPA model, or indexing throws. Masking
     * with 0xFF turns a byte of 0xAC into 172 rather than -84.
     */
    public MonoMeterDataPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        this.inputAVUMeter = payload[0] & 0xFF;
        this.inputBVUMeter = payload[1] & 0xFF;
        this.bluetoothVUMeter = payload[2] & 0xFF;
        this.hasMp3 = speakerModel.isMPAModel();
        if (hasMp3) {
            this.mp3VUMeter = payload[3] & 0xFF;
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] meters = {(byte) inputAVUMeter, (byte) inputBVUMeter, (byte) bluetoothVUMeter, (byte) mp3VUMeter};
        // On other models mp3VUMeter stays 0, and cutting the array to 3 leaves it out.
        return Arrays.copyOf(meters, hasMp3 ? 4 : 3);
    }

    public int getInputAVUMeter() {
        return inputAVUMeter;
    }

    public int getInputBVUMeter() {
        return inputBVUMeter;
    }

    public int getBluetoothVUMeter() {
        return bluetoothVUMeter;
    }

    public boolean isHasMp3() {
        return hasMp3;
    }

    public int getMp3VUMeter() {
        return mp3VUMeter;
    }
}

/*
 * Decodes a linked pair's meter packet and writes it back. Each level is read as an unsigned 0–255
 * value, and the model decides whether the two trailing MP3 levels exist. convertToBytes builds
 * all seven bytes in the constructor's order, then cuts the array to the length the model uses.
 * The output is therefore the same length as the input for a well-formed packet.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

/**
 * Meter levels of a linked pair, one unsigned byte each: input A and B of the master speaker,
 * input A and B of the slave, Bluetooth, then on models with an MP3 input (MPA200BT) the master's
 * and the slave's MP3.
 */
public class StereoMeterDataPayload implements PacketPayload {
    public static String TAG = "StereoMeterDataPayload";

    private int inputAMasterVUMeter;
    private int inputBMasterVUMeter;
    private int inputASlaveVUMeter;
    private int inputBSlaveVUMeter;
    private int bluetoothVUMeter;
    private boolean hasMP3;
    private int inputMP3MasterVUMeter;
    private int inputMP3SlaveVUMeter;

    /**
     * The payload needs at least 5 bytes, or 7 for an MPA model. A byte of 0xFF reads as 255.
     */
    public StereoMeterDataPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        this.inputAMasterVUMeter = payload[0] & 0xFF;
        this.inputBMasterVUMeter = payload[1] & 0xFF;
        this.inputASlaveVUMeter = payload[2] & 0xFF;
        this.inputBSlaveVUMeter = payload[3] & 0xFF;
        this.bluetoothVUMeter = payload[4] & 0xFF;
        // The model, not the payload length, decides whether bytes 5 and 6 are read, so extra
        // bytes on other models are ignored.
        this.hasMP3 = speakerModel.isMPAModel();
        if (hasMP3) {
            this.inputMP3MasterVUMeter = payload[5] & 0xFF;
            this.inputMP3SlaveVUMeter = payload[6] & 0xFF;
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] meters = {(byte) inputAMasterVUMeter, (byte) inputBMasterVUMeter, (byte) inputASlaveVUMeter,
                (byte) inputBSlaveVUMeter, (byte) bluetoothVUMeter, (byte) inputMP3MasterVUMeter, (byte) inputMP3SlaveVUMeter};
        // For other models the array is cut to 5, so the two MP3 levels, left at 0, are not
        // written.
        return Arrays.copyOf(meters, hasMP3 ? 7 : 5);
    }

    public int getInputAMasterVUMeter() {
        return inputAMasterVUMeter;
    }

    public int getInputBMasterVUMeter() {
        return inputBMasterVUMeter;
    }

    public int getInputASlaveVUMeter() {
        return inputASlaveVUMeter;
    }

    public int getInputBSlaveVUMeter() {
        return inputBSlaveVUMeter;
    }

    public int getBluetoothVUMeter() {
        return bluetoothVUMeter;
    }

    public boolean isHasMP3() {
        return hasMP3;
    }

    public int getInputMP3MasterVUMeter() {
        return inputMP3MasterVUMeter;
    }

    public int getInputMP3SlaveVUMeter() {
        return inputMP3SlaveVUMeter;
    }
}

package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

/**
 * The version 1 settings packet (firmware before 0.9.4) of the iX, B and MPA models. Its layout is
 * fixed, with the slave's bytes present whether or not the speakers are linked: 0 link/lock, 1 the
 * master speaker's master volume, 2 the slave's, 3-4 the master's input A and B gains, 5-6 the
 * slave's, 7 Bluetooth gain, 8 input clip (unsigned), 9 settings A, 10 bass, 11 treble, 12
 * settings B, 13-14 firmware version. Gains and volumes are signed bytes. Settings A and B are
 * decoded for the given model, so they encode back the same way for it.
 */
public class iXAllSpeakerSettingsPayload implements PacketPayload {
    public static String TAG = "iXAllSpeakerSettingsPayload";

    private LinkLockStatusPayload linkLockStatusPayload;
    private int masterVolumeMaster;
    private int masterVolumeSlave;
    private int inputAGainMaster;
    private int inputBGainMaster;
    private int inputAGainSlave;
    private int inputBGainSlave;
    private int bluetoothGain;
    private int inputClip;
    private SettingsADataPayload settingsADataPayload;
    private int bass;
    private int treble;
    private SettingsBDataPayload settingsBDataPayload;
    private FirmwareVersionPayload firmwareVersionPayload;

    public iXAllSpeakerSettingsPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        this.linkLockStatusPayload = new LinkLockStatusPayload(Arrays.copyOfRange(payload, 0, 1));
        this.masterVolumeMaster = payload[1];
        this.masterVolumeSlave = payload[2];
        this.inputAGainMaster = payload[3];
        this.inputBGainMaster = payload[4];
        this.inputAGainSlave = payload[5];
        this.inputBGainSlave = payload[6];
        this.bluetoothGain = payload[7];
        this.inputClip = payload[8] & 0xFF;
        this.settingsADataPayload = new SettingsADataPayload(Arrays.copyOfRange(payload, 9, 10), speakerModel);
        this.bass = payload[10];
        this.treble = payload[11];
        this.settingsBDataPayload = new SettingsBDataPayload(Arrays.copyOfRange(payload, 12, 13), speakerModel);
        this.firmwareVersionPayload = new FirmwareVersionPayload(Arrays.copyOfRange(payload, 13, 15));
    }

    @Override
    public byte[] convertToBytes() {
        byte[] firmwareVersion = firmwareVersionPayload.convertToBytes();
        return new byte[] {linkLockStatusPayload.convertToBytes()[0], (byte) masterVolumeMaster, (byte) masterVolumeSlave,
                (byte) inputAGainMaster, (byte) inputBGainMaster, (byte) inputAGainSlave, (byte) inputBGainSlave,
                (byte) bluetoothGain, (byte) inputClip, settingsADataPayload.convertToBytes()[0], (byte) bass, (byte) treble,
                settingsBDataPayload.convertToBytes()[0], firmwareVersion[0], firmwareVersion[1]};
    }

    public LinkLockStatusPayload getLinkLockStatusPayload() {
        return linkLockStatusPayload;
    }

    public int getMasterVolumeMaster() {
        return masterVolumeMaster;
    }

    public int getMasterVolumeSlave() {
        return masterVolumeSlave;
    }

    public int getInputAGainMaster() {
        return inputAGainMaster;
    }

    public int getInputBGainMaster() {
        return inputBGainMaster;
    }

    public int getInputAGainSlave() {
        return inputAGainSlave;
    }

    public int getInputBGainSlave() {
        return inputBGainSlave;
    }

    public int getBluetoothGain() {
        return bluetoothGain;
    }

    public int getInputClip() {
        return inputClip;
    }

    public SettingsADataPayload getSettingsADataPayload() {
        return settingsADataPayload;
    }

    public int getBass() {
        return bass;
    }

    public int getTreble() {
        return treble;
    }

    public SettingsBDataPayload getSettingsBDataPayload() {
        return settingsBDataPayload;
    }

    public FirmwareVersionPayload getFirmwareVersionPayload() {
        return firmwareVersionPayload;
    }
}

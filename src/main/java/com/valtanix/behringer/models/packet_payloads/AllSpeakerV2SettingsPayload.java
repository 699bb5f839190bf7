/*
 * Parses one status block reported by a speaker into integer fields and four nested payloads,
 * reading bytes in a fixed order with a running index. The first byte is decoded as a
 * LinkLockStatusPayload before anything else, because its link flag decides whether slave volume
 * and slave gain bytes are present, and so it shifts every later offset. The speaker's model then
 * decides the tail: mid EQ and sub gain, an extra MP3 gain, or ten bass, treble and reverb bytes.
 * Fields for sections that are not read keep their default of 0.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

public class AllSpeakerV2SettingsPayload implements PacketPayload {
    public static String TAG = "AllSpeakerV2SettingsPayload";


    /**
     * Decoded from byte 0; its isSpeakersLinked result must be known before any slave byte is
     * read.
     */
    private LinkLockStatusPayload linkLockStatusPayload;

    /**
     * The integer levels below hold signed byte values from -128 to 127, except inputClip.
     */
    private int masterVolumeMaster;
    private int masterVolumeSlave;
    private int inputAGainMaster;
    private int inputBGainMaster;
    private int inputAGainSlave;
    private int inputBGainSlave;
    private int bluetoothGain;
    /**
     * Read as unsigned, so it ranges from 0 to 255.
     */
    private int inputClip;

    /**
     * Built from the single byte after inputClip; how that byte is interpreted depends on the
     * speaker model given to the constructor.
     */
    private SettingsADataPayload settingsADataPayload;
    private int inputABassMaster;
    private int inputATrebleMaster;
    private SettingsBDataPayload settingsBDataPayload;
    /**
     * Built from the two consecutive bytes that follow the settings B byte.
     */
    private FirmwareVersionPayload firmwareVersionPayload;

    // present on every model except iP3000
    private int midEQ;
    /**
     * Read right after midEQ and, like it, skipped for iP3000.
     */
    private int subGain;

    // MPA200BT only
    private int mp3Gain;

    // iP3000 only
    private int inputBBassMaster;

    /**
     * This field and the bass, treble and reverb fields after it stay 0 unless the model is
     * iP3000.
     */
    private int inputBTrebleMaster;

    private int inputABassSlave;

    private int inputATrebleSlave;

    private int inputBBassSlave;

    private int inputBTrebleSlave;

    private int inputAReverbMaster;

    private int inputBReverbMaster;

    private int inputAReverbSlave;

    private int inputBReverbSlave;

    /**
     * Walks the array with index i, which starts at 1 because byte 0 holds the link status. For an
     * unlinked model that is neither iP3000 nor MPA200BT: volume is at 1, gains at 2-3, Bluetooth
     * at 4, clip at 5, settings A at 6, bass at 7, treble at 8, settings B at 9, firmware at
     * 10-11, mid EQ at 12 and sub gain at 13, so 14 bytes are read; linking adds three. The
     * speaker must be non-null, and an array shorter than this layout throws
     * ArrayIndexOutOfBoundsException.
     */
    public AllSpeakerV2SettingsPayload(byte[] payload, Speaker speaker) {
        int i = 1;
        // Copies only byte 0; decoding it first fixes the offsets of every later field.
        this.linkLockStatusPayload = new LinkLockStatusPayload(Arrays.copyOf(payload, i));

        this.masterVolumeMaster = payload[i++];

        // The slave bytes exist only when the speakers are linked; reading them unconditionally
        // would misalign everything after them.
        if (this.linkLockStatusPayload.isSpeakersLinked())
            this.masterVolumeSlave = payload[i++];

        this.inputAGainMaster = payload[i++];
        this.inputBGainMaster = payload[i++];

        if (this.linkLockStatusPayload.isSpeakersLinked()) {
            this.inputAGainSlave = payload[i++];
            this.inputBGainSlave = payload[i++];
        }

        this.bluetoothGain = payload[i++];
        // Masking with 0xFF keeps the byte unsigned, so 0xFF becomes 255 rather than -1.
        this.inputClip = payload[i++] & 0xFF;
        // Passes a one-byte copy starting at i; the increment is separate because copyOfRange does
        // not advance i.
        settingsADataPayload = new SettingsADataPayload(Arrays.copyOfRange(payload, i, i + 1), speaker.getSpeakerModel());
        i++;
        this.inputABassMaster = payload[i++];
        this.inputATrebleMaster = payload[i++];
        settingsBDataPayload = new SettingsBDataPayload(Arrays.copyOfRange(payload, i, i + 1), speaker.getSpeakerModel());
        i++;
        // The firmware version spans two bytes, so i advances by 2.
        this.firmwareVersionPayload = new FirmwareVersionPayload(Arrays.copyOfRange(payload, i, i + 2));
        i += 2;
        // These checks run in wire order: mid EQ, then sub gain, then MP3 gain. An MPA200BT
        // therefore consumes three tail bytes, other non-iP3000 models two, and iP3000 ten.
        if (speaker.getSpeakerModel() != Speaker.SpeakerModel.iP3000) {
            this.midEQ = payload[i++];
        }

        if (speaker.getSpeakerModel() != Speaker.SpeakerModel.iP3000) {
            this.subGain = payload[i++];
        }
        if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
            this.mp3Gain = payload[i++];
        }

        // Ten bytes in fixed order: input B master bass and treble, input A and B slave bass and
        // treble, then the four reverb levels.
        if (speaker.getSpeakerModel() == Speaker.SpeakerModel.iP3000) {
            this.inputBBassMaster = payload[i++];
            this.inputBTrebleMaster = payload[i++];
            this.inputABassSlave = payload[i++];
            this.inputATrebleSlave = payload[i++];
            this.inputBBassSlave = payload[i++];
            this.inputBTrebleSlave = payload[i++];
            this.inputAReverbMaster = payload[i++];
            this.inputBReverbMaster = payload[i++];
            this.inputAReverbSlave = payload[i++];
            this.inputBReverbSlave = payload[i++];
        }
    }

    @Override
    public byte[] convertToBytes() {
        return new byte[] {};
    }

    public int getMasterVolumeMaster() {
        return masterVolumeMaster;
    }

    public void setMasterVolumeMaster(int masterVolumeMaster) {
        this.masterVolumeMaster = masterVolumeMaster;
    }

    /**
     * Stays 0 when the speakers were not linked at parse time, because no byte is read for it.
     */
    public int getMasterVolumeSlave() {
        return masterVolumeSlave;
    }

    public void setMasterVolumeSlave(int masterVolumeSlave) {
        this.masterVolumeSlave = masterVolumeSlave;
    }

    public int getInputAGainMaster() {
        return inputAGainMaster;
    }

    public void setInputAGainMaster(int inputAGainMaster) {
        this.inputAGainMaster = inputAGainMaster;
    }

    public int getInputBGainMaster() {
        return inputBGainMaster;
    }

    public void setInputBGainMaster(int inputBGainMaster) {
        this.inputBGainMaster = inputBGainMaster;
    }

    /**
     * Like the input B slave gain, this is read only when linked and is otherwise 0.
     */
    public int getInputAGainSlave() {
        return inputAGainSlave;
    }

    public void setInputAGainSlave(int inputAGainSlave) {
        this.inputAGainSlave = inputAGainSlave;
    }

    public int getInputBGainSlave() {
        return inputBGainSlave;
    }

    public void setInputBGainSlave(int inputBGainSlave) {
        this.inputBGainSlave = inputBGainSlave;
    }

    public int getBluetoothGain() {
        return bluetoothGain;
    }

    public void setBluetoothGain(int bluetoothGain) {
        this.bluetoothGain = bluetoothGain;
    }

    /**
     * Returns the unsigned value from parsing, 0 to 255, unless a setter has replaced it.
     */
    public int getInputClip() {
        return inputClip;
    }

    public void setInputClip(int inputClip) {
        this.inputClip = inputClip;
    }

    public int getInputABassMaster() {
        return inputABassMaster;
    }

    public void setInputABassMaster(int inputABassMaster) {
        this.inputABassMaster = inputABassMaster;
    }

    public int getInputBBassMaster() {
        return inputBBassMaster;
    }

    public void setInputBBassMaster(int inputBBassMaster) {
        this.inputBBassMaster = inputBBassMaster;
    }

    public int getInputABassSlave() {
        return inputABassSlave;
    }

    public void setInputABassSlave(int inputABassSlave) {
        this.inputABassSlave = inputABassSlave;
    }

    public int getInputBBassSlave() {
        return inputBBassSlave;
    }

    public void setInputBBassSlave(int inputBBassSlave) {
        this.inputBBassSlave = inputBBassSlave;
    }

    public int getInputATrebleMaster() {
        return inputATrebleMaster;
    }

    public void setInputATrebleMaster(int inputATrebleMaster) {
        this.inputATrebleMaster = inputATrebleMaster;
    }

    public int getInputBTrebleMaster() {
        return inputBTrebleMaster;
    }

    public void setInputBTrebleMaster(int inputBTrebleMaster) {
        this.inputBTrebleMaster = inputBTrebleMaster;
    }

    public int getInputATrebleSlave() {
        return inputATrebleSlave;
    }

    public void setInputATrebleSlave(int inputATrebleSlave) {
        this.inputATrebleSlave = inputATrebleSlave;
    }

    public int getInputBTrebleSlave() {
        return inputBTrebleSlave;
    }

    public void setInputBTrebleSlave(int inputBTrebleSlave) {
        this.inputBTrebleSlave = inputBTrebleSlave;
    }

    public int getInputAReverbMaster() {
        return inputAReverbMaster;
    }

    public void setInputAReverbMaster(int inputAReverbMaster) {
        this.inputAReverbMaster = inputAReverbMaster;
    }

    public int getInputBReverbMaster() {
        return inputBReverbMaster;
    }

    public void setInputBReverbMaster(int inputBReverbMaster) {
        this.inputBReverbMaster = inputBReverbMaster;
    }

    public int getInputAReverbSlave() {
        return inputAReverbSlave;
    }

    public void setInputAReverbSlave(int inputAReverbSlave) {
        this.inputAReverbSlave = inputAReverbSlave;
    }

    public int getInputBReverbSlave() {
        return inputBReverbSlave;
    }

    public void setInputBReverbSlave(int inputBReverbSlave) {
        this.inputBReverbSlave = inputBReverbSlave;
    }

    /**
     * Stays 0 for iP3000, whose payload has no sub gain byte.
     */
    public int getSubGain() {
        return subGain;
    }

    public void setSubGain(int subGain) {
        this.subGain = subGain;
    }

    public int getMidEQ() {
        return midEQ;
    }

    public void setMidEQ(int midEQ) {
        this.midEQ = midEQ;
    }

    /**
     * Parsed only for MPA200BT; it stays 0 for other models unless it is set.
     */
    public int getMp3Gain() {
        return mp3Gain;
    }

    public void setMp3Gain(int mp3Gain) {
        this.mp3Gain = mp3Gain;
    }

    public LinkLockStatusPayload getLinkLockStatusPayload() {
        return linkLockStatusPayload;
    }

    public void setLinkLockStatusPayload(LinkLockStatusPayload linkLockStatusPayload) {
        this.linkLockStatusPayload = linkLockStatusPayload;
    }

    public SettingsADataPayload getSettingsADataPayload() {
        return settingsADataPayload;
    }

    public void setSettingsADataPayload(SettingsADataPayload settingsADataPayload) {
        this.settingsADataPayload = settingsADataPayload;
    }

    public SettingsBDataPayload getSettingsBDataPayload() {
        return settingsBDataPayload;
    }

    public void setSettingsBDataPayload(SettingsBDataPayload settingsBDataPayload) {
        this.settingsBDataPayload = settingsBDataPayload;
    }

    public FirmwareVersionPayload getFirmwareVersionPayload() {
        return firmwareVersionPayload;
    }

    public void setFirmwareVersionPayload(FirmwareVersionPayload firmwareVersionPayload) {
        this.firmwareVersionPayload = firmwareVersionPayload;
    }
}

/*
 * Turns one control change into an update of the speaker model followed by at most one command
 * packet sent through that speaker. sendCommandPacket picks by control key which speaker field to
 * set. It then either builds a one-byte payload inline or calls a private helper that rebuilds a
 * combined payload from the speaker's current state: both input gains, left and right master
 * levels, bass with treble, or a whole settings block. Because the helpers read values back from
 * the speaker, each setter must run before its helper. After the switch the listener is told of
 * the same value and key, even when a guard skipped the update and the send.
 */
package com.valtanix.behringer.helpers;

import android.util.Log;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.MasterVolumePayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;

public class SpeakerCommandPacketSender {

    /**
     * Holds the state that each case updates and that the helpers read back, and carries every
     * outgoing packet.
     */
    private Speaker speaker;
    /**
     * Called once at the end of every sendCommandPacket call, with the unconverted value.
     */
    private Speaker.SpeakerChangeListener speakerChangeListener;

    public SpeakerCommandPacketSender(Speaker speaker, Speaker.SpeakerChangeListener speakerChangeListener) {
        this.speaker = speaker;
        this.speakerChangeListener = speakerChangeListener;
    }

    /**
     * Volume values are sent as bytes. For mapped settings, value is a key into that setting's
     * map. For BacklightDim and MonoSumming only 1 means on, and any other value means off.
     */
    public void sendCommandPacket(int value, Speaker.SpeakerControlValueKey speakerControlValueKey) {

        switch (speakerControlValueKey) {
            case InputAVolumeMaster:
                // Gains A and B share one packet, so changing A also resends the stored B gain.
                // That is why the setter runs before the helper.
                speaker.setInputAMasterVolume(value);
                sendInputGainsMaster();
                break;
            case InputBVolumeMaster:
                speaker.setInputBMasterVolume(value);
                sendInputGainsMaster();
                break;
            case InputAVolumeSlave:
                speaker.setInputASlaveVolume(value);
                // The slave pair mirrors the master pair but goes out as a separate packet type.
                sendInputGainsSlave();
                break;
            case InputBVolumeSlave:
                speaker.setInputBSlaveVolume(value);
                sendInputGainsSlave();
                break;
            case BluetoothVolume:
                speaker.setInputBluetoothVolume(value);
                // The cast keeps only the low 8 bits, so 300 would be sent as 44.
                byte[] btGainPayload = {(byte) value};
                // Only this case logs, using TAG.
                Log.d(TAG, "Sending BT volume: " + value);
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.BluetoothGain, btGainPayload));
                break;
            case MasterVolume:
                speaker.setMasterVolume(value);
                // The master volume and the balance both feed one packet, so either change
                // recomputes both channel levels.
                sendMasterGains();
                break;
            case InputMP3VolumeMaster:
                speaker.setInputMP3MasterVolume(value);
                byte[] masterSpeakerMP3GainPayload = {(byte)value};
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MasterSpeakerMP3, masterSpeakerMP3GainPayload));
                break;
            case InputMP3VolumeSlave:
                speaker.setInputMP3SlaveVolume(value);
                byte[] slaveSpeakerMP3GainPayload = {(byte)value};
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SlaveSpeakerMP3, slaveSpeakerMP3GainPayload));
                break;
            case SubVolume:
                speaker.setSubVolume(value);
                byte[] subGainPayload = {(byte)value};
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SubGain, subGainPayload));
                break;
            case Balance:
                // The balance is not sent directly. sendMasterGains turns it into a lower level on
                // one channel.
                speaker.setBalance(value);
                sendMasterGains();
                break;
            case Mid:
                speaker.setMidVolume(value);
                // The mid value is stored for every model but sent only when the model has the
                // MidEQ feature. The listener is notified either way.
                if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MidEQ)) {
                    byte[] midEQPayload = {(byte)value};
                    speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MidEQ, midEQPayload));
                }
                break;
            case Bass:
                speaker.setBassVolume(value);
                // Bass and treble travel together, so each change resends the other stored value.
                sendEQValues();
                break;
            case Treble:
                speaker.setTrebleVolume(value);
                sendEQValues();
                break;
            case HPF:
                // The value selects an HPF setting through the setting's map, and then the whole
                // settings B block is resent.
                speaker.getSettingsB().setHpfSetting(SettingsBDataPayload.HPFSetting.map.get(value));
                sendSettingsB();
                break;
            case Mode:
                // With no settings A block yet, the change is neither stored nor sent, but the
                // listener below still hears of it.
                if (speaker.getSettingsA() != null) {
                    speaker.getSettingsA().setModeSetting(SettingsADataPayload.ModeSetting.map.get(value));
                    sendSettingsA();
                }
                break;
            case Position:
                if (speaker.getSettingsA() != null) {

                    // The same value is read through a different map depending on the model. IX is
                    // checked first, then BX, and IP is used otherwise.
                    if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.PositionIX)) {
                        speaker.getSettingsA().setPositionIXSetting(SettingsADataPayload.PositionIXSetting.map.get(value));
                    } else if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.PositionBX)) {
                        speaker.getSettingsA().setPositionBXSetting(SettingsADataPayload.PositionBXSetting.map.get(value));
                    } else {
                        speaker.getSettingsA().setPositionIPSetting(SettingsADataPayload.PositionIPSetting.map.get(value));
                    }

                    sendSettingsA();
                }
                break;
            case LogoSetting:
                if (speaker.getSettingsB() != null) {
                    speaker.getSettingsB().setLogoSetting(SettingsBDataPayload.LogoSetting.map.get(value));
                    sendSettingsB();
                }
                break;
            case BacklightDim:
                if (speaker.getSettingsB() != null) {
                    // The backlight is stored as on only when value equals 1.
                    speaker.getSettingsB().setLcdBackLightOn(value == 1);
                    sendSettingsB();
                }
                break;
            case PhaseInvert:
                if (speaker.getSettingsB() != null) {
                    speaker.getSettingsB().setPhaseInvert(SettingsBDataPayload.PhaseInvert.map.get(value));
                    sendSettingsB();
                }
                break;
            case MonoSumming:
                if (speaker.getSettingsB() != null) {
                    speaker.getSettingsB().setForceMono(value == 1);
                    sendSettingsB();
                }
                break;
            case Crossover:
                if (speaker.getSettingsB() != null) {
                    speaker.getSettingsB().setCrossover(SettingsBDataPayload.Crossover.map.get(value));
                    sendSettingsB();
                }
                break;
        }

        // Runs for every key, including cases whose guards skipped the send.
        speakerChangeListener.speakerDidChangeControlValue(value, speakerControlValueKey);
    }

    /**
     * Payload is two signed bytes, input A first, then input B, each taken from the speaker's
     * stored master-side gains.
     */
    private void sendInputGainsMaster() {
        byte[] inputGainsMasterPayload = {ByteHelpers.IntToSignedByte(speaker.getInputAMasterVolume()),
                ByteHelpers.IntToSignedByte(speaker.getInputBMasterVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputGainMaster, inputGainsMasterPayload));
    }

    private void sendInputGainsSlave() {
        byte[] inputGainsSlavePayload = {ByteHelpers.IntToSignedByte(speaker.getInputASlaveVolume()), ByteHelpers.IntToSignedByte(speaker.getInputBSlaveVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputGainSlave, inputGainsSlavePayload));
    }

    /**
     * Converts the master volume and balance into left and right levels. In stereo mode the
     * channel away from the balance side is lowered by the balance's share of the range between
     * -81 and the master volume. Example: master -20 and balance -50 give a range of 61, and
     * 50*61/100 = 30.5 rounds to 31. Left stays -20 and right becomes -51 after the clamp.
     */
    private void sendMasterGains() {

        int left = 0, right = 0;

        int minimumVolume = -81;
        int maximumVolume = speaker.getMasterVolume();
        int volumeRange = maximumVolume - minimumVolume;
        int unsignedBalance = Math.abs(speaker.getBalance());
        // The int product is divided by a float, so the fraction survives until Math.round.
        int balanceScaled = Math.round(unsignedBalance * volumeRange / 100f);

        // A stereo mode other than Stereo or Mono leaves both channels at 0.
        switch (speaker.getSpeakerStereoMode()) {
            case Stereo:
                // A negative balance (toward the left) lowers the right channel, otherwise the
                // left channel is lowered, by the balance as a percent of the volume range.
                if (speaker.getBalance() < 0) {
                    left = speaker.getMasterVolume();
                    // The clamp keeps the lowered channel between -81 and the master volume.
                    right = Helpers.clamp(left - balanceScaled, minimumVolume, maximumVolume);
                }
                else {
                    right = speaker.getMasterVolume();
                    left = Helpers.clamp(right - balanceScaled, minimumVolume, maximumVolume);
                }
                break;

            case Mono:
                // Mono ignores the balance entirely.
                left = speaker.getMasterVolume();
                right = speaker.getMasterVolume();
                break;
        }

        // Both levels are narrowed to short, and MasterVolumePayload serialises them into the
        // packet body.
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MasterVolume, new MasterVolumePayload((short)left, (short)right).convertToBytes()));
    }

    /**
     * Payload is two signed bytes, bass then treble.
     */
    private void sendEQValues() {
        byte[] eqValuesPayload = {ByteHelpers.IntToSignedByte(speaker.getBassVolume()), ByteHelpers.IntToSignedByte(speaker.getTrebleVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.EQValues, eqValuesPayload));
    }

    /**
     * Serialises the whole settings A block, so a change to one field resends all of them.
     * getSettingsA must be non-null when this runs.
     */
    private void sendSettingsA() {
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SettingsA, speaker.getSettingsA().convertToBytes()));
    }

    /**
     * Same as sendSettingsA, but for the settings B block.
     */
    private void sendSettingsB() {
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SettingsB, speaker.getSettingsB().convertToBytes()));
    }

    /**
     * Log tag used for the Bluetooth volume debug line.
     */
    public static String TAG = "SpeakerCommandPacketSen";
}

/*
 * Routes each incoming command packet, by its type, to a handler that decodes the payload, writes
 * the decoded values into the shared Speaker model and reports them to the SpeakerChangeListener.
 * Single-value packets read raw bytes straight from the payload, while state, ack, link-lock,
 * settings and meter packets are wrapped in payload classes, most of which take the speaker's
 * model to choose a byte layout. The full-settings handlers reuse the same link-lock, settings-A
 * and settings-B helpers as the individual packets, so one packet refreshes the whole control
 * surface and marks the speaker ready. Most handlers write the speaker before calling the
 * listener; meter readings go only to the listener.
 */
package com.valtanix.behringer.helpers;

import android.util.Log;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.AckPayload;
import com.valtanix.behringer.models.packet_payloads.AllSpeakerV2SettingsPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.MonoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;
import com.valtanix.behringer.models.packet_payloads.StereoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.iPAllSpeakerSettingsPayload;
import com.valtanix.behringer.models.packet_payloads.iXAllSpeakerSettingsPayload;

/**
 * Keeps no state of its own beyond the speaker and listener given at construction, so one instance
 * serves exactly one speaker and every handler reads and writes that same speaker object.
 */
public class SpeakerCommandPacketHandler {

    /**
     * Used only for the unknown-type error; the per-packet trace at the top of handleCommandPacket
     * logs under its own literal tag instead.
     */
    public static String TAG = "SpeakerCommand";
    /**
     * Read for its model, DFU and ready flags, and written by nearly every handler.
     */
    public Speaker speaker;
    /**
     * Called without null checks by most handlers, so a null listener makes those packets throw
     * NullPointerException.
     */
    public Speaker.SpeakerChangeListener speakerChangeListener;

    /**
     * Stores both references as given, with no null check and no copying.
     */
    public SpeakerCommandPacketHandler( Speaker speaker, Speaker.SpeakerChangeListener speakerChangeListener ) {
        this.speaker = speaker;
        this.speakerChangeListener = speakerChangeListener;
    }

    /**
     * Runs the matching handler synchronously on the caller's thread. commandPacketType must not
     * be null, because both name() and a switch on a null enum throw NullPointerException.
     */
    public void handleCommandPacket( CommandPacket commandPacket ) {
        // Traces every packet, including types that end up in the default branch.
        Log.d("commandtype", commandPacket.commandPacketType.name() );

        // Each case calls exactly one handler and then breaks, so no packet runs two handlers and
        // the order of the cases does not matter.
        switch( commandPacket.commandPacketType ) {
            case Ack: {
                handleAckCommandPacket( commandPacket );
                break;
            }
            case LinkLockStatus: {
                handleLinkLockStatusCommandPacket( commandPacket );
                break;
            }
            case AllSpeakerSettings: {
                handleAllSpeakerSettingsCommandPacket( commandPacket );
                break;
            }
            case AllSpeakerV2Settings: {
                handleAllSpeakerV2SettingsCommandPacket( commandPacket );
                break;
            }
            case InputGainMaster: {
                handleInputGainMaster( commandPacket );
                break;
            }
            case MasterSpeakerMP3: {
                handleMP3GainMaster( commandPacket );
                break;
            }
            case InputGainSlave: {
                handleInputGainSlave( commandPacket );
                break;
            }
            case SlaveSpeakerMP3: {
                handleMP3GainSlave( commandPacket );
                break;
            }
            case BluetoothGain: {
                handleBluetoothGain( commandPacket );
                break;
            }
            case MasterVolume: {
                handleMasterVolume( commandPacket );
                break;
            }
            case SubGain: {
                handleSubGain( commandPacket );
                break;
            }
            case SettingsA: {
                handleSettingsA( commandPacket );
                break;
            }
            case EQValues: {
                handleEQValues( commandPacket );
                break;
            }
            case MidEQ: {
                handleMidEQ( commandPacket );
                break;
            }
            case SettingsB: {
                handleSettingsB( commandPacket );
                break;
            }
            case MetersStereo: {
                handleMetersStereo( commandPacket );
                break;
            }
            case MetersMono: {
                handleMetersMono( commandPacket );
                break;
            }
            case SpeakerState: {
                handleSpeakerStateCommandPacket( commandPacket );
                break;
            }
            // Any type not listed above is logged and dropped; the speaker and listener are left
            // untouched.
            default: {
                Log.e(TAG, "Unknown command packet type");
            }
        } // End of ... switch
    } // End of ... handleCommandPacket


    /**
     * The decoded state goes straight to the speaker; this class does not call the listener for
     * it.
     */
    private void handleSpeakerStateCommandPacket( CommandPacket commandPacket ) {

        SpeakerStatePayload speakerStatePayload = new SpeakerStatePayload( commandPacket.getPayload() );
        speaker.receivedSpeakerStatePacket( speakerStatePayload.getSpeakerState() );

    } // End of ... handleSpeakerStateCommandPacket


    /**
     * The ack's packet type, status code and sequence number are passed on together in one call;
     * this handler does not branch on the status itself.
     */
    private void handleAckCommandPacket( CommandPacket commandPacket ) {

        AckPayload ackPayload = new AckPayload( commandPacket.getPayload() );
        speaker.receivedAckPacket( ackPayload.getPacketType(), ackPayload.getStatusCode(), ackPayload.getPacketSequenceNumber() );

    } // End of ... handleAckCommandPacket


    /**
     * Wraps the bytes and delegates to the helper shared with both full-settings handlers, so a
     * standalone link-lock packet and a full-settings packet update the speaker in the same way.
     */
    private void handleLinkLockStatusCommandPacket( CommandPacket commandPacket ) {

        LinkLockStatusPayload linkLockStatusPayload = new LinkLockStatusPayload( commandPacket.getPayload() );
        handleLinkLockStatusPayload( linkLockStatusPayload );

    } // End of ... handleLinkLockStatusCommandPacket


    /**
     * Stores the whole status first, then derives the stereo mode from the link flag, then reports
     * both lock flags. Every call reports the mode and both locks, whether or not they changed
     * since the last packet.
     */
    private void handleLinkLockStatusPayload( LinkLockStatusPayload linkLockStatusPayload ) {

        speaker.setLinkLockStatus( linkLockStatusPayload );

        // Linked speakers mean Stereo and anything else means Mono, so there is no third mode; for
        // example, linked=false with both locks true still gives Mono plus two true lock events.
        if ( linkLockStatusPayload.isSpeakersLinked() ) {
            speaker.setSpeakerStereoMode( Speaker.SpeakerStereoMode.Stereo );
            speakerChangeListener.speakerDidChangeStereoMode( Speaker.SpeakerStereoMode.Stereo );
        } else {
            speaker.setSpeakerStereoMode( Speaker.SpeakerStereoMode.Mono );
            speakerChangeListener.speakerDidChangeStereoMode( Speaker.SpeakerStereoMode.Mono );
        }

        // Master and slave locks are reported as two separate events, master first.
        speakerChangeListener.speakerDidChangeLock( Speaker.SpeakerRole.Master, linkLockStatusPayload.isMasterLocked() );
        speakerChangeListener.speakerDidChangeLock( Speaker.SpeakerRole.Slave, linkLockStatusPayload.isSlaveLocked() );

    } // End of ... handleLinkLockStatusPayload


    /**
     * Newer all-settings packet: clears DFU state, stores every value, applies link-lock, notifies
     * the listener, reports settings A and B, stores firmware, computes balance, then marks the
     * speaker ready. The ready step comes last, so the listener is told about all values before
     * speakerConnectedAndReady fires.
     */
    private void handleAllSpeakerV2SettingsCommandPacket( CommandPacket commandPacket ) {

        // A full-settings packet that arrives while an upgrade is running is taken as the end of
        // that upgrade.
        if ( speaker.isUpgradingDFU() )
            speaker.finishDFUUpdate();

        // Cleared on every full-settings packet, even when no upgrade was in progress.
        speaker.setInDfuMode( false );

        // This payload takes the speaker as well as the bytes, while the per-model layouts below
        // take only its model, so its parsing may depend on the speaker's current state.
        AllSpeakerV2SettingsPayload allSpeakerV2SettingsPayload = new AllSpeakerV2SettingsPayload( commandPacket.getPayload(), speaker );
        speaker.setInputAMasterVolume( allSpeakerV2SettingsPayload.getInputAGainMaster() );
        speaker.setInputBMasterVolume( allSpeakerV2SettingsPayload.getInputBGainMaster() );
        speaker.setInputASlaveVolume( allSpeakerV2SettingsPayload.getInputAGainSlave() );
        speaker.setInputBSlaveVolume( allSpeakerV2SettingsPayload.getInputBGainSlave() );
        // The payload carries one MP3 gain, and it is written to both the master and the slave MP3
        // volume.
        speaker.setInputMP3MasterVolume( allSpeakerV2SettingsPayload.getMp3Gain() );
        speaker.setInputMP3SlaveVolume( allSpeakerV2SettingsPayload.getMp3Gain() );
        speaker.setInputBluetoothVolume( allSpeakerV2SettingsPayload.getBluetoothGain() );
        // Input A's master bass and treble become the speaker's single bass and treble values.
        speaker.setBassVolume( allSpeakerV2SettingsPayload.getInputABassMaster() );
        speaker.setTrebleVolume( allSpeakerV2SettingsPayload.getInputATrebleMaster() );
        speaker.setMidVolume( allSpeakerV2SettingsPayload.getMidEQ() );
        speaker.setSettingsA( allSpeakerV2SettingsPayload.getSettingsADataPayload() );
        speaker.setSettingsB( allSpeakerV2SettingsPayload.getSettingsBDataPayload() );
        speaker.setSubVolume( allSpeakerV2SettingsPayload.getSubGain() );
        speaker.setClipValue( allSpeakerV2SettingsPayload.getInputClip() );

        // Runs after the setters and before the value notifications, so the listener hears the
        // stereo mode and lock flags first.
        handleLinkLockStatusPayload( allSpeakerV2SettingsPayload.getLinkLockStatusPayload() );

        // Update the interface
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputAGainSlave(), Speaker.SpeakerControlValueKey.InputAVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputBGainSlave(),Speaker.SpeakerControlValueKey.InputBVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputAGainMaster(),Speaker.SpeakerControlValueKey.InputAVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputBGainMaster(),Speaker.SpeakerControlValueKey.InputBVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getBluetoothGain(),Speaker.SpeakerControlValueKey.BluetoothVolume);
        // The master volume is reported straight from the payload here; the balance between master
        // and slave is derived separately by the speaker further down.
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getMasterVolumeMaster(),Speaker.SpeakerControlValueKey.MasterVolume);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputABassMaster(),Speaker.SpeakerControlValueKey.Bass);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getInputATrebleMaster(),Speaker.SpeakerControlValueKey.Treble);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getMidEQ(),Speaker.SpeakerControlValueKey.Mid);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerV2SettingsPayload.getSubGain(),Speaker.SpeakerControlValueKey.SubVolume);

        // Settings A and B were stored above; these helpers only report their fields, choosing
        // them by the model's features.
        handleSettingsADataPayload( allSpeakerV2SettingsPayload.getSettingsADataPayload() );
        handleSettingsBDataPayload( allSpeakerV2SettingsPayload.getSettingsBDataPayload() );

        speaker.setFirmwareVersion( allSpeakerV2SettingsPayload.getFirmwareVersionPayload() );
        // Both master and slave master volumes go to the speaker, which computes the balance and
        // notifies its delegate itself.
        speaker.calculateMasterBalanceAndNotifyDelegate( allSpeakerV2SettingsPayload.getMasterVolumeMaster(), allSpeakerV2SettingsPayload.getMasterVolumeSlave() );

        // The check must come before setReady(true): the callback fires only on the first
        // full-settings packet after the speaker was not ready, and later packets just refresh the
        // values. Swapping the two lines would suppress it entirely.
        if(!speaker.isReady()) speakerChangeListener.speakerConnectedAndReady();

        speaker.setReady(true);

    } //End of ... handleAllSpeakerV2SettingsCommandPacket


    /**
     * Older all-settings packet whose byte layout depends on the model: iP models use one payload
     * class, while iX, MPA and Behringer models share another. For any other model only the DFU
     * state is cleared; nothing is stored, reported or marked ready.
     */
    private void handleAllSpeakerSettingsCommandPacket( CommandPacket commandPacket ) {

        if ( speaker.isUpgradingDFU() )
            speaker.finishDFUUpdate();

        speaker.setInDfuMode( false );

        // Checked first, so a model that also answered true to one of the later checks would still
        // be parsed with the iP layout.
        if ( speaker.getSpeakerModel().isiPModel() ) {

            // This branch stores and reports mid and sub gain; slave input gains are stored but
            // only the master input gains are reported.
            iPAllSpeakerSettingsPayload allSpeakerSettingsPayload = new iPAllSpeakerSettingsPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );

            speaker.setInputAMasterVolume( allSpeakerSettingsPayload.getInputAGainMaster() );
            speaker.setInputBMasterVolume( allSpeakerSettingsPayload.getInputBGainMaster() );
            speaker.setInputASlaveVolume( allSpeakerSettingsPayload.getInputAGainSlave() );
            speaker.setInputBSlaveVolume( allSpeakerSettingsPayload.getInputBGainSlave() );
            speaker.setInputBluetoothVolume( allSpeakerSettingsPayload.getBluetoothGain() );
            speaker.setBassVolume( allSpeakerSettingsPayload.getBass() );
            speaker.setTrebleVolume( allSpeakerSettingsPayload.getTreble() );
            speaker.setMidVolume( allSpeakerSettingsPayload.getMidEQ() );
            speaker.setSettingsA( allSpeakerSettingsPayload.getSettingsADataPayload() );
            speaker.setSettingsB( allSpeakerSettingsPayload.getSettingsBDataPayload() );
            speaker.setSubVolume( allSpeakerSettingsPayload.getSubGain() );
            speaker.setClipValue( allSpeakerSettingsPayload.getInputClip() );

            handleLinkLockStatusPayload( allSpeakerSettingsPayload.getLinkLockStatusPayload() );

            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainMaster(),Speaker.SpeakerControlValueKey.InputAVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainMaster(),Speaker.SpeakerControlValueKey.InputBVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBluetoothGain(),Speaker.SpeakerControlValueKey.BluetoothVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMasterVolumeMaster(),Speaker.SpeakerControlValueKey.MasterVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBass(),Speaker.SpeakerControlValueKey.Bass);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getTreble(),Speaker.SpeakerControlValueKey.Treble);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMidEQ(),Speaker.SpeakerControlValueKey.Mid);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getSubGain(),Speaker.SpeakerControlValueKey.SubVolume);

            handleSettingsADataPayload( allSpeakerSettingsPayload.getSettingsADataPayload() );
            handleSettingsBDataPayload( allSpeakerSettingsPayload.getSettingsBDataPayload() );

            speaker.setFirmwareVersion( allSpeakerSettingsPayload.getFirmwareVersionPayload() );
            speaker.calculateMasterBalanceAndNotifyDelegate( allSpeakerSettingsPayload.getMasterVolumeMaster(), allSpeakerSettingsPayload.getMasterVolumeSlave() );

            // Same readiness rule as the V2 handler: notify only on the transition to ready, then
            // set the flag.
            if(!speaker.isReady()) speakerChangeListener.speakerConnectedAndReady();
            speaker.setReady(true);
        }
        else if ( speaker.getSpeakerModel().isiXModel() || speaker.getSpeakerModel().isMPAModel()
                || speaker.getSpeakerModel().isBehringerModel() ) {

            // This branch stores no mid or sub gain and reports none, but it reports slave input
            // gains alongside the master ones.
            iXAllSpeakerSettingsPayload allSpeakerSettingsPayload = new iXAllSpeakerSettingsPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );

            speaker.setInputAMasterVolume( allSpeakerSettingsPayload.getInputAGainMaster() );
            speaker.setInputBMasterVolume( allSpeakerSettingsPayload.getInputBGainMaster() );
            speaker.setInputASlaveVolume( allSpeakerSettingsPayload.getInputAGainSlave() );
            speaker.setInputBSlaveVolume( allSpeakerSettingsPayload.getInputBGainSlave() );
            speaker.setInputBluetoothVolume( allSpeakerSettingsPayload.getBluetoothGain() );
            speaker.setBassVolume( allSpeakerSettingsPayload.getBass() );
            speaker.setTrebleVolume( allSpeakerSettingsPayload.getTreble() );
            speaker.setSettingsA( allSpeakerSettingsPayload.getSettingsADataPayload() );
            speaker.setSettingsB( allSpeakerSettingsPayload.getSettingsBDataPayload() );
            speaker.setClipValue( allSpeakerSettingsPayload.getInputClip() );

            handleLinkLockStatusPayload( allSpeakerSettingsPayload.getLinkLockStatusPayload() );

            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainSlave(),Speaker.SpeakerControlValueKey.InputAVolumeSlave);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainSlave(),Speaker.SpeakerControlValueKey.InputBVolumeSlave );
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainMaster(),Speaker.SpeakerControlValueKey.InputAVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainMaster(),Speaker.SpeakerControlValueKey.InputBVolumeMaster );
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBluetoothGain(),Speaker.SpeakerControlValueKey.BluetoothVolume );
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMasterVolumeMaster(),Speaker.SpeakerControlValueKey.MasterVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBass(),Speaker.SpeakerControlValueKey.Bass );
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getTreble(),Speaker.SpeakerControlValueKey.Treble );

            handleSettingsADataPayload( allSpeakerSettingsPayload.getSettingsADataPayload() );
            handleSettingsBDataPayload( allSpeakerSettingsPayload.getSettingsBDataPayload() );

            speaker.setFirmwareVersion( allSpeakerSettingsPayload.getFirmwareVersionPayload() );
            speaker.calculateMasterBalanceAndNotifyDelegate( allSpeakerSettingsPayload.getMasterVolumeMaster(), allSpeakerSettingsPayload.getMasterVolumeSlave() );

            // Readiness is handled exactly as in the iP branch.
            if(!speaker.isReady()) speakerChangeListener.speakerConnectedAndReady();
            speaker.setReady(true);
        }
    } // End of ... handleAllSpeakerSettingsCommandPacket


    /**
     * Byte 0 is input A and byte 1 is input B; a payload shorter than two bytes throws
     * ArrayIndexOutOfBoundsException. Java bytes are signed, so a wire byte 0xC8 reaches both the
     * setter and the listener as -56, since no masking is applied here.
     */
    private void handleInputGainMaster( CommandPacket commandPacket ) {
        byte[] payload = commandPacket.getPayload();
        speaker.setInputAMasterVolume( payload[0] );
        speaker.setInputBMasterVolume( payload[1] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.InputAVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(payload[1],Speaker.SpeakerControlValueKey.InputBVolumeMaster);
    }


    /**
     * Reads only byte 0; an empty payload throws, and any extra bytes are ignored.
     */
    private void handleMP3GainMaster( CommandPacket commandPacket ) {
        byte[] payload = commandPacket.getPayload();
        speaker.setInputMP3MasterVolume( payload[0] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.InputMP3VolumeMaster);
    }

    /**
     * Same two-byte layout as the master packet, with byte 0 for input A and byte 1 for input B,
     * written to the slave volumes instead.
     */
    private void handleInputGainSlave( CommandPacket commandPacket ) {
        byte[] payload = commandPacket.getPayload();
        speaker.setInputASlaveVolume( payload[0] );
        speaker.setInputBSlaveVolume( payload[1] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.InputAVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(payload[1],Speaker.SpeakerControlValueKey.InputBVolumeSlave);
    }


    /**
     * Reads only byte 0 and writes it to the slave's MP3 volume.
     */
    private void handleMP3GainSlave( CommandPacket commandPacket ) {
        byte[] payload = commandPacket.getPayload();
        speaker.setInputMP3SlaveVolume( payload[0] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.InputMP3VolumeSlave);
    }


    /**
     * Byte 0 is stored on the speaker before the listener is told.
     */
    private void handleBluetoothGain( CommandPacket commandPacket ) {
        // Any bytes after the first are ignored; an empty payload throws.
        byte[] payload = commandPacket.getPayload();
        speaker.setInputBluetoothVolume( payload[0] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.BluetoothVolume);
    }


    /**
     * Byte 0 is the master's volume and byte 1 the slave's. Neither is stored by this class, and
     * the listener is not called from here, because the speaker computes the balance and notifies
     * on its own.
     */
    private void handleMasterVolume( CommandPacket commandPacket ) {
        byte[] payload = commandPacket.getPayload();
        speaker.calculateMasterBalanceAndNotifyDelegate( payload[0], payload[1] );
    }


    /**
     * Byte 0 is stored on the speaker before the listener is told.
     */
    private void handleSubGain( CommandPacket commandPacket ) {
        // Any bytes after the first are ignored; an empty payload throws.
        byte[] payload = commandPacket.getPayload();
        speaker.setSubVolume( payload[0] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.SubVolume);
    }


    /**
     * Decodes with the model-specific layout, stores the result, then reports it through the same
     * helper the full-settings handlers use.
     */
    private void handleSettingsA( CommandPacket commandPacket ) {
        SettingsADataPayload settingsADataPayload = new SettingsADataPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );
        speaker.setSettingsA( settingsADataPayload );
        handleSettingsADataPayload( settingsADataPayload );
    }


    /**
     * Position comes from one of three model-specific fields: the PositionIX feature is checked
     * first, then PositionBX, and any other model falls back to the IP field. A model with both
     * features therefore reports the IX value. Mode is reported after position for every model.
     */
    private void handleSettingsADataPayload( SettingsADataPayload settingsADataPayload ) {

        if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.PositionIX ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getPositionIXSetting().intValue,Speaker.SpeakerControlValueKey.Position);
        else if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.PositionBX ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getPositionBXSetting().intValue,Speaker.SpeakerControlValueKey.Position);
        else // IP series
            speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getPositionIPSetting().intValue,Speaker.SpeakerControlValueKey.Position);

        // Reported regardless of the model's features.
        speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getModeSetting().intValue,Speaker.SpeakerControlValueKey.Mode);

    } // End of ... handleSettingsADataPayload


    /**
     * Byte 0 is bass and byte 1 treble, stored on the speaker before the listener is told.
     */
    private void handleEQValues( CommandPacket commandPacket ) {
        // Bytes 0 and 1 must both be present, or the read throws ArrayIndexOutOfBoundsException.
        byte[] payload = commandPacket.getPayload();
        speaker.setBassVolume( payload[0] );
        speaker.setTrebleVolume( payload[1] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.Bass);
        speakerChangeListener.speakerDidChangeControlValue(payload[1],Speaker.SpeakerControlValueKey.Treble);
    }


    /**
     * Byte 0 is stored on the speaker before the listener is told.
     */
    private void handleMidEQ( CommandPacket commandPacket ) {
        // Any bytes after the first are ignored; an empty payload throws.
        byte[] payload = commandPacket.getPayload();
        speaker.setMidVolume( payload[0] );
        speakerChangeListener.speakerDidChangeControlValue(payload[0],Speaker.SpeakerControlValueKey.Mid);
    }


    /**
     * Decodes with the model-specific layout, stores the result, then reports it through the
     * shared helper.
     */
    private void handleSettingsB( CommandPacket commandPacket ) {
        SettingsBDataPayload settingsBDataPayload = new SettingsBDataPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );
        speaker.setSettingsB( settingsBDataPayload );
        handleSettingsBDataPayload( settingsBDataPayload );
    }


    /**
     * Phase invert and backlight are reported for every model; crossover, logo, HPF and mono
     * summing are each gated on their own feature flag, independently of one another. A model
     * without a feature gets no event for that key.
     */
    private void handleSettingsBDataPayload( SettingsBDataPayload settingsBDataPayload ) {
        speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getPhaseInvert().intValue,Speaker.SpeakerControlValueKey.PhaseInvert);
        // The boolean is turned into 1 for on and 0 for off, because the listener takes numeric
        // values.
        speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.isLcdBackLightOn() ? 1 : 0,Speaker.SpeakerControlValueKey.BacklightDim);

        if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.Crossover ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getCrossover().intValue,Speaker.SpeakerControlValueKey.Crossover);

        if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.Logo ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getLogoSetting().intValue,Speaker.SpeakerControlValueKey.LogoSetting);

        if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.HPF ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getHpfSetting().intValue,Speaker.SpeakerControlValueKey.HPF);

        if ( speaker.getSpeakerModel().hasFeature( Speaker.SpeakerModel.Feature.MonoSumming ) )
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.isForceMono() ? 1 :0,Speaker.SpeakerControlValueKey.MonoSumming);

    } // End of ... handleSettingsBDataPayload


    /**
     * Meter readings are never stored on the speaker; they are only decoded with the model's
     * layout and forwarded.
     */
    private void handleMetersStereo( CommandPacket commandPacket ) {
        StereoMeterDataPayload stereoMeterDataPayload = new StereoMeterDataPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );
        handleStereoMeterDataPayload( stereoMeterDataPayload );
    }


    /**
     * The five input and Bluetooth meters are always reported; the MP3 pair is added only when the
     * decoded payload says it carries MP3 data.
     */
    private void handleStereoMeterDataPayload( StereoMeterDataPayload stereoMeterDataPayload ) {

        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputAMasterVUMeter(), Speaker.SpeakerMeterKey.InputAMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputBMasterVUMeter(),Speaker.SpeakerMeterKey.InputBMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputASlaveVUMeter(),Speaker.SpeakerMeterKey.InputASlave);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputBSlaveVUMeter(),Speaker.SpeakerMeterKey.InputBSlave);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getBluetoothVUMeter(),Speaker.SpeakerMeterKey.InputBT);

        // The flag comes from the decoded payload, so MP3 meters appear only for packets whose
        // layout includes them.
        if ( stereoMeterDataPayload.isHasMP3() ) {
            speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputMP3MasterVUMeter(),Speaker.SpeakerMeterKey.InputMP3Master);
            speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputMP3SlaveVUMeter(),Speaker.SpeakerMeterKey.InputMP3Slave);
        }

    } // End of ... handleStereoMeterDataPayload


    /**
     * Decodes with the model's layout and forwards the readings; nothing is stored on the speaker.
     */
    private void handleMetersMono( CommandPacket commandPacket ) {
        MonoMeterDataPayload monoMeterDataPayload = new MonoMeterDataPayload( commandPacket.getPayload(), speaker.getSpeakerModel() );
        handleMonoMeterDataPayload( monoMeterDataPayload );
    }


    /**
     * Mono readings are reported under the Master meter keys, so the listener receives them in the
     * same slots as the master values of a stereo packet, and slave keys get nothing.
     */
    private void handleMonoMeterDataPayload( MonoMeterDataPayload monoMeterDataPayload ) {

        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getInputAVUMeter(),Speaker.SpeakerMeterKey.InputAMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getInputBVUMeter(),Speaker.SpeakerMeterKey.InputBMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getBluetoothVUMeter(),Speaker.SpeakerMeterKey.InputBT);

        // The single MP3 meter is reported only when the payload flags it, under the master MP3
        // key.
        if ( monoMeterDataPayload.isHasMp3() ) {
            speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getMp3VUMeter(),Speaker.SpeakerMeterKey.InputMP3Master);
        }

    } // End of ... handleMonoMeterDataPayload

} // End of ... class SpeakerCommandPacketHandler

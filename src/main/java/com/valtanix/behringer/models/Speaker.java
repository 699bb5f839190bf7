/*
 * Represents one Bluetooth LE speaker. The constructor opens a GATT connection, and the callbacks
 * then request a larger MTU, find the speaker's service, enable notifications and ask for all
 * settings; the acknowledgement of that request marks the speaker ready. Outgoing commands go
 * through sendCommandPacket, which allows each packet type at most one write per MinSendInterval
 * and keeps only the newest waiting packet. Incoming notifications are split into packets, checked
 * against their checksums and passed to SpeakerCommandPacketHandler, which holds a reference to
 * this speaker. Control values and settings are cached in fields for the getters, and changes go
 * out through SpeakerCommandPacketSender. A firmware update is a step machine that moves forward
 * as acknowledgements and speaker-state reports arrive through receivedAckPacket and
 * receivedSpeakerStatePacket, with a periodic watchdog running on the main looper.
 */
package com.valtanix.behringer.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.helpers.SpeakerCommandPacketHandler;
import com.valtanix.behringer.helpers.SpeakerCommandPacketSender;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.MasterVolumePayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Speaker {

    public static String TAG = "Speaker";

    /**
     * Callbacks to the owner of this speaker. In this class, speakerConnectedAndReady fires from
     * the settings acknowledgement and speakerDisconnected from the connection callback. The DFU
     * callbacks fire from the update steps, and speakerDidChangeControlValue fires from the
     * balance calculation.
     */
    public interface SpeakerChangeListener {
        void speakerDidChangeControlValue(int newValue, SpeakerControlValueKey valueKey);
        void speakerDidReceiveMeterValue(int newValue, SpeakerMeterKey meterKey);
        void speakerDidChangeStereoMode(SpeakerStereoMode mode);
        void speakerConnectedAndReady();
        void speakerDisconnected();
        void speakerDFUFailed();
        void speakerDFUProgressUpdated(float progress);
        void speakerStartedDFU();
        void speakerFinishedUploadingDFU();
        void speakerFinishedDFUUpdate();
        void speakerDidChangeLock(SpeakerRole role, boolean locked);
    }

    public enum SpeakerRole {
        Master,
        Slave,
    }

    /**
     * Each model's name string is matched as a substring of the advertised device name in
     * setSpeakerModel(String). The prefix of that string also drives the isiPModel, isiXModel,
     * isMPAModel and isBehringerModel checks.
     */
    public enum SpeakerModel {
        Unknown ("Unknown"),
        iX12("iX12"),
        iX15("iX15"),
        B12X("B12X"),
        B15X("B15X"),
        iP500("iP500"),
        iP1000("iP1000"),
        iP2000("iP2000"),
        iP3000("iP3000"),
        iP12B("iP12B"),
        iP15B("iP15B"),
        MPA200BT("MPA200BT"),
        ;

        private final String name;

        SpeakerModel(String name) {
            this.name = name;
        }


        public enum Feature {
            Balance,
            MidEQ,
            Sub,
            Phase,
            Logo,
            MonoSumming,
            PositionIX,
            PositionIP,
            PositionBX,
            HPF,
            Crossover,
        }

        /**
         * Capability table by model group. Every inner switch lists all eleven Feature values, so
         * a group returns before control can fall into the next case label. Unknown reaches
         * default and reports no feature. Examples: iP12B has Crossover and MonoSumming, iX15 has
         * Logo but no MidEQ, and MPA200BT has only Balance and MidEQ.
         */
        public boolean hasFeature(Feature feature) {
            switch (this) {
                case iX12:
                case iX15:
                    switch(feature) {
                        case Balance:
                        case PositionIX:
                        case HPF:
                        case Logo:
                        case Phase:
                            return true;
                        case MidEQ:
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionBX:
                        case PositionIP:
                            return false;
                    }
                case B12X:
                case B15X:
                    switch(feature) {
                        case Balance:
                        case PositionBX:
                        case HPF:
                        case Phase:
                        case MidEQ:
                            return true;
                        case PositionIX:
                        case Logo:
                        case Crossover:
                        case MonoSumming:
                        case PositionIP:
                        case Sub:
                            return false;
                    }
                case iP500:
                case iP1000:
                case iP2000:
                case iP3000:
                    switch (feature) {
                        case Balance:
                        case Sub:
                        case PositionIP:
                        case MidEQ:
                            return true;
                        case PositionIX:
                        case Phase:
                        case PositionBX:
                        case Logo:
                        case HPF:
                        case Crossover:
                        case MonoSumming:
                            return false;
                    }
                case iP12B:
                case iP15B:
                    switch (feature) {
                        case Balance:
                        case MidEQ:
                        case Sub:
                        case PositionIP:
                        case Phase:
                        case Crossover:
                        case MonoSumming:
                            return true;
                        case PositionIX:
                        case Logo:
                        case PositionBX:
                        case HPF:
                            return false;
                    }
                case MPA200BT:
                    switch (feature) {
                        case Balance:
                        case MidEQ:
                            return true;
                        case Sub:
                        case Phase:
                        case PositionIP:
                        case Crossover:
                        case MonoSumming:
                        case PositionIX:
                        case Logo:
                        case PositionBX:
                        case HPF:
                            return false;
                    }
                default:
                    return false;
            }
        }

        /**
         * Maps models to a family label: every iX and iP model to the first entry, B12X and B15X
         * to the second, MPA200BT to the third, and Unknown to the last.
         */
        public String familyName() {
            String families[] = {
                    "inspire",
                    "eurolive",
                    "europort",
                    "Unknown",
            };
            switch (this) {
                case Unknown:
                    return families[3];
                case iX12:
                case iX15:
                case iP500:
                case iP1000:
                case iP2000:
                case iP3000:
                case iP12B:
                case iP15B:
                    return families[0];
                case B12X:
                case B15X:
                    return families[1];
                case MPA200BT:
                    return families[2];
                default:
                    return families[3];
            }
        }

        /**
         * Prefix tests on the model's name string. For example, "iP1000" gives isiPModel true, and
         * "iX12" gives isiXModel true.
         */
        public boolean isiPModel() {
            return this.name.startsWith("iP");
        }

        public boolean isiXModel() {
            return this.name.startsWith("iX");
        }

        /**
         * True for B12X and B15X through the "B" prefix, and for MPA200BT through isMPAModel.
         * False for every iX and iP model and for Unknown.
         */
        public boolean isBehringerModel() {
            return this.name.startsWith("B") || this.isMPAModel();
        }

        public boolean isMPAModel() {
            return this.name.startsWith("MPA");
        }
    }

    public enum SpeakerStereoMode {
        Mono,
        Stereo,
    }

    public enum SpeakerMeterKey {
        InputAMaster,
        InputBMaster,
        InputMP3Master,
        InputASlave,
        InputBSlave,
        InputMP3Slave,
        InputBT,
    }

    /**
     * Each key's string equals its constant name, so the static map turns a stored or displayed
     * string back into its key.
     */
    public enum SpeakerControlValueKey {
        InputAVolumeMaster("InputAVolumeMaster"),
        InputBVolumeMaster("InputBVolumeMaster"),
        InputMP3VolumeMaster("InputMP3VolumeMaster"),
        InputAVolumeSlave("InputAVolumeSlave"),
        InputBVolumeSlave("InputBVolumeSlave"),
        InputMP3VolumeSlave("InputMP3VolumeSlave"),
        BluetoothVolume("BluetoothVolume"),
        MasterVolume("MasterVolume"),
        SubVolume("SubVolume"),
        Bass("Bass"),
        Mid("Mid"),
        Treble("Treble"),
        HPF("HPF"),
        Crossover("Crossover"),
        Mode("Mode"),
        Position("Position"),
        LogoSetting("LogoSetting"),
        BacklightDim("BacklightDim"),
        PhaseInvert("PhaseInvert"),
        Balance("Balance"),
        MonoSumming("MonoSumming"),
        ;


        private String name;

        SpeakerControlValueKey(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
        /**
         * Reverse lookup from string to key, filled once in the static block below after all the
         * constants exist. For example, map.get("Treble") returns Treble, and a string not in the
         * enum returns null.
         */
        public static Map<String, SpeakerControlValueKey> map = new HashMap<String, SpeakerControlValueKey>();

        static {
            for (SpeakerControlValueKey ct : SpeakerControlValueKey.values())
            {
                map.put(ct.toString(), ct);
            }
        }
    }

    /**
     * The notify characteristic carries incoming packets and the write characteristic carries
     * outgoing ones. Both are looked up under this service in onServicesDiscovered.
     */
    public static UUID SERVICE_UUID= UUID.fromString("14839AC4-7D7E-415C-9A42-167340CF2339");
    public static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0734594A-A8E7-4B1A-A6B1-CD5243059A57");
    public static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3");
    /**
     * After connecting, DESIRED_MTU_SIZE is requested. onMtuChanged ignores any granted MTU below
     * MIN_MTU_SIZE and then never discovers services, so the connection never becomes ready.
     */
    public static int MIN_MTU_SIZE = 30;
    public static int DESIRED_MTU_SIZE = 512;
    /**
     * Firmware update steps in the order they are normally reached. dfuStep holds one of these
     * values, and each step handler checks it before moving on.
     */
    private static int DFU_STEP_START = 0;
    private static int DFU_STEP_MODEL_NAME = 1;
    private static int DFU_STEP_MODEL_CODE = 2;
    private static int DFU_STEP_FIRMWARE_VERSION = 3;
    private static int DFU_STEP_FIRMWARE_LENGTH = 4;
    private static int DFU_STEP_FIRMWARE_DATA = 5;
    private static int DFU_STEP_DONE = 6;
    /**
     * Minimum gap in milliseconds between two writes of the same packet type. Different packet
     * types are throttled independently.
     */
    private static long MinSendInterval = 100;
    /**
     * Counts retries after connection status 133. A retry is allowed only while the count is below
     * 2.
     */
    private int connectionAttempts = 0;

    private SpeakerModel speakerModel;
    private SpeakerStereoMode speakerStereoMode;
    private FirmwareVersionPayload firmwareVersion;
    private BluetoothDevice speakerBluetoothDevice;
    private BluetoothGatt speakerBluetoothGatt;
    private BluetoothGattService speakerBluetoothService;
    private BluetoothGattCharacteristic speakerBluetoothNotifyCharacteristic;
    private BluetoothGattCharacteristic speakerBluetoothWriteCharacteristic;
    private SpeakerChangeListener speakerChangeListener;
    /**
     * Set only when a packet passes its checksum. The DFU watchdog compares it with the current
     * time to detect a silent speaker.
     */
    private Date lastReceivedPacketTime;
    /**
     * Granted MTU from onMtuChanged; it stays 0 until the negotiation completes. updateDFU passes
     * it to DFUFile.
     */
    private int mtuSize;
    /**
     * One CommandQueue per packet type, created on first use by
     * getCommandQueueForCommandPacketType.
     */
    private Map<CommandPacket.CommandPacketType, CommandQueue> commandQueueMap;
    private FirmwareVersionPayload latestAvailableFirmwareVersion;

    private int inputAMasterVolume;
    private int inputBMasterVolume;
    private int inputASlaveVolume;
    private int inputBSlaveVolume;
    private int bassVolume;
    private int trebleVolume;
    private int balance;
    private int masterVolume;
    private int inputBluetoothVolume;
    private int inputMP3MasterVolume;
    private int inputMP3SlaveVolume;
    private int subVolume;
    private int midVolume;
    /**
     * Starts at 0xff. setClipValue stores 0xad in place of a zero.
     */
    private int clipValue = 0xff;
    /**
     * The last newState from onConnectionStateChange, read by connected().
     */
    private int lastConnectionState;

    private SettingsADataPayload settingsA;
    private SettingsBDataPayload settingsB;
    private LinkLockStatusPayload linkLockStatus;

    private SpeakerCommandPacketHandler speakerCommandPacketHandler;
    private SpeakerCommandPacketSender speakerCommandPacketSender;

    /**
     * Returns a display string for settings-type keys. Keys not listed, such as the volume keys,
     * fall through to "Unknown". A failure inside the switch, for example a getter returning null,
     * is logged and also yields "Unknown".
     */
    public String getStringValueForControlOption(SpeakerControlValueKey valueKey) {
        try {
            switch (valueKey) {
                case Position:
                    // Picks the position setting by capability. iX models read the IX setting and
                    // B12X/B15X read the BX setting. All other models, including MPA200BT and
                    // Unknown, read the IP setting.
                    if (speakerModel.hasFeature(SpeakerModel.Feature.PositionIX))
                        return settingsA.getPositionIXSetting().name();
                    else if (speakerModel.hasFeature(SpeakerModel.Feature.PositionBX))
                        return settingsA.getPositionBXSetting().name();
                    else
                        return settingsA.getPositionIPSetting().name();
                case Mode:
                    return settingsA.getModeSetting().name();
                case HPF:
                    return settingsB.getHpfSetting().name;
                case LogoSetting:
                    return settingsB.getLogoSetting().name;
                case Crossover:
                    return settingsB.getCrossover().name;
                case PhaseInvert:
                    return settingsB.getPhaseInvert().name;
                case BacklightDim:
                    return SettingsBDataPayload.isLcdBackLightOnString(this.settingsB.isLcdBackLightOn());
                case MonoSumming:
                    return SettingsBDataPayload.isMonoSummingOnString(this.settingsB.isForceMono());
            }
        }
        catch (Exception exception) {
            Log.e(TAG, "Error getting setting for control option", exception);
        }
        return "Unknown";
    }

    /**
     * Numeric twin of getStringValueForControlOption. It uses the intValue of each setting and 1
     * or 0 for the two boolean settings. Unlisted keys and caught exceptions return the initial 0.
     */
    public int getValueForControlOption(SpeakerControlValueKey valueKey) {
        int value = 0;
        try {
            switch (valueKey) {
                case Position:
                    if (speakerModel.hasFeature(SpeakerModel.Feature.PositionIX))
                        value = settingsA.getPositionIXSetting().intValue;
                    else if (speakerModel.hasFeature(SpeakerModel.Feature.PositionBX))
                        value = settingsA.getPositionBXSetting().intValue;
                    else
                        value = settingsA.getPositionIPSetting().intValue;
                    break;
                case Mode:
                    value = settingsA.getModeSetting().intValue;
                    break;
                case HPF:
                    value = settingsB.getHpfSetting().intValue;
                    break;
                case LogoSetting:
                    value = settingsB.getLogoSetting().intValue;
                    break;
                case Crossover:
                    value = settingsB.getCrossover().intValue;
                    break;
                case PhaseInvert:
                    value = settingsB.getPhaseInvert().intValue;
                    break;
                case BacklightDim:
                    value = settingsB.isLcdBackLightOn() ? 1 : 0;
                    break;
                case MonoSumming:
                    value = settingsB.isForceMono() ? 1 : 0;
                    break;
            }
        }
        catch (Exception exception) {
            Log.e(TAG, "Error getting setting for control option", exception);
        }
        return value;
    }

    public String getName() {
        return this.speakerBluetoothDevice.getName();
    }

    /**
     * Throttling state for one packet type: the time of its last write, and at most one packet
     * waiting for the delayed send.
     */
    private class CommandQueue{
        public long lastSendTime = 0;
        public CommandPacket nextCommandPacket;
    }

    /**
     * Each request carries an empty payload and goes through sendCommandPacket. Repeated calls of
     * the same request within MinSendInterval therefore collapse into one delayed write.
     */
    public void requestLockStatusUpdate() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.LinkLockStatusRequest, new byte[0]));
    }

    public void updateAllSettings() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.AllSpeakerSettingsRequest, new byte[0]));
    }

    public void querySpeakerState() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.QuerySpeakerState, new byte[0]));
    }

    public void enterDFUMode() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.EnterDFUMode, new byte[0]));
    }

    /**
     * Encoding and sending are delegated to SpeakerCommandPacketSender. Any exception is logged at
     * debug level and not passed on to the caller.
     */
    public void setControlValue(int controlValue, SpeakerControlValueKey valueKey) {
        try {
            this.speakerCommandPacketSender.sendCommandPacket(controlValue, valueKey);

        }
        catch (Exception exception) {
            Log.d(TAG, "Error setting control value: ", exception);
        }
    }

    /**
     * Lazily creates the queue, so the first packet of a type finds lastSendTime 0 and is written
     * at once.
     */
    private CommandQueue getCommandQueueForCommandPacketType(CommandPacket.CommandPacketType commandPacketType) {
        CommandQueue commandQueue;
        if (this.commandQueueMap.containsKey(commandPacketType))
            commandQueue = this.commandQueueMap.get(commandPacketType);
        else {
            commandQueue = new CommandQueue();
            this.commandQueueMap.put(commandPacketType, commandQueue);
        }
        return commandQueue;
    }

    /**
     * Per-type rate limiting with "latest wins" coalescing. A packet is written immediately if the
     * gap is long enough. Otherwise it waits in nextCommandPacket until lastSendTime +
     * MinSendInterval. Only one main-looper callback is scheduled per type at a time.
     */
    public void sendCommandPacket(final CommandPacket commandPacket) {
        try {
            final CommandQueue commandQueue = this.getCommandQueueForCommandPacketType(commandPacket.commandPacketType);

            final long currentTime = System.currentTimeMillis();
            // Immediate path. For example, with lastSendTime 1000 and a call at 1150, the gap of
            // 150 exceeds 100, so the packet is written and lastSendTime becomes 1150.
            if((currentTime - commandQueue.lastSendTime) > MinSendInterval) {
                this.writeData(commandPacket.getPacketBytes());
                commandQueue.lastSendTime = currentTime;
            }
            else if (commandQueue.nextCommandPacket == null){
                long delay = commandQueue.lastSendTime + MinSendInterval - currentTime;
                commandQueue.nextCommandPacket = commandPacket;
                final Handler delayedCommandPacketHandler = new Handler(Looper.getMainLooper());

                delayedCommandPacketHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sends whatever packet is waiting when the callback runs, not necessarily
                        // the one that scheduled it, then clears the slot so the next burst can
                        // schedule again.
                        Speaker.this.writeData(commandQueue.nextCommandPacket.getPacketBytes());
                        commandQueue.nextCommandPacket = null;
                        commandQueue.lastSendTime = System.currentTimeMillis();
                    }
                }, delay);
            }
            else {
                // A callback is already pending, so this packet replaces the waiting one. For a
                // type like a volume change, only the newest value reaches the speaker.
                commandQueue.nextCommandPacket = commandPacket;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error sending command packet: ", e );
        }
    }

    private byte[] writeQueue;
    private void writeData(byte[] data) {
        // A write is issued only after onServicesDiscovered has found the write characteristic
        // while a GATT handle exists.
        if (speakerBluetoothGatt != null && speakerBluetoothWriteCharacteristic != null) {
            speakerBluetoothWriteCharacteristic.setValue(data);
            Log.d(TAG, ByteHelpers.bytesToHex(data));
            speakerBluetoothGatt.writeCharacteristic(speakerBluetoothWriteCharacteristic);
        }
        else {
            Log.d(TAG, "Queueing data for future write");
            byte[] newData = new byte[writeQueue.length + data.length];
            System.arraycopy(writeQueue, 0, newData, 0, writeQueue.length);
            System.arraycopy(data, 0, newData, writeQueue.length, data.length);
        }
    }

    /**
     * One notification value may hold several packets. They are handled in the order
     * ParseGattCharacteristicValue returns them.
     */
    private void handleIncomingData(byte[] rawData) {
        for (CommandPacket commandPacket : CommandPacket.ParseGattCharacteristicValue(rawData)) {
            this.handleCommandPacket(commandPacket);
        }
    }

    /**
     * A packet that fails its checksum is dropped before lastReceivedPacketTime is updated, so it
     * does not count as activity for the DFU watchdog.
     */
    private void handleCommandPacket(CommandPacket commandPacket) {
        if (!commandPacket.verifyCheckSum()) {
            Log.e(TAG, "checksum verify failed");
            return;
        }
        lastReceivedPacketTime = new Date();
        speakerCommandPacketHandler.handleCommandPacket(commandPacket);
    }

    /**
     * Decodes the payload and logs the master speaker volume. It stores nothing and notifies no
     * one.
     */
    private void handleMasterVolumeCommandPacket(CommandPacket commandPacket) {
        MasterVolumePayload masterVolumePayload = new MasterVolumePayload(commandPacket.getPayload());
        Log.d(TAG,"master volume" + Short.toString(masterVolumePayload.getMasterSpeakerVolume()));
    }

    /**
     * Three steps spaced on the main looper: ExitLCD now, SetPassword after 100 ms, and a full
     * settings request after 200 ms so the cached settings reflect the new state. Each packet type
     * has its own throttle queue, so none of these steps delays the others.
     */
    public void setPasscode(String passcode) {
        sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.ExitLCD, new byte[0]));
        Handler delayedCommandPacketHandler = new Handler(Looper.getMainLooper());

        delayedCommandPacketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Characters outside US-ASCII become '?' under Java's default replacement when
                // encoding.
                byte[] data = passcode.getBytes(StandardCharsets.US_ASCII);
                Speaker.this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SetPassword, data));
            }
        }, 100);

        delayedCommandPacketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Speaker.this.updateAllSettings();
            }
        }, 200);
    }

    public void clearPasscode() {
        sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.ClearPassword, new byte[0]));
    }

    public SpeakerModel getSpeakerModel() {
        return speakerModel;
    }

    public void setSpeakerModel(SpeakerModel speakerModel) {
        this.speakerModel = speakerModel;
    }

    public SpeakerStereoMode getSpeakerStereoMode() {
        return speakerStereoMode;
    }

    public void setSpeakerStereoMode(SpeakerStereoMode speakerStereoMode) {
        this.speakerStereoMode = speakerStereoMode;
    }

    /**
     * Takes the first enum value, in declaration order, whose name string occurs in the device
     * name. For example, a name containing "B15X" selects B15X. If nothing matches, the model is
     * Unknown and all features report false.
     */
    private void setSpeakerModel(String deviceName) {
        for (SpeakerModel speakerModel : SpeakerModel.values()) {
            if (deviceName.contains(speakerModel.name)) {
                this.speakerModel = speakerModel;
                return;
            }
        }

        Log.e(TAG, "Unknown speaker model");
        this.speakerModel = SpeakerModel.Unknown;
    }

    public FirmwareVersionPayload getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(FirmwareVersionPayload firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Turns left and right channel volumes into a master volume and a signed balance, stores both,
     * and reports both to the listener. Master is always the louder channel. Balance is the
     * channel difference as an integer percentage of the louder channel's distance above -81:
     * positive when the right channel is louder, negative when the left is.
     */
    public void calculateMasterBalanceAndNotifyDelegate(int leftChannelVolume, int rightChannelVolume) {

        int leftToRightDelta;

        int masterSpeakerVolume;
        int channelVolumeDelta;
        int maxDelta;
        int equalizerSpeakerBalance;

        int minimumDbVal = -81;

        switch (this.speakerStereoMode) {

            // In mono only the left value is used, and the balance is forced to 0.
            case Mono:
                masterSpeakerVolume = leftChannelVolume;
                equalizerSpeakerBalance = 0;
                break;

            case Stereo:
                // Example: left -20, right -10. The delta is 10 and maxDelta is -10 + 81 = 71.
                // Then 10 / 71 * 100 = 14.08, which truncates to 14, so the balance is 14 and the
                // master is -10.
                if (rightChannelVolume > leftChannelVolume)
                {
                    leftToRightDelta = rightChannelVolume - leftChannelVolume;
                    maxDelta = rightChannelVolume - (minimumDbVal);
                    channelVolumeDelta = (int)((float) leftToRightDelta / maxDelta * 100);
                    equalizerSpeakerBalance = channelVolumeDelta;
                    masterSpeakerVolume = rightChannelVolume;
                }
                else if (leftChannelVolume > rightChannelVolume)
                {
                    masterSpeakerVolume = leftChannelVolume;

                    // Calculate percentage
                    leftToRightDelta = leftChannelVolume - rightChannelVolume;
                    maxDelta = leftChannelVolume - (minimumDbVal);
                    channelVolumeDelta = (int)((float) leftToRightDelta / maxDelta * 100);
                    // Mirror case. For left -30 and right -51, 21 / 51 * 100 = 41.2 truncates to
                    // 41, so the balance is -41 and the master is -30.
                    equalizerSpeakerBalance = -channelVolumeDelta;
                }
                else
                {
                    // They are equal
                    equalizerSpeakerBalance = 0;
                    masterSpeakerVolume = leftChannelVolume;
                }
                break;
            // Only reached for a mode value outside Mono and Stereo. Both results are then 0.
            default:
                equalizerSpeakerBalance = 0;
                masterSpeakerVolume = 0;
                break;
        }

        this.masterVolume = masterSpeakerVolume;
        this.balance = equalizerSpeakerBalance;
        // The master volume is reported first and the balance second, each under its own key.
        this.speakerChangeListener.speakerDidChangeControlValue(this.masterVolume, SpeakerControlValueKey.MasterVolume);
        this.speakerChangeListener.speakerDidChangeControlValue(this.balance, SpeakerControlValueKey.Balance);
    }

    public int getInputAMasterVolume() {
        return inputAMasterVolume;
    }

    public void setInputAMasterVolume(int inputAMasterVolume) {
        this.inputAMasterVolume = inputAMasterVolume;
    }

    public int getInputBMasterVolume() {
        return inputBMasterVolume;
    }

    public void setInputBMasterVolume(int inputBMasterVolume) {
        this.inputBMasterVolume = inputBMasterVolume;
    }

    public int getInputASlaveVolume() {
        return inputASlaveVolume;
    }

    public void setInputASlaveVolume(int inputASlaveVolume) {
        this.inputASlaveVolume = inputASlaveVolume;
    }

    public int getInputBSlaveVolume() {
        return inputBSlaveVolume;
    }

    public void setInputBSlaveVolume(int inputBSlaveVolume) {
        this.inputBSlaveVolume = inputBSlaveVolume;
    }

    public int getBassVolume() {
        return bassVolume;
    }

    public void setBassVolume(int bassVolume) {
        this.bassVolume = bassVolume;
    }

    public int getTrebleVolume() {
        return trebleVolume;
    }

    public void setTrebleVolume(int trebleVolume) {
        this.trebleVolume = trebleVolume;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(int masterVolume) {
        this.masterVolume = masterVolume;
    }

    public int getClipValue() {
        return clipValue;
    }

    /**
     * A zero clip value is stored as 0xad; any other value is stored unchanged.
     */
    public void setClipValue(int clipValue) {
        if (clipValue == 0) {
            this.clipValue = 0xad;
        }
        else {
            this.clipValue = clipValue;
        }
    }

    public SettingsADataPayload getSettingsA() {
        return settingsA;
    }

    public void setSettingsA(SettingsADataPayload settingsA) {
        this.settingsA = settingsA;
    }

    public SettingsBDataPayload getSettingsB() {
        return settingsB;
    }

    public void setSettingsB(SettingsBDataPayload settingsB) {
        this.settingsB = settingsB;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getInputBluetoothVolume() {
        return inputBluetoothVolume;
    }

    public void setInputBluetoothVolume(int inputBluetoothVolume) {
        this.inputBluetoothVolume = inputBluetoothVolume;
    }

    public int getInputMP3MasterVolume() {
        return inputMP3MasterVolume;
    }

    public void setInputMP3MasterVolume(int inputMP3MasterVolume) {
        this.inputMP3MasterVolume = inputMP3MasterVolume;
    }

    public int getInputMP3SlaveVolume() {
        return inputMP3SlaveVolume;
    }

    public void setInputMP3SlaveVolume(int inputMP3SlaveVolume) {
        this.inputMP3SlaveVolume = inputMP3SlaveVolume;
    }

    public int getSubVolume() {
        return subVolume;
    }

    public void setSubVolume(int subVolume) {
        this.subVolume = subVolume;
    }

    public int getMidVolume() {
        return midVolume;
    }

    public void setMidVolume(int midVolume) {
        this.midVolume = midVolume;
    }

    /**
     * Linked means stereo mode. The constructor starts every speaker in Mono.
     */
    public boolean isLinked() {
        return this.speakerStereoMode.equals(SpeakerStereoMode.Stereo);
    }

    /**
     * Any existing GATT handle is disconnected and closed first, so each call begins a fresh
     * connection whose events go to bluetoothGattCallback. The constructor calls this method.
     */
    public void connect() {
        Log.d(TAG, "Connecting...");
        if(speakerBluetoothGatt != null) {
            this.disconnect();
        }

        try {
            // Requests the LE transport explicitly. On platforms without the four-argument
            // connectGatt, the NoSuchMethodError falls back to the three-argument form.
            speakerBluetoothGatt = speakerBluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        catch (NoSuchMethodError error)
        {
            speakerBluetoothGatt = speakerBluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
        }
    }

    /**
     * Closing releases the GATT client, and clearing the field makes reconnect a no-op until
     * connect creates a new handle.
     */
    public void disconnect() {
        Log.d(TAG, "Disconnecting...");
        if (speakerBluetoothGatt != null) {
            speakerBluetoothGatt.disconnect();
            speakerBluetoothGatt.close();
            speakerBluetoothGatt = null;
        }
    }

    /**
     * Reuses the existing GATT handle rather than creating one. The connection callback uses this
     * after a peer disconnect during a firmware update.
     */
    public void reconnect() {
        Log.d(TAG, "Reconnecting...");
        if (speakerBluetoothGatt != null) {
            speakerBluetoothGatt.connect();
        }
    }

    /**
     * Also returns true while a connection is still in progress, not only once it is established.
     */
    public boolean connected() {
        return  lastConnectionState == BluetoothGatt.STATE_CONNECTED ||
                lastConnectionState == BluetoothGatt.STATE_CONNECTING;
    }

    public LinkLockStatusPayload getLinkLockStatus() {
        return linkLockStatus;
    }

    public void setLinkLockStatus(LinkLockStatusPayload linkLockStatus) {
        this.linkLockStatus = linkLockStatus;
    }
    private DFUFile dfuFile;

    /**
     * Moves the step machine straight to MODEL_NAME and sends the model name. It also starts a
     * watchdog that runs every 5000 ms until dfuStep reaches DONE. When the watchdog reports
     * speakerDFUFailed, it stops rescheduling.
     */
    private synchronized void startDFUUpload() {
        this.dfuStep = DFU_STEP_MODEL_NAME;
        final Handler dfuStatusCheckHandler = new Handler(Looper.getMainLooper());

        // Periodically checks whether the speaker stopped answering during the upload
        dfuStatusCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dfuStep != DFU_STEP_DONE) {
                    if ((new Date().getTime() - lastReceivedPacketTime.getTime()) / 1000 % 60 >= 15) {
                        speakerChangeListener.speakerDFUFailed();
                    }
                    else {
                        dfuStatusCheckHandler.postDelayed(this, 5000);
                    }
                }
            }
        }, 5000);

        // Starts the chain. The ModelName acknowledgement, handled in receivedAckPacket, advances
        // to the model code.
        sendModelName();
    }

    /**
     * Entry point for a firmware update. It records the start time, clears the data-ready flag,
     * wraps the stream in a DFUFile and marks the update active. It then either starts at once or
     * first asks the speaker to enter DFU mode.
     */
    public void updateDFU(InputStream inputStream) {
        this.dfuStartTime = new Date();
        this.isReadyForFirmwareData = false;
        // The chunk size depends on the MTU negotiated so far. Calling this before onMtuChanged
        // passes 0.
        this.dfuFile = new DFUFile(inputStream, this.mtuSize);
        this.isUpgradingDFU = true;
        // If the device is not yet in DFU mode, the step stays at START. A later settings
        // acknowledgement, or any acknowledgement once in DFU mode, then starts the upload.
        if(isInDfuMode) {
            startDFUUpload();
            speakerChangeListener.speakerStartedDFU();
        }
        else {
            dfuStep = DFU_STEP_START;
            enterDFUMode();
        }
    }

    /**
     * These flags are written from GATT callbacks and read by main-looper runnables, hence
     * volatile.
     */
    private volatile int dfuStep;
    private volatile boolean isReadyForFirmwareData;
    private Date dfuStartTime = new Date();
    private Date dfuEndTime = new Date();

    /**
     * Central dispatcher for acknowledgements. The acknowledgement of the all-settings request
     * either begins a pending update or marks the speaker ready. Every other acknowledgement
     * advances the DFU steps only while in DFU mode with an active update and a DFUFile. Each step
     * requires its own packet type, status 0 and the matching current step.
     */
    public void receivedAckPacket(CommandPacket.CommandPacketType commandPacketType, int statusCode, long packetSequenceNumber) {
        if(commandPacketType == CommandPacket.CommandPacketType.AllSpeakerSettingsRequest) {
            // Any acknowledgement of the settings request sets DFU mode, whether or not an update
            // is pending.
            isInDfuMode = true;
            if (isUpgradingDFU && this.dfuFile != null && this.dfuStep == DFU_STEP_START) {
                startDFUUpload();
                speakerChangeListener.speakerStartedDFU();
            }
            else {
                // The ready callback fires only on the change from not ready to ready. Later
                // settings acknowledgements just keep ready true.
                if (!isReady()) {
                    speakerChangeListener.speakerConnectedAndReady();
                }
                ready = true;
            }
        }
        else {
            if ( isInDfuMode && this.dfuFile != null && isUpgradingDFU) {
                Log.d(TAG, "packettype: " + commandPacketType);
                Log.d(TAG, "statuscode: " + statusCode);
                Log.d(TAG, "dfuFile.getFirmwareDataIndex(): " + Integer.toString(this.dfuFile.getFirmwareDataIndex()));
                // An acknowledgement of any type while still at START begins with the model name.
                // Unlike startDFUUpload, this path arms no watchdog and does not call
                // speakerStartedDFU.
                if (this.dfuStep == DFU_STEP_START) {
                    this.dfuStep = DFU_STEP_MODEL_NAME;
                    sendModelName();
                }
                else if (commandPacketType == CommandPacket.CommandPacketType.ModelName &&
                        statusCode == 0 && this.dfuStep == DFU_STEP_MODEL_NAME) {
                    this.dfuStep = DFU_STEP_MODEL_CODE;
                    sendModelCode();
                }
                else if (commandPacketType == CommandPacket.CommandPacketType.ModelCode &&
                        statusCode == 0 && this.dfuStep == DFU_STEP_MODEL_CODE) {
                    // The firmware version is read from the file between the model code and the
                    // length, so the DFUFile reads keep their fixed order. If the read throws, the
                    // step stays at MODEL_CODE.
                    try {
                        this.dfuFile.readFirmwareVersion();
                        this.dfuStep = DFU_STEP_FIRMWARE_LENGTH;
                        sendFirmwareLength();
                    } catch (Exception exception) {
                        Log.e(TAG, exception.getMessage());
                    }
                }
                else if (commandPacketType == CommandPacket.CommandPacketType.FirmwareLength &&
                        statusCode == 0 && this.dfuStep == DFU_STEP_FIRMWARE_LENGTH) {
                    // After the length is accepted, the speaker state is polled every 500 ms until
                    // receivedSpeakerStatePacket sets isReadyForFirmwareData. The step stays at
                    // FIRMWARE_LENGTH during the wait.
                    final Handler querySpeakerStateHandler = new Handler(Looper.getMainLooper());
                    querySpeakerStateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isReadyForFirmwareData) {
                                sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.QuerySpeakerState, new byte[0]));
                                querySpeakerStateHandler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                }
                else if (commandPacketType == CommandPacket.CommandPacketType.FirmwareData && statusCode == 0 &&
                        packetSequenceNumber == this.dfuFile.getFirmwareDataIndex() - 1 && this.dfuStep == DFU_STEP_FIRMWARE_DATA) {
                    try {
                        // At end of file the upload is reported as finished. The step reaches DONE
                        // only when the speaker later reports Success.
                        if (!this.dfuFile.atEndOfFile()) {
                            sendFirmwareData();
                        }
                        else {
                            this.dfuEndTime = new Date();
                            speakerChangeListener.speakerFinishedUploadingDFU();
                        }
                    } catch (Exception exception) {
                        Log.e(TAG, exception.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Acts only in DFU mode. A Success report with the whole file sent ends the update at DONE. A
     * Success report while waiting at FIRMWARE_LENGTH opens the data phase: it stops the polling
     * loop, reads the checksum and sends the first chunk.
     */
    public void receivedSpeakerStatePacket(SpeakerStatePayload.SpeakerState speakerState) {
        if (isInDfuMode) {
            // Checked before the FIRMWARE_LENGTH transition, so one report cannot both finish the
            // update and start the data phase.
            if (speakerState == SpeakerStatePayload.SpeakerState.Success && this.dfuFile != null && this.dfuFile.atEndOfFile()) {
                this.dfuStep = DFU_STEP_DONE;
            }

            if (speakerState == SpeakerStatePayload.SpeakerState.Success &&
                    this.dfuStep == DFU_STEP_FIRMWARE_LENGTH) {
                try {
                    this.isReadyForFirmwareData = true;
                    this.dfuStep = DFU_STEP_FIRMWARE_DATA;
                    this.dfuFile.readFirmwareCheckSum();
                    sendFirmwareData();
                }
                catch (Exception exception) {
                    Log.e(TAG, exception.getMessage());
                }
            }
        }
    }

    /**
     * Errors in the three header senders are logged but do not move dfuStep back. A failed read
     * leaves the machine waiting until the watchdog fires.
     */
    private void sendModelName() {
        try {
            Log.d(TAG, "sending model name");
            byte[] modelName = this.dfuFile.readModelName();
            CommandPacket modelNamePacket = new CommandPacket(CommandPacket.CommandPacketType.ModelName, modelName);
            Log.d(TAG, ByteHelpers.bytesToHex(modelNamePacket.getPacketBytes()));
            sendCommandPacket(modelNamePacket);
        }
        catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    private void sendModelCode() {
        try {
            Log.d(TAG, "sending model code");
            byte[] modelCode = this.dfuFile.readModelCode();
            CommandPacket modelCodePacket = new CommandPacket(CommandPacket.CommandPacketType.ModelCode, modelCode);
            Log.d(TAG, ByteHelpers.bytesToHex(modelCodePacket.getPacketBytes()));
            sendCommandPacket(modelCodePacket);
        }
        catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    private void sendFirmwareLength() {
        try {
            Log.d(TAG, "sending firmware length");
            byte[] firmwareLengthBytes = this.dfuFile.readFirmwareLength();
            CommandPacket firmwareLengthPacket = new CommandPacket(CommandPacket.CommandPacketType.FirmwareLength, firmwareLengthBytes);
            Log.d(TAG, ByteHelpers.bytesToHex(firmwareLengthPacket.getPacketBytes()));
            sendCommandPacket(firmwareLengthPacket);
        }
        catch (Exception exception) {
            Log.e(TAG,exception.getMessage());
        }
    }

    /**
     * Prefixes each chunk with its two-byte index, high byte first, then sends it as a
     * FirmwareDataLong packet. Progress is reported before the write.
     */
    private void sendFirmwareData() {
        try {
            Log.d(TAG, "sending firmware data");
            int firmwareDataIndex = this.dfuFile.getFirmwareDataIndex();
            byte[] firmwareData = this.dfuFile.readFirmwareData();
            byte[] packetBytes = new byte[2 + firmwareData.length];
            // Example: index 300 gives 300 / 256 = 1 and 300 % 256 = 44, so the prefix bytes are 1
            // and 44.
            packetBytes[0] = ByteHelpers.IntToSignedByte(firmwareDataIndex / 256);
            packetBytes[1] = ByteHelpers.IntToSignedByte(firmwareDataIndex % 256);
            System.arraycopy(firmwareData, 0, packetBytes, 2, firmwareData.length);

            CommandPacket firmwareDataPacket = new CommandPacket(CommandPacket.CommandPacketType.FirmwareDataLong, packetBytes);
            Log.d(TAG, ByteHelpers.bytesToHex(firmwareDataPacket.getPacketBytes()));
            // bytesRead is read after readFirmwareData, so the percentage already includes this
            // chunk. For example, 2048 of 8192 bytes gives 25.
            speakerChangeListener.speakerDFUProgressUpdated(100* (float)this.dfuFile.getFirmwareDataBytesRead() / (float) this.dfuFile.getFirmwareDataLength());
            sendCommandPacket(firmwareDataPacket);
        }
        catch (Exception exception) {
            Log.e(TAG,exception.getMessage());

        }
    }

    public boolean isInDfuMode() {
        return isInDfuMode;
    }

    public void setInDfuMode(boolean inDfuMode) {
        isInDfuMode = inDfuMode;
    }

    private volatile boolean isInDfuMode;

    /**
     * True from entering DFU mode until a Success report after the last chunk sets the step to
     * DONE.
     */
    public boolean dfuInProgress() {
        return isInDfuMode() && this.dfuStep != DFU_STEP_DONE;
    }

    public DFUFile getDfuFile() {
        return dfuFile;
    }

    public void setDfuFile(DFUFile dfuFile) {
        this.dfuFile = dfuFile;
    }

    /**
     * True for firmware 0.9.4 and later. For example, 0.9.3 gives false, while 0.9.4, 0.10.0 and
     * 1.0.0 give true. It reads firmwareVersion, so it needs that payload set first.
     */
    public boolean isFirmwareUsingV2Protocol() {
        if (this.firmwareVersion.getMajorVersion() > 0 || (this.firmwareVersion.getMajorVersion() == 0 && (
                this.firmwareVersion.getMinorVersion() > 9 || (this.firmwareVersion.getMinorVersion() == 9 && this.firmwareVersion.getPatchVersion() >= 4)
        ))) {
            return true;
        }
        return false;
    }

    private volatile boolean isUpgradingDFU = false;

    public boolean isUpgradingDFU() {
        return this.isUpgradingDFU;
    }

    /**
     * Ends the update on the app side. isInDfuMode and dfuStep are left as they are.
     */
    public void finishDFUUpdate() {
        this.isUpgradingDFU = false;
        this.dfuFile = null;
        speakerChangeListener.speakerFinishedDFUUpdate();
    }

    public FirmwareVersionPayload getLatestAvailableFirmwareVersion() {
        return latestAvailableFirmwareVersion;
    }

    public void setLatestAvailableFirmwareVersion(FirmwareVersionPayload latestAvailableFirmwareVersion) {
        this.latestAvailableFirmwareVersion = latestAvailableFirmwareVersion;
    }

    public Date getDfuEndTime() {
        return dfuEndTime;
    }

    public void setDfuEndTime(Date dfuEndTime) {
        this.dfuEndTime = dfuEndTime;
    }

    public Date getDfuStartTime() {
        return dfuStartTime;
    }

    public void setDfuStartTime(Date dfuStartTime) {
        this.dfuStartTime = dfuStartTime;
    }

    public String getMacAddress() {
        return this.speakerBluetoothDevice.getAddress();
    }

    private Context context;
    private volatile boolean ready = false;
    /**
     * Derives DFU mode and the model from the advertised name, sets default settings payloads for
     * that model, builds the packet handler and sender around this instance, and then connects.
     */
    public Speaker(BluetoothDevice speakerBluetoothDevice, SpeakerChangeListener speakerChangeListener, Context context) {
        // A device whose name contains "DFU" is treated as already in DFU mode, so updateDFU
        // starts uploading without sending EnterDFUMode.
        this.isInDfuMode = speakerBluetoothDevice.getName() != null && speakerBluetoothDevice.getName().contains("DFU");
        writeQueue = new byte[0];
        this.speakerBluetoothDevice = speakerBluetoothDevice;
        this.setSpeakerModel(speakerBluetoothDevice.getName());
        this.speakerStereoMode = SpeakerStereoMode.Mono;
        this.speakerChangeListener = speakerChangeListener;
        commandQueueMap = new HashMap<CommandPacket.CommandPacketType, CommandQueue>();
        this.settingsA = new SettingsADataPayload(
                SettingsADataPayload.ModeSetting.Club,
                SettingsADataPayload.PositionIXSetting.Floor,
                SettingsADataPayload.PositionBXSetting.Corner,
                SettingsADataPayload.PositionIPSetting.Corner,
                this.getSpeakerModel()
                );

        this.settingsB = new SettingsBDataPayload(
                SettingsBDataPayload.PhaseInvert.Degree180,
                SettingsBDataPayload.Crossover.Hertz80,
                false,
                false,
                this.getSpeakerModel());
        this.linkLockStatus = new LinkLockStatusPayload(
                false,
                false,
                false
                );
        // The handler and sender receive this instance after the fields they may read are already
        // set.
        this.speakerCommandPacketHandler = new SpeakerCommandPacketHandler(this, speakerChangeListener);
        this.speakerCommandPacketSender = new SpeakerCommandPacketSender(this, speakerChangeListener);
        // The context must be set before connect(), because connectGatt uses it.
        this.context = context;
        this.connect();
    }

    /**
     * Drives the connection sequence: connection, MTU request, service discovery, notification
     * enable, and the settings request. It also feeds received notifications into the packet
     * parser.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("connection status", Integer.toString(status));
            Log.d("connection newState", Integer.toString(newState));
            // Recorded before any branching, so connected() reflects every reported state,
            // including disconnections.
            lastConnectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Service discovery waits until onMtuChanged, so the chunk size is known before
                // any traffic starts.
                boolean requested = gatt.requestMtu(DESIRED_MTU_SIZE);
                Log.d(TAG, "Setting Mtu: " + requested);
            }
            else {
                // 19: terminated by the peer, 14: L2CAP failure
                if(status == 19 || status == 14) {
                    Log.d(TAG, "Disconnected by PEER");
                    // During a firmware update, a peer drop is not reported. The existing handle
                    // reconnects after 4000 ms instead.
                    if(isUpgradingDFU) {
                        final Handler reconnectHandler = new Handler(Looper.getMainLooper());
                        reconnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnect();
                            }
                        }, 4000);
                    }
                    else {
                        ready = false;
                        speakerChangeListener.speakerDisconnected();
                    }
                }
                else if(status == 133) {
                    Log.d(TAG, "Disconnected because of error 133");
                    disconnect();
                    // Retries with a growing delay: 2000 ms after the first 133 and 4000 ms after
                    // the second. A third 133 reports the speaker as disconnected.
                    if(connectionAttempts < 2) {
                        connectionAttempts++;
                        final Handler reconnectHandler = new Handler(Looper.getMainLooper());
                        reconnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }, connectionAttempts * 2000);
                    }
                    else {
                        ready = false;
                        speakerChangeListener.speakerDisconnected();
                    }
                }
                else {
                    // Every other status, including a normal disconnect with success status,
                    // clears ready and notifies the listener.
                    Log.d(TAG, "Disconnected for other reason: " + status);
                    ready = false;
                    speakerChangeListener.speakerDisconnected();
                }
            }
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("onMtuChanged", Integer.toString(mtu));
            // The status argument is not checked. Any granted MTU of at least MIN_MTU_SIZE is
            // stored and starts service discovery.
            if (mtu < MIN_MTU_SIZE || gatt == null) return;
            mtuSize = mtu;
            gatt.discoverServices();
        }

        // Uses the stored GATT handle, not the callback's argument, to look up the service and
        // both characteristics and to enable local notifications on the notify characteristic.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("onServicesDiscovered", "status: " + status);
            if (speakerBluetoothGatt != null) {
                speakerBluetoothService = speakerBluetoothGatt.getService(SERVICE_UUID);
                speakerBluetoothNotifyCharacteristic = speakerBluetoothService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                speakerBluetoothWriteCharacteristic = speakerBluetoothService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                speakerBluetoothGatt.setCharacteristicNotification(speakerBluetoothNotifyCharacteristic, true);
            }
            // Sent even without a handle. Its acknowledgement is what marks the speaker ready or
            // starts a pending update.
            Speaker.this.updateAllSettings();
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("onCharacteristicChanged", ByteHelpers.bytesToHex(characteristic.getValue()));
            // Only values from the notify characteristic are parsed as packets.
            if (characteristic.equals(speakerBluetoothNotifyCharacteristic)) {
                handleIncomingData(characteristic.getValue());
            }
        }

        // Write results are only logged. A failed write is not retried, and the throttle queue has
        // already recorded it as sent.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(characteristic.equals(speakerBluetoothWriteCharacteristic)) {
                if ( status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onCharacteristicWrite success");
                }
                else {
                    Log.d(TAG, "onCharacteristicWrite failure");
                }
            }
        }
    };
}

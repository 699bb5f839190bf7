/*
 * Stand-in for the loudspeaker, a Bluetooth LE device that can't be had here. It is not the real
 * device: it plays one speaker, or a linked pair, of a chosen model and firmware version through
 * Robolectric's Bluetooth shadows, doing the device's part of the protocol from state it keeps.
 */
package speaker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeakerStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    /** How long the speaker takes to answer a packet, and to come back after a restart. */
    private static final long ANSWER_DELAY_MS = 20;
    private static final long RESTART_DELAY_MS = 500;

    public final Speaker.SpeakerModel model;
    public final String namePrefix;
    public FirmwareVersionPayload firmwareVersion;
    public boolean linked;
    public boolean masterLocked;
    public boolean slaveLocked;
    public boolean dfuMode;
    public String passcode;
    /** The largest MTU the speaker accepts; the app asks for more. */
    public int maxMtu = 512;
    /** The index of a firmware data chunk the speaker refuses, or -1 to take every chunk. */
    public int refusedChunk = -1;

    public int masterVolumeMaster = -20, masterVolumeSlave = -20;
    public int inputAGainMaster = 0, inputBGainMaster = -10, inputAGainSlave = 5, inputBGainSlave = -5;
    public int bluetoothGain = -10, mp3GainMaster = -20, mp3GainSlave = -25, subGain = -6;
    public int bass = 3, mid = -2, treble = -4;
    public int inputClip = 0xFF;
    /** Settings A: mode in the high nibble, position in the low. Settings B as SettingsBDataPayload. */
    public int settingsA = 0x11, settingsB = 0x80;

    /** Every packet the app wrote, in order, and every packet the speaker sent. */
    public final List<byte[]> received = new ArrayList<>();
    public final List<byte[]> sent = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    private int firmwareLength;
    private int firmwareDataIndex;
    private ByteArrayOutputStream firmwareData;
    private boolean readyForFirmwareData;

    public SpeakerStandIn(String namePrefix, Speaker.SpeakerModel model, String version, boolean linked, boolean dfuMode) {
        this.namePrefix = namePrefix;
        this.model = model;
        this.firmwareVersion = parseVersion(version);
        this.linked = linked;
        this.dfuMode = dfuMode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(Speaker.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(Speaker.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(Speaker.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        updateName();
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
    }

    public static FirmwareVersionPayload parseVersion(String version) {
        String[] parts = version.split("\\.");
        return new FirmwareVersionPayload(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /** Puts the speaker in the scan results, as its advertising would, at the given strength. */
    public void advertise(int rssi) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0L));
    }

    private void updateName() {
        shadowOf(device).setName(namePrefix + model.name() + (dfuMode ? "DFU" : ""));
    }

    /**
     * Runs inside connectGatt, before the app has its gatt: the link comes up on the main looper.
     * Writes reach the speaker through a callback wrapped around the app's.
     */
    private void acceptConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, Math.min(mtu, maxMtu), status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                appCallback.onCharacteristicWrite(g, characteristic, status);
                handler.post(() -> receive(value));
            }
        });
        handler.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
    }

    /** The speaker ends the link, as when it is switched off or restarts (status 19). */
    public void dropLink() {
        appCallback.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
    }

    public void send(CommandPacketType type, byte[] payload) {
        byte[] bytes = new CommandPacket(type, payload).getPacketBytes();
        sendRaw(bytes);
    }

    /** Sends the bytes as one notification, whatever they hold. */
    public void sendRaw(byte[] bytes) {
        sent.add(bytes);
        notifyCharacteristic.setValue(bytes);
        appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, bytes);
    }

    private void answer(CommandPacketType type, byte[] payload) {
        handler.postDelayed(() -> send(type, payload), ANSWER_DELAY_MS);
    }

    private void ack(byte typeByte, boolean ok, int sequenceNumber) {
        answer(CommandPacketType.Ack, new byte[] {typeByte, (byte) (ok ? 0 : 1), (byte) (sequenceNumber >> 8), (byte) sequenceNumber});
    }

    /** The types of the packets the app wrote, in order. */
    public List<CommandPacketType> receivedTypes() {
        List<CommandPacketType> types = new ArrayList<>();
        for (byte[] packet : received) {
            types.add(CommandPacketType.valueOf(packet[isLongPacket(packet) ? 4 : 3]));
        }
        return types;
    }

    /** The payload of the last packet of this type the app wrote, or null. */
    public byte[] lastPayload(CommandPacketType type) {
        List<CommandPacketType> types = receivedTypes();
        int index = types.lastIndexOf(type);
        return index < 0 ? null : payloadOf(received.get(index));
    }

    private static byte typeByte(CommandPacketType type) {
        return new CommandPacket(type, new byte[0]).getPacketBytes()[3];
    }

    private static boolean isLongPacket(byte[] packet) {
        return (packet[2] & 0xFF) + 4 != packet.length;
    }

    private static byte[] payloadOf(byte[] packet) {
        return Arrays.copyOfRange(packet, isLongPacket(packet) ? 5 : 4, packet.length - 1);
    }

    private void receive(byte[] packet) {
        received.add(packet);
        int checksum = CommandPacket.calculateCheckSumWithDataBytes(Arrays.copyOfRange(packet, 2, packet.length - 1));
        if (checksum != (packet[packet.length - 1] & 0xFF)) {
            return;
        }
        byte typeByte = packet[isLongPacket(packet) ? 4 : 3];
        byte[] payload = payloadOf(packet);
        CommandPacketType type = CommandPacketType.valueOf(typeByte);
        if (dfuMode) {
            receiveInDfuMode(type, typeByte, payload);
            return;
        }
        switch (type) {
            case AllSpeakerSettingsRequest:
                // From firmware 0.9.4 on the speaker speaks the V2 protocol.
                if (FirmwareVersionPayload.compare(firmwareVersion, new FirmwareVersionPayload(0, 9, 4)) >= 0) {
                    answer(CommandPacketType.AllSpeakerV2Settings, settingsV2());
                } else {
                    answer(CommandPacketType.AllSpeakerSettings, settingsV1());
                }
                return;
            case LinkLockStatusRequest:
                answer(CommandPacketType.LinkLockStatus, linkLockStatus());
                return;
            case EnterDFUMode:
                ack(typeByte, true, 0);
                handler.postDelayed(() -> restart(true), RESTART_DELAY_MS);
                return;
            case InputGainMaster:
                inputAGainMaster = payload[0];
                inputBGainMaster = payload[1];
                break;
            case InputGainSlave:
                inputAGainSlave = payload[0];
                inputBGainSlave = payload[1];
                break;
            case BluetoothGain:
                bluetoothGain = payload[0];
                break;
            case MasterSpeakerMP3:
                mp3GainMaster = payload[0];
                break;
            case SlaveSpeakerMP3:
                mp3GainSlave = payload[0];
                break;
            case SubGain:
                subGain = payload[0];
                break;
            case MasterVolume:
                masterVolumeMaster = payload[0];
                masterVolumeSlave = payload[1];
                break;
            case EQValues:
                bass = payload[0];
                treble = payload[1];
                break;
            case MidEQ:
                mid = payload[0];
                break;
            case SettingsA:
                settingsA = payload[0] & 0xFF;
                break;
            case SettingsB:
                settingsB = payload[0] & 0xFF;
                break;
            case SetPassword:
                passcode = new String(payload, StandardCharsets.US_ASCII);
                masterLocked = true;
                slaveLocked = linked;
                break;
            case ClearPassword:
                passcode = null;
                masterLocked = false;
                slaveLocked = false;
                break;
            default:
                break;
        }
        ack(typeByte, true, 0);
        sendMeters();
    }

    /**
     * The firmware upload: model name and code must be this speaker's, the data arrives in chunks
     * numbered from 0, and once the announced length is in, the speaker reports Success and
     * restarts on the version the image carries in its first two bytes.
     */
    private void receiveInDfuMode(CommandPacketType type, byte typeByte, byte[] payload) {
        switch (type) {
            case AllSpeakerSettingsRequest:
                ack(typeByte, true, 0);
                break;
            case ModelName:
                ack(typeByte, new String(payload, StandardCharsets.US_ASCII).equals(model.name()), 0);
                break;
            case ModelCode:
                ack(typeByte, ((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF)) == model.ordinal(), 0);
                break;
            case FirmwareLength:
                firmwareLength = ByteBuffer.wrap(payload).getInt();
                firmwareDataIndex = 0;
                firmwareData = new ByteArrayOutputStream();
                readyForFirmwareData = false;
                ack(typeByte, firmwareLength > 0, 0);
                break;
            case QuerySpeakerState:
                SpeakerStatePayload.SpeakerState state = readyForFirmwareData ? SpeakerStatePayload.SpeakerState.Success : SpeakerStatePayload.SpeakerState.Busy;
                readyForFirmwareData = true;
                answer(CommandPacketType.SpeakerState, new byte[] {(byte) state.intValue});
                break;
            case FirmwareDataLong:
                // Data chunks are acked as FirmwareData, with the chunk's index.
                int index = (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
                if (!readyForFirmwareData || index != firmwareDataIndex || index == refusedChunk) {
                    ack(typeByte(CommandPacketType.FirmwareData), false, index);
                    break;
                }
                firmwareDataIndex++;
                firmwareData.write(payload, 2, payload.length - 2);
                ack(typeByte(CommandPacketType.FirmwareData), true, index);
                if (firmwareData.size() >= firmwareLength) {
                    byte[] image = firmwareData.toByteArray();
                    handler.postDelayed(() -> {
                        send(CommandPacketType.SpeakerState, new byte[] {(byte) SpeakerStatePayload.SpeakerState.Success.intValue});
                        firmwareVersion = new FirmwareVersionPayload(Arrays.copyOf(image, 2));
                    }, ANSWER_DELAY_MS * 2);
                    handler.postDelayed(() -> restart(false), RESTART_DELAY_MS);
                }
                break;
            default:
                ack(typeByte, false, 0);
                break;
        }
    }

    /** Drops the link and comes back in DFU mode or in normal mode, under the matching name. */
    private void restart(boolean intoDfuMode) {
        dfuMode = intoDfuMode;
        updateName();
        dropLink();
    }

    /** Meter levels follow the input gains, from 0 at the bottom of a gain's range to 172 at its top. */
    public void sendMeters() {
        byte a = level(inputAGainMaster, -66, 90), b = level(inputBGainMaster, -66, 90);
        byte bt = level(bluetoothGain, -31, 0), mp3 = level(mp3GainMaster, -61, 10);
        if (linked) {
            byte[] meters = {a, b, level(inputAGainSlave, -66, 90), level(inputBGainSlave, -66, 90), bt, mp3, level(mp3GainSlave, -61, 10)};
            send(CommandPacketType.MetersStereo, Arrays.copyOf(meters, model.isMPAModel() ? 7 : 5));
        } else {
            byte[] meters = {a, b, bt, mp3};
            send(CommandPacketType.MetersMono, Arrays.copyOf(meters, model.isMPAModel() ? 4 : 3));
        }
    }

    private static byte level(int gain, int min, int max) {
        return (byte) (Math.max(0, Math.min(gain - min, max - min)) * 172 / (max - min));
    }

    private byte[] linkLockStatus() {
        return new LinkLockStatusPayload(linked, masterLocked, slaveLocked).convertToBytes();
    }

    /** The V2 settings reply, in the layout AllSpeakerV2SettingsPayload reads for this model and link state. */
    private byte[] settingsV2() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(linkLockStatus()[0]);
        out.write(masterVolumeMaster);
        if (linked) out.write(masterVolumeSlave);
        out.write(inputAGainMaster);
        out.write(inputBGainMaster);
        if (linked) {
            out.write(inputAGainSlave);
            out.write(inputBGainSlave);
        }
        out.write(bluetoothGain);
        out.write(inputClip);
        out.write(settingsA);
        out.write(bass);
        out.write(treble);
        out.write(settingsB);
        out.writeBytes(firmwareVersion.convertToBytes());
        if (model != Speaker.SpeakerModel.iP3000) {
            out.write(mid);
            out.write(subGain);
        }
        if (model.isMPAModel()) out.write(mp3GainMaster);
        if (model == Speaker.SpeakerModel.iP3000) out.writeBytes(new byte[10]);
        return out.toByteArray();
    }

    /** The V1 settings reply: the fixed iX layout, with mid EQ and sub gain after it on iP models. */
    private byte[] settingsV1() {
        byte[] version = firmwareVersion.convertToBytes();
        byte[] settings = {linkLockStatus()[0], (byte) masterVolumeMaster, (byte) masterVolumeSlave, (byte) inputAGainMaster,
                (byte) inputBGainMaster, (byte) inputAGainSlave, (byte) inputBGainSlave, (byte) bluetoothGain, (byte) inputClip,
                (byte) settingsA, (byte) bass, (byte) treble, (byte) settingsB, version[0], version[1], (byte) mid, (byte) subGain};
        return Arrays.copyOf(settings, model.isiPModel() ? 17 : 15);
    }
}

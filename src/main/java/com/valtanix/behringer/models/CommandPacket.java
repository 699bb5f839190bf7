/*
 * Builds and parses framed packets laid out as start bytes 0xFF 0x55, a length byte, a type byte,
 * the payload and a trailing checksum byte. The length byte counts the type byte plus the payload.
 * One constructor frames an outgoing payload and switches to a two-byte length field once the
 * payload plus one reaches 256. The other constructor reads one packet from the front of received
 * bytes, and ParseGattCharacteristicValue repeats that along a notification. The checksum makes
 * the sum from the length field through the payload, plus the checksum, equal 0 modulo 256.
 */
package com.valtanix.behringer.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandPacket {

    /**
     * Set only by the parsing constructor, where it drives how far ParseGattCharacteristicValue
     * advances. Built packets leave it at 0.
     */
    public int packetLength;
    public CommandPacketType commandPacketType;
    /**
     * For a parsed packet this is the raw length byte (type plus payload). For a built packet it
     * is the payload length alone.
     */
    public int dataLength;
    private byte[] packetBytes;
    private static int DATA_LENGTH_INDEX = 2;
    private static int COMMAND_PACKET_TYPE_INDEX = 3;

    public CommandPacket(byte[] packetData) {

        // Masking reads the length as 0 to 255 instead of a negative byte.
        dataLength = packetData[DATA_LENGTH_INDEX] & 0xFF;
        packetLength = dataLength + 4; // 4 = 2 start bytes + 1 data length byte + 1 checksum byte

        // Truncates to this packet's bytes, so any following packets in the input are dropped. If
        // the input is shorter than packetLength, the copy is padded with zeros.
        packetBytes = Arrays.copyOf(packetData, packetLength);

        // The type lookup returns null for an unknown type byte.
        commandPacketType = CommandPacketType.valueOf(packetData[COMMAND_PACKET_TYPE_INDEX]);
    }

    public CommandPacket(CommandPacketType commandPacketType, byte[] payload) {
        this.commandPacketType = commandPacketType;

        if (payload.length + 1 < 256) {
            packetBytes = new byte[payload.length + 5];
            dataLength = payload.length;

            packetBytes[0] = (byte)0xff;
            packetBytes[1] = (byte)0x55;
            // Example: a 2-byte payload gives a length byte of 3 and a 7-byte packet.
            packetBytes[DATA_LENGTH_INDEX] = (byte)((payload.length + 1) & 0xff);
            packetBytes[COMMAND_PACKET_TYPE_INDEX] = commandPacketType.byteValue;

            System.arraycopy(payload, 0, packetBytes, 4, payload.length);

            // The checksum covers the length byte, the type byte and the payload. The final slot
            // is still 0 while the sum is taken.
            packetBytes[packetBytes.length - 1] = (byte)(calculateCheckSum(packetBytes) & 0xff);
        }
        // Handle long length packets
        else {
            packetBytes = new byte[payload.length + 6];
            dataLength = payload.length;

            packetBytes[0] = (byte)0xff;
            packetBytes[1] = (byte)0x55;
            // Big-endian length: a 300-byte payload gives 301, written as 1 then 45.
            packetBytes[2] = (byte)(((payload.length + 1) / 256) & 0xff);
            packetBytes[3] = (byte)(((payload.length + 1) % 256) & 0xff);
            packetBytes[4] = commandPacketType.byteValue;


            System.arraycopy(payload, 0, packetBytes, 5, payload.length);


            // Copies both length bytes, the type byte and the payload, so the checksum covers the
            // two-byte length as well.
            byte[] checkSumBytes = Arrays.copyOfRange(packetBytes, 2, 2 + 2 + payload.length + 1);

            packetBytes[packetBytes.length - 1] = (byte)(calculateCheckSumWithDataBytes(checkSumBytes) & 0xff);
        }
    }

    // Parses the command packets contained in the value of a single BLE notification.
    public static ArrayList<CommandPacket> ParseGattCharacteristicValue(byte[] value) {

        ArrayList<CommandPacket> commandPackets = new ArrayList<>();

        int numParsedBytes = 0; // Total number of bytes that have been parsed from the value

        // Each pass hands over all remaining bytes. The constructor keeps one packet, and its
        // packetLength moves the offset to the next one.
        while (numParsedBytes < value.length) {
            // Five bytes is the smallest frame with a type byte. A shorter tail is discarded.
            if (value.length - numParsedBytes >= 5) {
                CommandPacket newCommandPacket = new CommandPacket(Arrays.copyOfRange(value, numParsedBytes, value.length));
                commandPackets.add(newCommandPacket);
                numParsedBytes += newCommandPacket.packetLength;
            } else {
                break;
            }
        }

        return commandPackets;
    }

    public byte[] getPacketBytes() {
        return packetBytes;
    }

    public boolean verifyCheckSum() {
        // Recomputes the sum from the stored length byte and compares it with the packet's last
        // byte.
        int checkSum = calculateCheckSum(this.packetBytes);
        return checkSum == getCheckSum();
    }

    public byte[] getPayload() {
        // For a parsed packet, dataLength includes the type byte, so this range runs from just
        // after the type byte up to the checksum.
        return Arrays.copyOfRange(packetBytes, DATA_LENGTH_INDEX + 2, DATA_LENGTH_INDEX + dataLength + 1);
    }

    // The final byte of the packet is the check sum
    private int getCheckSum() {
        return (packetBytes[packetBytes.length - 1] & 0xFF) % 256;
    }

    public static int calculateCheckSum(byte[] packet) {
        // The range starts at the length byte and spans length-byte-value more bytes, that is, the
        // type byte and the payload.
        byte[] checkSumBytes = Arrays.copyOfRange(packet, DATA_LENGTH_INDEX, DATA_LENGTH_INDEX + (packet[DATA_LENGTH_INDEX] & 0xFF) + 1);
        int checkSum = 0;
        for (int i = 0; i < checkSumBytes.length; i++) {
            checkSum = (checkSum + (checkSumBytes[i] & 0xFF)) % 256;
        }
        // Returns the complement, so a sum of 0 gives 0 instead of 256.
        return (256 - checkSum) % 256;
    }

    public static int calculateCheckSumWithDataBytes(byte[] checksumBytes) {

        // Add up the given bytes and return the value that brings the sum to 0 modulo 256.
        int checkSum = 0;
        for (int i = 0; i < checksumBytes.length; i++) {
            checkSum = (checkSum + (checksumBytes[i] & 0xFF)) % 256;
        }
        return (256 - checkSum) % 256;
    }

    /**
     * Each type carries the wire byte written at the type position, plus a display name returned
     * by toString.
     */
    public static enum CommandPacketType {
        Ack("Ack", (byte) 0x01), // 0x01
        SpeakerState("SpeakerState", (byte) 0x02), // 0x02
        QuerySpeakerState("QuerySpeakerState", (byte) 0x03), // 0x03
        ModelName("ModelName", (byte) 0x04), // 0x04
        ModelCode("ModelCode", (byte) 0x05), // 0x05
        FirmwareLength("FirmwareLength", (byte) 0x06), // 0x06
        FirmwareData("FirmwareData", (byte) 0x07), // 0x07
        FirmwareDataLong("FirmwareDataLong", (byte) 0xF8), // 0xF8
        EnterDFUMode("EnterDFUMode", (byte) 0x0F), // 0x0F
        AllSpeakerSettingsRequest("AllSpeakerSettingsRequest", (byte) 0x10), // 0x10
        AllSpeakerSettings("AllSpeakerSettings", (byte) 0x11 ), // 0x11
        AllSpeakerV2Settings("AllSpeakerSettings", (byte) 0x15), // 0x15
        MasterVolume("MasterVolume", (byte) 0x20), // 0x20
        InputGainMaster("InputGainMaster", (byte) 0x30), // 0x30
        InputGainSlave("InputGainSlave", (byte) 0x31), // 0x31
        BluetoothGain("BluetoothGain", (byte) 0x32),  // 0x32
        SubGain("SubGain",(byte) 0x33),
        MasterSpeakerMP3("MasterSpeakerMP3",(byte) 0x34),
        SlaveSpeakerMP3("SlaveSpeakerMP3",(byte) 0x35),
        SettingsA("SettingsA", (byte) 0x40), // 0x40
        EQValues("EQValues", (byte) 0x50), // 0x50
        MidEQ("MidEQ", (byte) 0x51),
        SettingsB("SettingsB", (byte) 0x60), // 0x60
        Mute("Mute", (byte) 0x70), // 0x70
        MetersStereo("MetersStereo", (byte)0x90), // 0x90
        MetersMono("MetersMono", (byte)0x91), // 0x91
        ExitLCD("ExitLCD", (byte)0xA0),
        SetPassword("SetPassword", (byte)0xB0),
        ClearPassword("ClearPassword", (byte)0xB1),

        LinkLockStatusRequest("LinkLockStatusRequest", (byte)0xC0),
        LinkLockStatus("LinkLockStatus", (byte)0xC1);

        /**
         * Filled once when the enum class initialises. Every byte value below is distinct, so each
         * constant can be found from its byte.
         */
        private static Map<Byte, CommandPacketType> map = new HashMap<>();
        private final String name;
        private final byte byteValue;

        static {
            for (CommandPacketType v : CommandPacketType.values()) {
                map.put(v.byteValue, v);
            }
        }

        CommandPacketType(String name, byte byteValue)
        {
            this.name = name;
            this.byteValue = byteValue;
        }

        /**
         * Overloads the generated valueOf(String), taking a wire byte instead. Returns null when
         * no type uses that byte.
         */
        public static CommandPacketType valueOf(byte command)
        {
            return map.get(command);
        }

        /**
         * True only for SpeakerState through FirmwareData (0x02 to 0x07). FirmwareDataLong and
         * EnterDFUMode are not included.
         */
        public boolean isDFUPacketType() {
            switch(this) {
                case SpeakerState:
                case QuerySpeakerState:
                case ModelName:
                case ModelCode:
                case FirmwareLength:
                case FirmwareData:
                    return true;
            }

            return false;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }
}

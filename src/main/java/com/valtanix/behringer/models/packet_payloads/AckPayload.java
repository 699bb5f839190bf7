package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.CommandPacket;

/**
 * Byte 0 is the type of the packet being acknowledged and byte 1 the status code, 0 for success.
 * Acks for firmware data also carry the chunk index in bytes 2-3, big-endian, as the data packet
 * sent it; other acks have sequence number 0.
 */
public class AckPayload implements PacketPayload {
    public static String TAG = "AckPayload";

    private byte packetTypeByte;
    private int statusCode;
    private long packetSequenceNumber;

    public AckPayload(byte[] payload) {
        this.packetTypeByte = payload[0];
        this.statusCode = payload[1] & 0xFF;
        if (payload.length >= 4) {
            this.packetSequenceNumber = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        }
    }

    @Override
    public byte[] convertToBytes() {
        return new byte[] {packetTypeByte, (byte) statusCode, (byte) (packetSequenceNumber >> 8), (byte) packetSequenceNumber};
    }

    public CommandPacket.CommandPacketType getPacketType() {
        return CommandPacket.CommandPacketType.valueOf(packetTypeByte);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getPacketSequenceNumber() {
        return packetSequenceNumber;
    }
}

package com.valtanix.behringer.models.packet_payloads;

/**
 * The data part of a command packet, between the packet type byte and the checksum.
 */
public interface PacketPayload {
    byte[] convertToBytes();
}

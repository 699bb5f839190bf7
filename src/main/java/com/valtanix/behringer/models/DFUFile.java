package com.valtanix.behringer.models;

import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A firmware file, read front to back in the order Speaker uploads it. Layout, big-endian: one
 * byte N, then N bytes of model name (ASCII); two bytes of model code; two bytes of firmware
 * version (as FirmwareVersionPayload); four bytes of firmware data length L; one checksum byte
 * that brings the sum of the data bytes to 0 modulo 256; then L bytes of firmware data.
 */
public class DFUFile {

    /**
     * A data chunk goes out as a long FirmwareDataLong packet (2 start bytes, 2 length bytes, the
     * type, 2 index bytes and the checksum) in one write, whose MTU includes a 3 byte ATT header.
     */
    private static final int FIRMWARE_DATA_OVERHEAD = 3 + 8;

    private DataInputStream inputStream;
    private int firmwareDataChunkSize;
    private int firmwareDataLength;
    private int firmwareDataBytesRead;
    private int firmwareDataIndex;

    public DFUFile(InputStream inputStream, int mtuSize) {
        this.inputStream = new DataInputStream(new BufferedInputStream(inputStream));
        this.firmwareDataChunkSize = mtuSize - FIRMWARE_DATA_OVERHEAD;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        inputStream.readFully(bytes);
        return bytes;
    }

    public byte[] readModelName() throws IOException {
        return readBytes(inputStream.readUnsignedByte());
    }

    public byte[] readModelCode() throws IOException {
        return readBytes(2);
    }

    public FirmwareVersionPayload readFirmwareVersion() throws IOException {
        return new FirmwareVersionPayload(readBytes(2));
    }

    public byte[] readFirmwareLength() throws IOException {
        byte[] lengthBytes = readBytes(4);
        firmwareDataLength = ByteBuffer.wrap(lengthBytes).getInt();
        return lengthBytes;
    }

    public int readFirmwareCheckSum() throws IOException {
        return inputStream.readUnsignedByte();
    }

    /**
     * Reads the next chunk, at most one write long, and moves the index on to the chunk after it.
     */
    public byte[] readFirmwareData() throws IOException {
        byte[] chunk = readBytes(Math.min(firmwareDataChunkSize, firmwareDataLength - firmwareDataBytesRead));
        firmwareDataBytesRead += chunk.length;
        firmwareDataIndex++;
        return chunk;
    }

    /**
     * The index of the next chunk to read, starting at 0.
     */
    public int getFirmwareDataIndex() {
        return firmwareDataIndex;
    }

    public boolean atEndOfFile() {
        return firmwareDataBytesRead >= firmwareDataLength;
    }

    public int getFirmwareDataBytesRead() {
        return firmwareDataBytesRead;
    }

    public int getFirmwareDataLength() {
        return firmwareDataLength;
    }
}

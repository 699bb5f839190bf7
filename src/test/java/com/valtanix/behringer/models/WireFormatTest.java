/*
 * Pins the byte layouts shared by the app and the speaker as JUnit checks. It covers how command
 * packets are framed and checksummed, how one notification splits into packets, how each payload
 * decodes and re-encodes, and how a firmware file is read into upload chunks. Each test builds its
 * input bytes by hand and asserts the decoded fields, so a moved field fails at the exact value.
 * The tests share no state, and the firmware test reads the header fields in file order before any
 * data.
 */
package com.valtanix.behringer.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.Speaker.SpeakerModel;
import com.valtanix.behringer.models.packet_payloads.AckPayload;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.MasterVolumePayload;
import com.valtanix.behringer.models.packet_payloads.MonoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;
import com.valtanix.behringer.models.packet_payloads.StereoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.iPAllSpeakerSettingsPayload;
import com.valtanix.behringer.models.packet_payloads.iXAllSpeakerSettingsPayload;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The wire rules the jobs rest on: packet framing, each payload's layout, and the firmware file. */
public class WireFormatTest {

    @Test
    public void shortPacketsAreFramedWithLengthAndChecksum() {
        // Worked checksum: length 3, plus type 0x30 (48), plus payload 246 (unsigned -10) and 20,
        // gives 317. That is 61 mod 256, so the last byte is 195 and the covered bytes sum to 512.
        byte[] bytes = new CommandPacket(CommandPacketType.InputGainMaster, new byte[] {-10, 20}).getPacketBytes();
        // 0xFF 0x55, length = payload + type, type, payload, then the byte that brings the sum to 0.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x55, 3, 0x30, -10, 20, (byte) (256 - (3 + 0x30 + 246 + 20) % 256)}, bytes);

        // Parsing the framed bytes must give back the same type and payload, so framing and
        // parsing stay mirror images.
        CommandPacket parsed = new CommandPacket(bytes);
        assertTrue(parsed.verifyCheckSum());
        assertEquals(CommandPacketType.InputGainMaster, parsed.commandPacketType);
        assertArrayEquals(new byte[] {-10, 20}, parsed.getPayload());

        // Bumping the first payload byte from -10 to -9 leaves the sum one off, which
        // verifyCheckSum must reject.
        bytes[4]++;
        assertFalse(new CommandPacket(bytes).verifyCheckSum());
    }

    @Test
    public void longPacketsCarryATwoByteLengthAndAChecksumOverIt() {
        // 300 bytes is more than one length byte can count, which forces the two-byte length form.
        byte[] payload = new byte[300];
        payload[0] = 7;
        byte[] bytes = new CommandPacket(CommandPacketType.FirmwareDataLong, payload).getPacketBytes();
        // 306 is six bytes more than the payload.
        assertEquals(306, bytes.length);
        // The length 301 (payload plus type) is written high byte first, as 1 and 45, since 301 =
        // 256 + 45.
        assertEquals(1, bytes[2]);
        assertEquals(301 - 256, bytes[3]);
        assertEquals((byte) 0xF8, bytes[4]);
        int sum = 0;
        // The sum starts at index 2, so the checksum covers both length bytes and everything after
        // them, but not the 0xFF 0x55 header.
        for (int i = 2; i < bytes.length; i++) sum += bytes[i] & 0xFF;
        assertEquals(0, sum % 256);
    }

    @Test
    public void oneNotificationMayHoldSeveralPackets() {
        byte[] first = new CommandPacket(CommandPacketType.BluetoothGain, new byte[] {-5}).getPacketBytes();
        byte[] second = new CommandPacket(CommandPacketType.LinkLockStatusRequest, new byte[0]).getPacketBytes();
        // Three trailing zero bytes follow the second packet, and the parser must still return
        // exactly two packets.
        byte[] both = new byte[first.length + second.length + 3];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);

        java.util.List<CommandPacket> packets = CommandPacket.ParseGattCharacteristicValue(both);
        assertEquals(2, packets.size());
        assertEquals(CommandPacketType.BluetoothGain, packets.get(0).commandPacketType);
        assertArrayEquals(new byte[] {-5}, packets.get(0).getPayload());
        assertEquals(CommandPacketType.LinkLockStatusRequest, packets.get(1).commandPacketType);
    }

    @Test
    public void acksCarryTheAckedTypeStatusAndChunkIndex() {
        // Ack layout: the acked type byte, a status byte, then an optional big-endian chunk index,
        // where 0x01 0x2C is 300.
        AckPayload dataAck = new AckPayload(new byte[] {0x07, 0, 0x01, 0x2C});
        assertEquals(CommandPacketType.FirmwareData, dataAck.getPacketType());
        assertEquals(0, dataAck.getStatusCode());
        assertEquals(300, dataAck.getPacketSequenceNumber());

        // With only two bytes the chunk index reads as 0, and status 1 marks the refusal.
        AckPayload refused = new AckPayload(new byte[] {0x04, 1});
        assertEquals(CommandPacketType.ModelName, refused.getPacketType());
        assertEquals(1, refused.getStatusCode());
        assertEquals(0, refused.getPacketSequenceNumber());

        // A speaker state payload is one byte: 0 for success, 1 for busy.
        assertEquals(SpeakerStatePayload.SpeakerState.Success, new SpeakerStatePayload(new byte[] {0}).getSpeakerState());
        assertEquals(SpeakerStatePayload.SpeakerState.Busy, new SpeakerStatePayload(new byte[] {1}).getSpeakerState());
    }

    @Test
    public void firmwareVersionsReadWriteAndCompareByPart() {
        // The first byte is the major part, and the second byte's high nibble is the minor part
        // and its low nibble the patch, so 0x94 reads as 9 and 4.
        FirmwareVersionPayload version = new FirmwareVersionPayload(new byte[] {0, (byte) 0x94});
        assertEquals("0.9.4", version.toString());
        // Minor 10 packs as nibble A, so 1, 10, 3 becomes 1 and 0xA3.
        assertArrayEquals(new byte[] {1, (byte) 0xA3}, new FirmwareVersionPayload(1, 10, 3).convertToBytes());

        // Comparison is by part, not as text: 0.10.0 beats 0.9.4 even though "0.10.0" sorts first
        // as a string.
        assertTrue(FirmwareVersionPayload.compare(new FirmwareVersionPayload(0, 10, 0), version) > 0);
        assertTrue(FirmwareVersionPayload.compare(new FirmwareVersionPayload(0, 9, 3), version) < 0);
        // A higher major wins over any minor and patch, even 15 and 15, the largest a nibble
        // holds.
        assertTrue(FirmwareVersionPayload.compare(new FirmwareVersionPayload(1, 0, 0), new FirmwareVersionPayload(0, 15, 15)) > 0);
        assertEquals(0, FirmwareVersionPayload.compare(new FirmwareVersionPayload(0, 9, 4), version));
    }

    @Test
    public void masterVolumeIsOneSignedBytePerSpeaker() {
        // Master volume comes first, then slave, each as one signed byte.
        byte[] bytes = new MasterVolumePayload((short) -30, (short) -81).convertToBytes();
        assertArrayEquals(new byte[] {-30, -81}, bytes);
        assertEquals(-30, new MasterVolumePayload(bytes).getMasterSpeakerVolume());
    }

    @Test
    public void metersCarryMp3OnlyOnMpaModels() {
        // Meter bytes are read unsigned, so 200 stays 200 rather than -56, and a three-byte iX12
        // frame has no MP3 meter.
        MonoMeterDataPayload mono = new MonoMeterDataPayload(new byte[] {10, (byte) 200, 30}, SpeakerModel.iX12);
        assertEquals(200, mono.getInputBVUMeter());
        assertEquals(30, mono.getBluetoothVUMeter());
        assertFalse(mono.isHasMp3());
        // On the MPA200BT the fourth byte is the MP3 meter.
        MonoMeterDataPayload mpa = new MonoMeterDataPayload(new byte[] {1, 2, 3, 4}, SpeakerModel.MPA200BT);
        assertTrue(mpa.isHasMp3());
        assertEquals(4, mpa.getMp3VUMeter());

        // Stereo frames add slave meters: index 2 and 3 are the slave's inputs A and B, 4 is
        // Bluetooth, and 6 is the slave MP3 meter on MPA models.
        StereoMeterDataPayload stereo = new StereoMeterDataPayload(new byte[] {1, 2, 3, 4, 5, 6, 7}, SpeakerModel.MPA200BT);
        assertEquals(3, stereo.getInputASlaveVUMeter());
        assertEquals(4, stereo.getInputBSlaveVUMeter());
        assertEquals(5, stereo.getBluetoothVUMeter());
        assertEquals(7, stereo.getInputMP3SlaveVUMeter());
        // A five-byte B12X frame has no MP3 meter.
        assertFalse(new StereoMeterDataPayload(new byte[] {1, 2, 3, 4, 5}, SpeakerModel.B12X).isHasMP3());
    }

    @Test
    public void meterFilterScalesByTheClipTable() {
        // These pin the filter's output at three points, so a change to its table or scaling is
        // caught.
        assertEquals(40, Helpers.meterFilter(12, 0xAD - 10));
        assertEquals(30, Helpers.meterFilter(11, 0xFF));
        assertEquals(79, Helpers.meterFilter(172, 0xFF));
    }

    /** The V1 iX layout serves iX, B and MPA models: each reads its own settings and writes them back unchanged. */
    @Test
    public void version1SettingsReadAndWriteBackPerModel() {
        // Fifteen bytes: index 2 is slave volume, 6 is slave input B gain, 8 is input clip read
        // unsigned, 11 is treble, 12 is settings B, and the last two are firmware 0.9.3.
        byte[] settings = {0x11, -20, -25, 5, -10, 6, -11, -12, (byte) 0xFF, 0x32, 3, -4, (byte) 0x95, 0, (byte) 0x93};
        // Settings B as each model uses it: iX has HPF and logo, B only HPF, MPA neither.
        byte[] settingsB = {(byte) 0x95, (byte) 0x85, (byte) 0x81};
        SpeakerModel[] models = {SpeakerModel.iX12, SpeakerModel.B15X, SpeakerModel.MPA200BT};
        for (int i = 0; i < models.length; i++) {
            SpeakerModel model = models[i];
            // Only settings B differs per model, so each pass overwrites index 12 before parsing.
            settings[12] = settingsB[i];
            iXAllSpeakerSettingsPayload payload = new iXAllSpeakerSettingsPayload(settings, model);
            assertTrue(payload.getLinkLockStatusPayload().isSpeakersLinked());
            assertTrue(payload.getLinkLockStatusPayload().isMasterLocked());
            assertEquals(-25, payload.getMasterVolumeSlave());
            assertEquals(-11, payload.getInputBGainSlave());
            assertEquals(255, payload.getInputClip());
            assertEquals(-4, payload.getTreble());
            assertEquals("0.9.3", payload.getFirmwareVersionPayload().toString());
            assertEquals(SettingsADataPayload.ModeSetting.Club, payload.getSettingsADataPayload().getModeSetting());
            // Writing back must reproduce the input byte for byte, with the model name as the
            // failure message.
            assertArrayEquals(model.name(), settings, payload.convertToBytes());
        }
        // The same settings A byte reads as a different position per family: Floor on iX, Corner
        // on B models.
        settings[12] = (byte) 0x85;
        assertEquals(SettingsADataPayload.PositionIXSetting.Floor, new iXAllSpeakerSettingsPayload(settings, SpeakerModel.iX15).getSettingsADataPayload().getPositionIXSetting());
        assertEquals(SettingsADataPayload.PositionBXSetting.Corner, new iXAllSpeakerSettingsPayload(settings, SpeakerModel.B12X).getSettingsADataPayload().getPositionBXSetting());
        assertEquals(SettingsBDataPayload.HPFSetting.Hertz100, new iXAllSpeakerSettingsPayload(settings, SpeakerModel.B12X).getSettingsBDataPayload().getHpfSetting());

        // The iP layout is the V1 array plus two bytes: index 15 is mid EQ and 16 is sub gain,
        // both signed.
        byte[] ipSettings = java.util.Arrays.copyOf(settings, 17);
        // On iP models 0x14 in settings B sets force mono and a 120 Hz crossover.
        ipSettings[12] = 0x14;
        ipSettings[15] = -3;
        ipSettings[16] = -40;
        iPAllSpeakerSettingsPayload ip = new iPAllSpeakerSettingsPayload(ipSettings, SpeakerModel.iP12B);
        assertEquals(-3, ip.getMidEQ());
        assertEquals(-40, ip.getSubGain());
        assertTrue(ip.getSettingsBDataPayload().isForceMono());
        assertEquals(SettingsBDataPayload.Crossover.Hertz120, ip.getSettingsBDataPayload().getCrossover());
        assertArrayEquals(ipSettings, ip.convertToBytes());
    }

    /**
     * Builds a firmware file in the order DFUFile reads it. That is a name length and name, a
     * two-byte model code, two version bytes, a four-byte big-endian data length, a checksum byte
     * of 0, then the data.
     */
    private static byte[] firmwareFile(int dataLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeBytes("iX12");
        out.writeShort(1);
        out.write(new byte[] {1, 0x02});
        out.writeInt(dataLength);
        out.writeByte(0);
        // writeByte keeps the low eight bits, so data byte i equals i for the 100 bytes used here.
        for (int i = 0; i < dataLength; i++) out.writeByte(i);
        return bytes.toByteArray();
    }

    @Test
    public void firmwareFileIsReadInUploadOrderInChunksThatFitOneWrite() throws IOException {
        DFUFile file = new DFUFile(new ByteArrayInputStream(firmwareFile(100)), 50);
        assertEquals("iX12", new String(file.readModelName()));
        assertArrayEquals(new byte[] {0, 1}, file.readModelCode());
        assertEquals("1.0.2", file.readFirmwareVersion().toString());
        assertArrayEquals(new byte[] {0, 0, 0, 100}, file.readFirmwareLength());
        // The checksum is read and discarded, and the data reads follow it.
        file.readFirmwareCheckSum();

        // An MTU of 50 leaves 39 data bytes per FirmwareDataLong write.
        assertEquals(0, file.getFirmwareDataIndex());
        byte[] first = file.readFirmwareData();
        assertEquals(39, first.length);
        // The index counts chunks read, not bytes.
        assertEquals(1, file.getFirmwareDataIndex());
        assertFalse(file.atEndOfFile());
        file.readFirmwareData();
        // 100 bytes split as 39 + 39 + 22, so the third read is short and ends with byte 99.
        byte[] last = file.readFirmwareData();
        assertEquals(22, last.length);
        assertEquals(99, last[21]);
        assertEquals(3, file.getFirmwareDataIndex());
        // Bytes read counts data bytes, so all 100 are accounted for.
        assertEquals(100, file.getFirmwareDataBytesRead());
        assertTrue(file.atEndOfFile());
        // A FirmwareDataLong packet carrying a full chunk plus two more payload bytes must fit in
        // the MTU minus 3, the GATT write limit, which is 47 here.
        assertTrue(new CommandPacket(CommandPacketType.FirmwareDataLong, new byte[2 + first.length]).getPacketBytes().length <= 50 - 3);
    }
}

/*
 * Converts one settings byte to and from a sound mode in the high nibble and a mounting position
 * in the low nibble. The speaker model's features decide which of three position enums the low
 * nibble is read into or written from: PositionIX is checked first, then PositionBX, and otherwise
 * PositionIP is used. Each nested enum carries its wire code and a static map from code back to
 * constant, which parsing uses.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.HashMap;
import java.util.Map;

public class SettingsADataPayload implements PacketPayload {
    public static String TAG = "SettingsADataPayload";

    /**
     * The byte constructor sets only one of the three position fields; the other two stay null.
     */
    private ModeSetting modeSetting;
    private PositionIXSetting positionIXSetting;
    private PositionBXSetting positionBXSetting;
    private PositionIPSetting positionIPSetting;

    private Speaker.SpeakerModel speakerModel;

    public SettingsADataPayload(ModeSetting modeSetting, PositionIXSetting positionIXSetting, PositionBXSetting positionBXSetting, PositionIPSetting positionIPSetting, Speaker.SpeakerModel speakerModel) {
        this.modeSetting = modeSetting;
        this.positionIXSetting = positionIXSetting;
        this.positionBXSetting = positionBXSetting;
        this.positionIPSetting = positionIPSetting;
        this.speakerModel = speakerModel;
    }

    /**
     * Leaves speakerModel null, which makes convertToBytes take the PositionIP branch; the IX and
     * BX fields stay null.
     */
    public SettingsADataPayload(ModeSetting modeSetting, PositionIPSetting positionIPSetting) {
        this.modeSetting = modeSetting;
        this.positionIPSetting = positionIPSetting;
    }

    /**
     * Requires a non-null model. A code with no matching constant gives null, as HashMap.get does
     * for a missing key; for example, a low nibble of 5 sets the chosen position to null. The byte
     * 0x21 decodes to Speech with position code 1, which is Wall in every position enum.
     */
    public SettingsADataPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        // Shifting right by 4 and masking with 0xF gives the high nibble, 0 to 15, even for
        // negative bytes.
        this.modeSetting = ModeSetting.map.get((payload[0] >> 4) & 0xF);
        this.speakerModel = speakerModel;
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionIX)) {
            this.positionIXSetting = PositionIXSetting.map.get(payload[0] & 0xF);
        }
        else if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionBX)) {
            this.positionBXSetting = PositionBXSetting.map.get(payload[0] & 0xF);
        }
        else {
            this.positionIPSetting = PositionIPSetting.map.get(payload[0] & 0xF);
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] result = new byte[1];
        // The mode goes into the high nibble, so modeSetting must be non-null. Club (3) with IP
        // Corner (2) gives 0x30 | 0x02 = 0x32.
        byte mode = (byte) ((modeSetting.intValue << 4) & 0xFF);
        byte position;
        // The null check lets payloads built without a model fall through to the PositionIP
        // branch; whichever position field the chosen branch reads must be non-null.
        if (speakerModel != null && speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionIX)) {
            position = (byte) ((positionIXSetting.intValue) & 0xFF);
        }
        else if (speakerModel != null && speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionBX)) {
            position = (byte) ((positionBXSetting.intValue) & 0xFF);
        }
        else {
            position = (byte) ((positionIPSetting.intValue) & 0xFF);
        }
        result[0] = (byte) (mode | position);
        return result;
    }

    public ModeSetting getModeSetting() {
        return modeSetting;
    }

    public PositionIXSetting getPositionIXSetting() {
        return positionIXSetting;
    }

    public void setModeSetting(ModeSetting modeSetting) {
        this.modeSetting = modeSetting;
    }

    public void setPositionIXSetting(PositionIXSetting positionIXSetting) {
        this.positionIXSetting = positionIXSetting;
    }

    public PositionIPSetting getPositionIPSetting() {
        return positionIPSetting;
    }

    public void setPositionIPSetting(PositionIPSetting positionIPSetting) {
        this.positionIPSetting = positionIPSetting;
    }

    public PositionBXSetting getPositionBXSetting() {
        return positionBXSetting;
    }

    public void setPositionBXSetting(PositionBXSetting positionBXSetting) {
        this.positionBXSetting = positionBXSetting;
    }

    public enum ModeSetting {
        Music(0x0),
        Live(0x1),
        Speech(0x2),
        Club(0x3);

        public int intValue;
        /**
         * Reverse lookup from wire code to constant, filled once in the static block below after
         * all constants exist.
         */
        public static Map<Integer, ModeSetting> map = new HashMap<>();

        static {
            for (ModeSetting one : ModeSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        ModeSetting(int intValue) {
            this.intValue = intValue;
        }
    }

    /**
     * Follows the same pattern as ModeSetting: a wire code plus a reverse lookup map.
     */
    public enum PositionIXSetting {
        Stand(0x0),
        Wall(0x1),
        Floor(0x2);

        public int intValue;
        public static Map<Integer, PositionIXSetting> map = new HashMap<>();

        static {
            for (PositionIXSetting one : PositionIXSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        PositionIXSetting(int intValue) {
            this.intValue = intValue;
        }
    }

    /**
     * Shares the Stand and Wall codes with PositionIXSetting, but here code 2 means Corner.
     */
    public enum PositionBXSetting {
        Stand(0x0),
        Wall(0x1),
        Corner(0x2);

        public int intValue;
        public static Map<Integer, PositionBXSetting> map = new HashMap<>();

        static {
            for (PositionBXSetting one : PositionBXSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        PositionBXSetting(int intValue) {
            this.intValue = intValue;
        }
    }

    /**
     * Here code 0 is Floor, whereas in the other two position enums code 0 is Stand.
     */
    public enum PositionIPSetting {
        Floor(0x0),
        Wall(0x1),
        Corner(0x2);

        public int intValue;
        public static Map<Integer, PositionIPSetting> map = new HashMap<>();

        static {
            for (PositionIPSetting one : PositionIPSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        PositionIPSetting(int intValue) {
            this.intValue = intValue;
        }
    }
}

/*
 * Converts a second settings byte to and from phase, filter, logo or mono, and LCD backlight
 * values. Bit 0 holds the phase and bit 7 the backlight for every model. Bits 1 to 3 hold an HPF
 * or crossover code, and bits 4 to 6 hold a logo code or, at bit 4 alone, the mono flag; the
 * speaker model's features decide which. Nested enums map wire codes to constants, and the model
 * stored at construction decides which fields convertToBytes writes.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.HashMap;
import java.util.Map;

public class SettingsBDataPayload implements PacketPayload {
    public static String TAG = "SettingsBDataPayload";

    /**
     * After parsing, fields for features the model lacks stay null or false.
     */
    private PhaseInvert phaseInvert;
    private Crossover crossover;
    private HPFSetting hpfSetting;
    private LogoSetting logoSetting;
    private boolean forceMono;
    private boolean lcdBackLightOn;

    private Speaker.SpeakerModel speakerModel;
    /**
     * Leaves hpfSetting and logoSetting null, so convertToBytes throws NullPointerException for a
     * model with the HPF or Logo feature.
     */
    public SettingsBDataPayload(PhaseInvert phaseInvert, Crossover crossover, boolean forceMono, boolean lcdBackLightOn, Speaker.SpeakerModel speakerModel) {
        this.phaseInvert = phaseInvert;
        this.crossover = crossover;
        this.forceMono = forceMono;
        this.lcdBackLightOn = lcdBackLightOn;
        this.speakerModel = speakerModel;
    }

    /**
     * Leaves forceMono and lcdBackLightOn false, so the encoded backlight bit is 0.
     */
    public SettingsBDataPayload(PhaseInvert phaseInvert, Crossover crossover, HPFSetting hpfSetting, LogoSetting logoSetting, Speaker.SpeakerModel speakerModel) {
        this.phaseInvert = phaseInvert;
        this.crossover = crossover;
        this.hpfSetting = hpfSetting;
        this.logoSetting = logoSetting;
        this.speakerModel = speakerModel;
    }

    /**
     * Requires a non-null model. For 0x95, bit 0 gives Degree180, bits 1-3 give code 2 (Hertz120
     * for crossover models), bit 4 sets mono and bit 7 turns the backlight on.
     */
    public SettingsBDataPayload(byte[] payload, Speaker.SpeakerModel speakerModel) {
        this.speakerModel = speakerModel;
        this.phaseInvert = PhaseInvert.map.get(payload[0] & 0x1);
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            // A 3-bit field holds codes 0 to 7, and codes above 3 map to null.
            this.hpfSetting = HPFSetting.map.get((payload[0] >> 1) & 0x7);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Logo)) {
            // The logo uses bits 4 to 6; codes 3 to 7 map to null.
            this.logoSetting = LogoSetting.map.get((payload[0] >> 4) & 0x7);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            // Reads the same bits as HPF, so a model with both features gets both fields from one
            // code.
            this.crossover = Crossover.map.get((payload[0] >> 1) & 0x7);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            this.forceMono = ((payload[0] >> 4) & 0x1) == 0x1;
        }
        this.lcdBackLightOn = ((payload[0] >> 7) & 0x1) == 0x1;
    }

    @Override
    public byte[] convertToBytes() {
        byte[] result = new byte[1];
        // phaseInvert must be non-null; its code, 0 or 1, goes into bit 0 without a shift.
        byte phase = (byte) phaseInvert.intValue;
        byte crossoverOrHpf = 0x0;
        byte logoOrMonoSumming = 0x0;
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            crossoverOrHpf = (byte) (hpfSetting.intValue << 1);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Logo)) {
            logoOrMonoSumming = (byte) (logoSetting.intValue << 4);
        }
        // Checked after HPF, so for a model with both features the crossover code overwrites the
        // HPF bits; likewise MonoSumming, checked below, overwrites Logo.
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            crossoverOrHpf = (byte) (crossover.intValue << 1);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            logoOrMonoSumming = (byte) ((forceMono ? 0x1 : 0x0) << 4);
        }
        // Shifting 1 left by 7 gives 128, which becomes -128 as a byte; OR-ing it in still sets
        // bit 7.
        byte backlight = (byte) ((lcdBackLightOn ? 0x1 : 0x0) << 7);
        // Degree180, a Hertz120 crossover, mono and backlight on combine as 0x01 | 0x04 | 0x10 |
        // 0x80 = 0x95.
        result[0] = (byte) (phase | crossoverOrHpf | logoOrMonoSumming | backlight);
        return result;
    }

    /**
     * Formats a backlight flag as the label On or Off.
     */
    public static String isLcdBackLightOnString(boolean lcdBacklight) {
        return lcdBacklight ? "On" : "Off";
    }
    /**
     * Formats the mono flag as the label Mono or Stereo.
     */
    public static String isMonoSummingOnString(boolean monoSumming) {
        return monoSumming ? "Mono" : "Stereo";
    }

    public PhaseInvert getPhaseInvert() {
        return phaseInvert;
    }

    public void setPhaseInvert(PhaseInvert phaseInvert) {
        this.phaseInvert = phaseInvert;
    }

    public Crossover getCrossover() {
        return crossover;
    }

    public void setCrossover(Crossover crossover) {
        this.crossover = crossover;
    }

    public HPFSetting getHpfSetting() {
        return hpfSetting;
    }

    public void setHpfSetting(HPFSetting hpfSetting) {
        this.hpfSetting = hpfSetting;
    }

    public LogoSetting getLogoSetting() {
        return logoSetting;
    }

    public void setLogoSetting(LogoSetting logoSetting) {
        this.logoSetting = logoSetting;
    }

    public boolean isForceMono() {
        return forceMono;
    }

    public void setForceMono(boolean forceMono) {
        this.forceMono = forceMono;
    }

    public boolean isLcdBackLightOn() {
        return lcdBackLightOn;
    }

    public void setLcdBackLightOn(boolean lcdBackLightOn) {
        this.lcdBackLightOn = lcdBackLightOn;
    }

    public enum PhaseInvert {
        Degrees0(0x0, "0"),
        Degree180(0x1, "180");

        public int intValue;
        /**
         * Display label such as 180; intValue is what goes into the byte.
         */
        public String name;
        /**
         * Filled in the static block after all constants exist, mapping each wire code to its
         * constant.
         */
        public static Map<Integer, PhaseInvert> map = new HashMap<>();

        static {
            for (PhaseInvert one : PhaseInvert.values()) {
                map.put(one.intValue, one);
            }
        }

        PhaseInvert(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }
    }

    /**
     * Wire codes 0 to 3 select the crossover point.
     */
    public enum Crossover {
        Hertz80(0x0, "80Hz"),
        Hertz100(0x1, "100Hz"),
        Hertz120(0x2, "120Hz"),
        Hertz150(0x3, "150Hz");

        public int intValue;
        public String name;
        public static Map<Integer, Crossover> map = new HashMap<>();

        static {
            for (Crossover one : Crossover.values()) {
                map.put(one.intValue, one);
            }
        }

        Crossover(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }
    }

    /**
     * Code 0 is Off, so each frequency code here is one higher than the matching Crossover code:
     * 80Hz is 1 here and 0 there.
     */
    public enum HPFSetting {
        Off(0x0, "Off"),
        Hertz80(0x1, "80Hz"),
        Hertz100(0x2, "100Hz"),
        Hertz120(0x3, "120Hz");

        public int intValue;
        public String name;
        public static Map<Integer, HPFSetting> map = new HashMap<>();

        static {
            for (HPFSetting one : HPFSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        HPFSetting(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }
    }

    /**
     * Only three codes exist, so logo values 3 to 7 from the byte parse to null.
     */
    public enum LogoSetting {
        Off(0x0, "Off"),
        On(0x1, "On"),
        Limit(0x2, "Limit");

        public int intValue;
        public String name;
        public static Map<Integer, LogoSetting> map = new HashMap<>();

        static {
            for (LogoSetting one : LogoSetting.values()) {
                map.put(one.intValue, one);
            }
        }

        LogoSetting(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }
    }
}

/*
 * Maps the one-byte DFU speaker state to the SpeakerState enum through the enum's value lookup
 * table, and turns the enum back into that byte.
 */
package com.valtanix.behringer.models.packet_payloads;

import java.util.HashMap;
import java.util.Map;

/**
 * One byte: the speaker's state in DFU mode. It reports Busy until it is ready for firmware data.
 */
public class SpeakerStatePayload implements PacketPayload {
    public static String TAG = "SpeakerStatePayload";

    private SpeakerState speakerState;

    public SpeakerStatePayload(byte[] payload) {
        // The byte is looked up unsigned, and any byte other than 0 or 1 finds no entry, which
        // leaves speakerState null.
        this.speakerState = SpeakerState.map.get(payload[0] & 0xFF);
    }

    @Override
    public byte[] convertToBytes() {
        return new byte[] {(byte) speakerState.intValue};
    }

    public SpeakerState getSpeakerState() {
        return speakerState;
    }

    public enum SpeakerState {
        Success(0x0),
        Busy(0x1);

        public int intValue;
        /**
         * The static block fills this from values(), so every constant's intValue finds it, and a
         * new constant needs no other change.
         */
        public static Map<Integer, SpeakerState> map = new HashMap<>();

        static {
            for (SpeakerState state : SpeakerState.values()) {
                map.put(state.intValue, state);
            }
        }

        SpeakerState(int intValue) {
            this.intValue = intValue;
        }
    }
}

package com.meldavik.camera.driver.meldavik.util;

import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.AlarmStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayStates;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple utility class for processing {@link AlarmStates} and {@link RelayStates} into IOState objects.
 */
public class IOUtil {

    private static final Logger LOG  = LoggerFactory.getLogger(IOUtil.class);

    private IOUtil() {
    }


    /**
     * Decodes the four base64 bitmaps of an alarm block and returns one entry for each alarm that
     * is both enabled and changed. Invalid base64 throws IllegalArgumentException.
     */
    public static ImmutableList<Pair<Integer, IOState>> processAlarmStates(AlarmStates alarmStates) {

        int offset = alarmStates.getOffset();
        int length = alarmStates.getLength();

        byte[] decodedStateOne = BaseEncoding.base64().decode(alarmStates.getState1());
        byte[] decodedStateTwo = BaseEncoding.base64().decode(alarmStates.getState2());
        byte[] decodedChanged = BaseEncoding.base64().decode(alarmStates.getChanged());
        byte[] decodedEnabled = BaseEncoding.base64().decode(alarmStates.getEnabled());

        return getIOStates(decodedStateOne, decodedStateTwo, decodedChanged, decodedEnabled, length, offset);
    }

    public static ImmutableList<Pair<Integer, IOState>> processRelayStates(RelayStates relayStates) {

        // The relay offset is a string and is parsed here, so a non-numeric value throws
        // NumberFormatException.
        int offset = Integer.parseInt(relayStates.getOffset());
        int length = relayStates.getLength();

        byte[] decodedStateOne = BaseEncoding.base64().decode(relayStates.getState1());
        byte[] decodedStateTwo = BaseEncoding.base64().decode(relayStates.getState2());
        byte[] decodedChanged = BaseEncoding.base64().decode(relayStates.getChanged());
        byte[] decodedEnabled = BaseEncoding.base64().decode(relayStates.getEnabled());

        return getIOStates(decodedStateOne, decodedStateTwo, decodedChanged, decodedEnabled, length, offset);
    }

    protected static ImmutableList<Pair<Integer, IOState>> getIOStates(byte[] stateOne, byte[] stateTwo,
            byte[] changed, byte[] enabled, int length, int offset) {

        ImmutableList.Builder<Pair<Integer, IOState>> builder = ImmutableList.builder();

        for (int relayId = 0; relayId < length; relayId++) {

            // Eight IDs share a byte, least significant bit first: ID 10 maps to byte 1 with mask
            // 0x04. The bitmaps start at the block, so relayId counts from its first bit.
            int index = relayId / 8;
            int bitPos = relayId % 8;
            int val = 0x01;
            val = val << bitPos;

            // Each bitmap must hold the byte for every ID below length, or this throws
            // ArrayIndexOutOfBoundsException. IDs that are disabled or unchanged are left out of
            // the list, not reported as inactive.
            if ((enabled[index] & val) != 0 && (changed[index] & val) != 0) {

                // state1 bit contributes 1, state2 bit contributes 2
                int state = 0;
                state += (stateOne[index] & val) != 0 ? 1 : 0;
                state += (stateTwo[index] & val) != 0 ? 2 : 0;

                IOState alarmState = IOState.INACTIVE;
                // Only state2 set means active and neither bit set means inactive. Only state1
                // set, or both set, gives UNKNOWN.
                switch (state) {
                case 0:
                    alarmState = IOState.INACTIVE;
                    break;
                case 2:
                    alarmState = IOState.ACTIVE;
                    break;
                default:
                    alarmState = IOState.UNKNOWN;

                }
                LOG.debug("Alarm (active: {}) alarmIdValue: {}", alarmState, offset * 8 + relayId);
                // The offset counts bytes, so the reported ID is the number in the whole array:
                // eight per offset byte plus the local position.
                builder.add(Pair.of(offset * 8 + relayId, alarmState));
            }
        }
        return builder.build();
    }
}

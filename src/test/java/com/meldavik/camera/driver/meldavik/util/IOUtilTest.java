/*
 * Checks IOUtil's decoding of relay and alarm state blocks into pairs of id and IOState, listed in
 * ascending id order.
 */
package com.meldavik.camera.driver.meldavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.AlarmStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayStates;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/**
 * The alarm and relay states the array services answer: four base64 bitmaps, eight ids a byte,
 * least significant bit first.
 */
class IOUtilTest {

    @Test
    void enabledChangedBitsGiveTheirStateAndOffsetBytesMoveTheIds() {
        // Relays 0-4: 0 active (state2), 1 inactive, 2 and 3 unknown (state1, both), 4 disabled.
        RelayStates relays = new RelayStates();
        // Relays take their offset as a string, alarms as an int.
        relays.setOffset("0");
        relays.setLength(5);
        relays.setState1("DA==");
        relays.setState2("CQ==");
        relays.setChanged("Hw==");
        relays.setEnabled("Dw==");
        // The disabled relay is left out of the result entirely rather than given a state.
        assertEquals(ImmutableList.of(Pair.of(0, IOState.ACTIVE), Pair.of(1, IOState.INACTIVE), Pair.of(2, IOState.UNKNOWN),
                Pair.of(3, IOState.UNKNOWN)), IOUtil.processRelayStates(relays));

        // A block at byte offset 1 holds alarms 8 on; unchanged ones are left out.
        AlarmStates alarms = new AlarmStates();
        alarms.setOffset(1);
        alarms.setLength(3);
        alarms.setState1("AA==");
        alarms.setState2("BA==");
        alarms.setChanged("BQ==");
        alarms.setEnabled("Bw==");
        // Each id is offset × 8 plus the bit position: ids 8 and 10 are bits 0 and 2 of the byte
        // at offset 1, and the unchanged bit 1 gives nothing.
        assertEquals(ImmutableList.of(Pair.of(8, IOState.INACTIVE), Pair.of(10, IOState.ACTIVE)), IOUtil.processAlarmStates(alarms));
    }
}

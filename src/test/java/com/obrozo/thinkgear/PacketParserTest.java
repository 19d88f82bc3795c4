/*
 * Tests f by feeding hand-built packets one byte at a time. Each test checks both what a(byte)
 * returns and which messages reach a Handler on the main looper. The Handler copies each message
 * it handles into posted. Those messages are only handled when handle() runs the looper, so
 * asserts on posted must come after that call. Checksums are worked out by hand, or in the test,
 * as ~sum & 0xFF.
 */
package com.obrozo.thinkgear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    private final List<Message> posted = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            posted.add(Message.obtain(msg));
        }
    };

    /** Feeds the bytes; returns what a(byte) gave for each. */
    private static List<Integer> feed(f parser, int... bytes) {
        List<Integer> results = new ArrayList<>();
        for (int b : bytes)
            results.add(parser.a((byte) b));
        return results;
    }

    private void handle() {
        // Robolectric's paused main looper holds sent messages until idle() runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returnsFiveExactlyWhenAPacketCompletes() {
        // The payload 04 3C sums to 0x40, so the checksum is 0xBF. Only the sixth byte completes
        // the packet.
        List<Integer> results = feed(new f(null, handler, true), 0xAA, 0xAA, 0x02, 0x04, 0x3C, 0xBF);
        assertEquals(5, (int) results.get(5));
        assertTrue(results.subList(0, 5).stream().allMatch(r -> r < 5));
        handle();
        assertEquals(1, posted.size());
        assertEquals(TGDevice.MSG_ATTENTION, posted.get(0).what);
        assertEquals(60, posted.get(0).arg1);
    }

    @Test
    public void eachRowGivesItsMessageAndUnknownRowsAreSkipped() {
        f parser = new f(null, handler, true);
        // The rows in order are poor signal 200, meditation 40, blink 80, three rows the parser
        // must skip, raw FF FE, and a 24-byte power row. That makes 46 bytes in all, which is
        // under the 0xAA length limit.
        int[] payload = {0x02, 0xC8, 0x05, 0x28, 0x16, 0x50,
                0x55, 0x04, 0x11, // attention at an extended level: not a known code
                0x06, 0x07, // unknown one-byte code
                0x90, 0x03, 0x01, 0x02, 0x03, // unknown multi-byte code
                0x80, 0x02, 0xFF, 0xFE,
                0x83, 0x18, 0x01, 0x11, 0x70, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7,
                0xFF, 0xFF, 0xFF};
        int sum = 0;
        int[] bytes = new int[payload.length + 4];
        bytes[0] = 0xAA;
        bytes[1] = 0xAA;
        bytes[2] = payload.length;
        for (int k = 0; k < payload.length; k++) {
            bytes[k + 3] = payload[k];
            // The sum can pass 255, so only the low byte of ~sum is written as the checksum.
            sum += payload[k];
        }
        bytes[bytes.length - 1] = ~sum & 0xFF;
        assertEquals(5, (int) feed(parser, bytes).get(bytes.length - 1));
        handle();

        // Exactly five messages are expected: the three single-byte rows, raw, and power. The
        // extended row, the unknown one-byte row and the unknown multi-byte row give none.
        assertEquals(5, posted.size());
        int[][] single = {{TGDevice.MSG_POOR_SIGNAL, 200}, {TGDevice.MSG_MEDITATION, 40},
                {TGDevice.MSG_BLINK, 80}, {TGDevice.MSG_RAW_DATA, -2}};
        for (int k = 0; k < single.length; k++) {
            assertEquals(single[k][0], posted.get(k).what);
            assertEquals(single[k][1], posted.get(k).arg1);
        }
        assertEquals(TGDevice.MSG_EEG_POWER, posted.get(4).what);
        TGEegPower power = (TGEegPower) posted.get(4).obj;
        int[] values = {power.delta, power.theta, power.lowAlpha, power.highAlpha, power.lowBeta,
                power.highBeta, power.lowGamma, power.midGamma};
        // 01 11 70 is 70000, and FF FF FF is 0xFFFFFF.
        assertEquals(List.of(70000, 2, 3, 4, 5, 6, 7, 0xFFFFFF),
                java.util.Arrays.stream(values).boxed().toList());
    }

    @Test
    public void wrongChecksumDropsThePacket() {
        f parser = new f(null, handler, true);
        // 0xBE is one below the right checksum, 0xBF, so nothing is posted. The next packet, 05
        // 28, sums to 0x2D, so its checksum is 0xD2, and it parses from a fresh sync.
        assertTrue(feed(parser, 0xAA, 0xAA, 0x02, 0x04, 0x3C, 0xBE).stream().allMatch(r -> r < 5));
        assertEquals(5, (int) feed(parser, 0xAA, 0xAA, 0x02, 0x05, 0x28, 0xD2).get(5));
        handle();
        assertEquals(1, posted.size());
        assertEquals(TGDevice.MSG_MEDITATION, posted.get(0).what);
    }

    @Test
    public void strayBytesAndTooLongALengthMakeItLookForSyncAgain() {
        f parser = new f(null, handler, true);
        // a stray byte between the sync bytes, then a length over 169, then a third sync byte
        List<Integer> results = feed(parser, 0x04, 0xAA, 0x3C, 0xAA, 0xAA, 0xAB, 0x02, 0x04, 0x3C,
                0xBF, 0xAA, 0xAA, 0xAA, 0x02, 0x04, 0x3C, 0xBF);
        assertEquals(1, results.stream().filter(r -> r == 5).count());
        assertEquals(5, (int) results.get(results.size() - 1));
        handle();
        assertEquals(1, posted.size());
    }

    @Test
    public void rawSamplesOnlyWhenAskedForAndNothingWithoutHandler() {
        // The only row is raw, 80 02 FF FE. The payload sums to 0x27F, and its low byte 0x7F
        // inverts to 0x80.
        int[] raw = {0xAA, 0xAA, 0x04, 0x80, 0x02, 0xFF, 0xFE, 0x80};
        // Both parsers still return 5, because a valid packet completes whether or not a message
        // can be posted.
        assertEquals(5, (int) feed(new f(null, handler, false), raw).get(7));
        assertEquals(5, (int) feed(new f(null, null, true), raw).get(7));
        handle();
        assertTrue(posted.isEmpty());
    }
}

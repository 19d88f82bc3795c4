/*
 * Turns the headset's byte stream into Handler messages. a(byte) is a state machine that fills the
 * payload buffer and keeps a running sum, and it checks the checksum byte against that sum. When
 * the checksum matches, postRows() walks the payload row by row, and post() turns each known
 * level-0 code into a message. All state carries over between calls, so bytes must be fed in
 * stream order and the calls must not overlap.
 */
package com.obrozo.thinkgear;

import android.os.Handler;

/**
 * Parses the headset's packets, one byte at a time:
 * 0xAA 0xAA PLENGTH PAYLOAD[PLENGTH] CHKSUM, where CHKSUM is the inverted low byte of the payload's
 * sum. Each row of a checked payload is posted to the Handler, if there is one.
 */
final class f {

    private Handler handler;
    private boolean rawEnabled;

    // 0, 1: sync bytes seen; 2: expecting the length; 3: in the payload; 4: expecting the checksum
    private int state;
    /**
     * The length byte must be below 0xAA, so the largest payload is 0xA9, which is 169 bytes.
     */
    private byte[] payload = new byte[169];
    private int payloadLength;
    private int received;
    /**
     * Only the low byte of the sum is compared, so it does not matter when the sum grows past 255.
     */
    private int sum;

    f(TGDevice tgDevice, Handler handler, boolean rawEnabled) {
        this.handler = handler;
        this.rawEnabled = rawEnabled;
    }

    /**
     * Takes one byte of the stream. Returns 5 when it completes a packet whose checksum is right,
     * else the parser's state, which is below 5.
     */
    int a(byte value) {
        int v = value & 0xFF;
        switch (state) {
            case 0:
            case 1:
                // A non-0xAA byte in state 1 drops back to state 0, not state 1, so two fresh 0xAA
                // bytes are needed again.
                state = v == 0xAA ? state + 1 : 0;
                break;
            case 2:
                // A byte of 0xAA here counts as one more sync byte and leaves the state at 2, so
                // any run of sync bytes is accepted. A byte such as 0xAB restarts the search for
                // sync.
                if (v > 0xAA) {
                    state = 0;
                } else if (v < 0xAA) {
                    payloadLength = v;
                    received = 0;
                    sum = 0;
                    // A zero length goes straight to the checksum. That checksum must then be
                    // 0xFF, because ~0 & 0xFF is 0xFF.
                    state = payloadLength == 0 ? 4 : 3;
                }
                break;
            case 3:
                // The signed byte is what gets stored. received never passes payloadLength, which
                // is at most 169, so the index stays inside the buffer.
                payload[received++] = value;
                sum += v;
                if (received == payloadLength)
                    state = 4;
                break;
            case 4:
                state = 0;
                // The state is reset before the compare, so the next byte looks for sync either
                // way, and a mismatch returns 0 without posting. Example: the payload 04 3C sums
                // to 0x40, and ~0x40 & 0xFF is 0xBF.
                if ((~sum & 0xFF) == v) {
                    postRows();
                    return 5;
                }
                break;
        }
        return state;
    }

    /**
     * Posts each row of the payload: any 0x55 bytes (the extended-code level), a code, then one
     * value byte below code 0x80, else a length byte and that many bytes. Only level-0 codes
     * are known; others are skipped by their length.
     */
    private void postRows() {
        int k = 0;
        while (k < payloadLength) {
            int level = 0;
            while (k < payloadLength && payload[k] == 0x55) {
                level++;
                k++;
            }
            // A payload that ends in 0x55 bytes or in the middle of a row drops only that last
            // row. Rows before it have already been posted.
            if (k >= payloadLength)
                return;
            int code = payload[k++] & 0xFF;
            int length = 1;
            // Codes from 0x80 up carry their own length byte. For example, 80 02 FF FE is code
            // 0x80 with the two value bytes FF FE.
            if (code >= 0x80) {
                if (k >= payloadLength)
                    return;
                length = payload[k++] & 0xFF;
            }
            if (k + length > payloadLength)
                return;
            // Rows with a 0x55 prefix, and all rows when there is no handler, are still stepped
            // over by their length, so the walk stays aligned on row boundaries.
            if (level == 0 && handler != null)
                post(code, k, length);
            k += length;
        }
    }

    /**
     * Any code without a case here posts nothing. That includes 0x01 and every unknown code.
     */
    private void post(int code, int k, int length) {
        switch (code) {
            case TGDevice.MSG_POOR_SIGNAL:
            case TGDevice.MSG_ATTENTION:
            case TGDevice.MSG_MEDITATION:
            case TGDevice.MSG_BLINK:
                // The value goes out unsigned as arg1. For example, 0x3C gives 60 and 0xC8 gives
                // 200.
                handler.obtainMessage(code, payload[k] & 0xFF, 0).sendToTarget();
                break;
            case TGDevice.MSG_RAW_DATA:
                // The two bytes form a signed big-endian 16-bit sample. For FF FE, the shift and
                // the or give 0xFFFFFFFE, and the short cast keeps -2.
                if (rawEnabled && length == 2)
                    handler.obtainMessage(code, (short) ((payload[k] << 8) | (payload[k + 1] & 0xFF)), 0)
                            .sendToTarget();
                break;
            case TGDevice.MSG_EEG_POWER:
                // 24 bytes is eight 3-byte values, so a 0x83 row of any other length is skipped.
                if (length == 24) {
                    TGEegPower power = new TGEegPower();
                    power.delta = threeBytes(k);
                    power.theta = threeBytes(k + 3);
                    power.lowAlpha = threeBytes(k + 6);
                    power.highAlpha = threeBytes(k + 9);
                    power.lowBeta = threeBytes(k + 12);
                    power.highBeta = threeBytes(k + 15);
                    power.lowGamma = threeBytes(k + 18);
                    power.midGamma = threeBytes(k + 21);
                    handler.obtainMessage(code, power).sendToTarget();
                }
                break;
        }
    }

    // one 3-byte big-endian unsigned value
    private int threeBytes(int k) {
        // For example, 01 11 70 gives 65536 + 4352 + 112 = 70000. The result is at most 0xFFFFFF,
        // so it is never negative.
        return (payload[k] & 0xFF) << 16 | (payload[k + 1] & 0xFF) << 8 | (payload[k + 2] & 0xFF);
    }
}

package com.obrozo.thinkgear;

import android.os.Handler;

/**
 * Parses the headset's packets, one byte at a time:
 * 0xAA 0xAA PLENGTH PAYLOAD[PLENGTH] CHKSUM, where CHKSUM is the inverted low byte of the payload's
 * sum. Each row of a checked payload is posted to the Handler, if there is one.
 */
final class f {

    private Handler a;
    private boolean b;

    // 0, 1: sync bytes seen; 2: expecting the length; 3: in the payload; 4: expecting the checksum
    private int c;
    private byte[] d = new byte[169];
    private int e;
    private int g;
    private int h;

    f(TGDevice tgDevice, Handler handler, boolean rawEnabled) {
        a = handler;
        b = rawEnabled;
    }

    /**
     * Takes one byte of the stream. Returns 5 when it completes a packet whose checksum is right,
     * else the parser's state, which is below 5.
     */
    int a(byte value) {
        int v = value & 0xFF;
        switch (c) {
            case 0:
            case 1:
                c = v == 0xAA ? c + 1 : 0;
                break;
            case 2:
                if (v > 0xAA) {
                    c = 0;
                } else if (v < 0xAA) {
                    e = v;
                    g = 0;
                    h = 0;
                    c = e == 0 ? 4 : 3;
                }
                break;
            case 3:
                d[g++] = value;
                h += v;
                if (g == e)
                    c = 4;
                break;
            case 4:
                c = 0;
                if ((~h & 0xFF) == v) {
                    a();
                    return 5;
                }
                break;
        }
        return c;
    }

    /**
     * Posts each row of the payload: any 0x55 bytes (the extended-code level), a code, then one
     * value byte below code 0x80, else a length byte and that many bytes. Only level-0 codes
     * are known; others are skipped by their length.
     */
    private void a() {
        int k = 0;
        while (k < e) {
            int level = 0;
            while (k < e && d[k] == 0x55) {
                level++;
                k++;
            }
            if (k >= e)
                return;
            int code = d[k++] & 0xFF;
            int length = 1;
            if (code >= 0x80) {
                if (k >= e)
                    return;
                length = d[k++] & 0xFF;
            }
            if (k + length > e)
                return;
            if (level == 0 && a != null)
                a(code, k, length);
            k += length;
        }
    }

    private void a(int code, int k, int length) {
        switch (code) {
            case TGDevice.MSG_POOR_SIGNAL:
            case TGDevice.MSG_ATTENTION:
            case TGDevice.MSG_MEDITATION:
            case TGDevice.MSG_BLINK:
                a.obtainMessage(code, d[k] & 0xFF, 0).sendToTarget();
                break;
            case TGDevice.MSG_RAW_DATA:
                if (b && length == 2)
                    a.obtainMessage(code, (short) ((d[k] << 8) | (d[k + 1] & 0xFF)), 0)
                            .sendToTarget();
                break;
            case TGDevice.MSG_EEG_POWER:
                if (length == 24) {
                    TGEegPower power = new TGEegPower();
                    power.delta = b(k);
                    power.theta = b(k + 3);
                    power.lowAlpha = b(k + 6);
                    power.highAlpha = b(k + 9);
                    power.lowBeta = b(k + 12);
                    power.highBeta = b(k + 15);
                    power.lowGamma = b(k + 18);
                    power.midGamma = b(k + 21);
                    a.obtainMessage(code, power).sendToTarget();
                }
                break;
        }
    }

    // one 3-byte big-endian unsigned value
    private int b(int k) {
        return (d[k] & 0xFF) << 16 | (d[k + 1] & 0xFF) << 8 | (d[k + 2] & 0xFF);
    }
}

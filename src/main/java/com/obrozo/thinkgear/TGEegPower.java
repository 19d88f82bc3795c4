/*
 * A plain holder that f fills from a 24-byte 0x83 row and posts as a message's obj.
 */
package com.obrozo.thinkgear;

/**
 * The eight EEG band powers of one 0x83 row, in the order the headset sends them.
 */
public class TGEegPower {

    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int midGamma;
}

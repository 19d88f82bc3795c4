/*
 * Holds one headset connection's state and the Handler that its messages go to. connect() reads
 * the adapter's bonded devices; if there are any, it posts the connecting state and starts a new a
 * on them. m() takes a socket, sets the streaming flag, starts a b on that socket and then posts
 * the connected state. Every state change passes through b(int), which stores the state and then
 * posts it. b() and c() let the rest of the package read the streaming and started flags.
 */
package com.obrozo.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth EEG headset. connect() has a.java find the bonded device whose stream parses, then
 * b.java reads that stream and posts each reading to the Handler given here.
 */
public class TGDevice {

    /**
     * These values travel as arg1 of a MSG_STATE_CHANGE message, and getState() returns the last
     * one that b(int) stored.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_NOT_FOUND = 4;
    public static final int STATE_NOT_PAIRED = 5;

    /**
     * Message kinds. A reading's message is the code of its row in the headset's packets.
     */
    public static final int MSG_STATE_CHANGE = 0x01;
    public static final int MSG_POOR_SIGNAL = 0x02;
    public static final int MSG_ATTENTION = 0x04;
    public static final int MSG_MEDITATION = 0x05;
    public static final int MSG_BLINK = 0x16;
    public static final int MSG_RAW_DATA = 0x80;
    public static final int MSG_EEG_POWER = 0x83;
    /**
     * No parser switch can reach 0x100, because a row code is a single byte of at most 0xFF.
     */
    public static final int MSG_RAW_MULTI = 0x100;

    /**
     * Serial port service UUID.
     */
    static final UUID a = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The field b and the method b(int) share a name, which Java allows because fields and methods
     * are kept apart. The field may be null, and b(int) checks it before posting.
     */
    Handler b;
    BluetoothAdapter h;
    OutputStream i;
    BluetoothDevice j;

    /**
     * The field is volatile so that getState() called on another thread sees the last value b(int)
     * wrote.
     */
    private volatile int state = STATE_IDLE;
    // thread validating the bonded devices, and thread reading the connected one
    private a connectThread;
    private b connectedThread;
    private BluetoothSocket socket;
    // whether raw samples are posted
    private boolean rawEnabled;
    // streaming not stopped; start() called
    private volatile boolean streaming;
    private volatile boolean started;

    public TGDevice(BluetoothAdapter adapter, Handler handler) {
        h = adapter;
        b = handler;
    }

    /**
     * Looks for the headset among the bonded devices; the raw flag decides whether raw samples
     * are posted once connected.
     */
    public void connect(boolean rawEnabled) {
        // A null or empty set ends connect() here with STATE_NOT_PAIRED and starts no thread. In
        // that case rawEnabled keeps its earlier value.
        Set<BluetoothDevice> devices = h.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            b(STATE_NOT_PAIRED);
            return;
        }
        // The raw flag is stored before the thread starts, so m() reads this call's value when it
        // builds the reading thread.
        this.rawEnabled = rawEnabled;
        b(STATE_CONNECTING);
        connectThread = new a(this, devices);
        connectThread.start();
    }

    public void start() {
        started = true;
    }

    /**
     * close() posts no state, so getState() keeps whatever was last stored. An IOException from
     * closing the socket is swallowed.
     */
    public void close() {
        if (connectThread != null)
            connectThread.a();
        if (connectedThread != null)
            connectedThread.a();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Called by a.java with the socket of the device that validated.
     */
    void m(BluetoothSocket socket) {
        // The streaming flag is set before the reading thread starts, so b() already returns true
        // when that thread runs. STATE_CONNECTED is posted last.
        this.socket = socket;
        f(true);
        connectedThread = new b(this, socket, rawEnabled);
        connectedThread.start();
        b(STATE_CONNECTED);
    }

    /**
     * The state is stored before the message is sent, so getState() already matches when the
     * message is handled. f.post has no case for 0x01, so a message whose what is 1 only ever
     * comes from here.
     */
    void b(int state) {
        this.state = state;
        if (b != null)
            b.obtainMessage(MSG_STATE_CHANGE, state, 0).sendToTarget();
    }

    boolean b() {
        return streaming;
    }

    boolean c() {
        return started;
    }

    void f(boolean streaming) {
        this.streaming = streaming;
    }
}

package com.obrozo.thinkgear;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

/**
 * Tries each device in b in turn and keeps the first whose stream parses successfully within the
 * timeout.
 */
final class a extends Thread {

    private TGDevice g;
    private BluetoothSocket c;
    private Set b;
    private InputStream e;
    private f d;

    private int f;

    // set by a(): the devices after the current one are not tried
    private volatile boolean cancelled;

    /**
     * Validation window per device, in milliseconds, compared against System.currentTimeMillis.
     */
    private int a = 5000;

    public a(TGDevice tgDevice, Set devices) {

        super();
        this.g = tgDevice;
        this.b = devices;

        // Build.VERSION.SDK is a string; the parsed level picks the socket factory below.
        f = Integer.valueOf(Build.VERSION.SDK);
        Log.v("TGDevice", "Android API version: " + f);

        // parser used only to validate the data coming from each candidate device
        d = new f(tgDevice, null, false);

    }

    /**
     * Closing the socket from another thread makes a blocking connect or read fail with
     * IOException.
     */
    public void a() {
        cancelled = true;
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
        }
    }

    public void run() {

        Log.v("TGDevice", "Begin ConnectThread");
        setName("ConnectThread");

        // cancel ongoing discovery
        if (g.h.isDiscovering())
            g.h.cancelDiscovery();

        // iterate through each device to determine if valid
        for (Iterator iter = b.iterator(); iter.hasNext() && !cancelled; ) {

            BluetoothDevice device = (BluetoothDevice) iter.next();
            Log.d("TGDevice", "Trying to connect to: " + device.getName());

            // create a socket to the device
            try {


                // The secure RFCOMM call exists from API level 5, the insecure one from level 10.
                if ((f >= Build.VERSION_CODES.ECLAIR) && (f < Build.VERSION_CODES.GINGERBREAD_MR1))
                    c = device.createRfcommSocketToServiceRecord(TGDevice.a);
                else if (f >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    c = device
                            .createInsecureRfcommSocketToServiceRecord(TGDevice.a);
                }

            } catch (IOException e) {
                Log.d("TGDevice", "Error creating socket: " + e);
                continue;
            }

            try {

                c.connect();

            } catch (IOException e) {

                Log.d("TGDevice", "Could not establish a connection with: "
                        + device.getName());
                try {
                    c.close();
                } catch (IOException e2) {
                }
                continue;
            }

            // stream whose data is used to validate the device
            try {
                this.e = c.getInputStream();
            } catch (IOException e) {
                Log.d("TGDevice", "Could not get input stream");
            }

            // create byte array to put input stream data
            byte[] input = new byte[1];

            // A value to keep track of whether device is parsed successfully
            int result = 0;

            // grab tick value
            long startTick = System.currentTimeMillis();

            // The timeout is checked only after read returns, so a blocking read can overrun it.
            do {

                try {

                    this.e.read(input);
                    result = d.a(input[0]);

                } catch (IOException e) {
                    // a closed or broken socket fails the check of this device
                    break;
                }

            } while ((result < 5)
                    && (System.currentTimeMillis() - startTick < a));

            // if successful (result == 5) then set this device and boot up
            if (result == 5) {

                // The open socket is handed to g.m and the remaining devices are not tried.
                g.j = device;
                g.m(c);
                return;
            }

            // if it gets here, then validation unsuccessful
            Log.d("TGDevice", device.getName() + " is not a valid device.");
            try {
                c.close();
            } catch (IOException e) {
            }

            // next device
        }

        // if it got all the way here, then no valid device was found
        g.b(TGDevice.STATE_NOT_FOUND);
    }
}

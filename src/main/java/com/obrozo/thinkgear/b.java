package com.obrozo.thinkgear;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the connected socket one byte at a time and feeds each byte to the parser.
 */
final class b extends Thread {

	private TGDevice d;
	private BluetoothSocket a;
	private InputStream b;
	private f c;

	public b(TGDevice tgDevice, BluetoothSocket socket,
			boolean rawEnabled) {

		super();
		this.d = tgDevice;
		this.a = socket;
		c = new f(tgDevice, tgDevice.b, rawEnabled);

	}

	public void a() {

		d.f(false);

	}

	public void run() {

		Log.v("TGDevice", "Begin ConnectedThread");

		setName("ConnectedThread");

		try {

			b = a.getInputStream();
			d.i = a.getOutputStream();

			byte[] input = new byte[1];

			// While d.c() is false nothing is read and the loop only re-checks d.b().
			do {

				// only read/parse data if stream is not paused
				if (d.c()) {

					b.read(input);
					c.a(input[0]);

				}

				// keep going until streaming has been flagged to stop
			} while (d.b());

			// clean up after stop called
			b.close();

		} catch (IOException e) {

			// called if the socket fails while streaming
			d.b(TGDevice.STATE_DISCONNECTED);

		} finally {

			try {

				a.close();

			} catch (IOException e) {
			}
		}

	}

}

// Stand-in for the EEG headset, a device that is not rebuilt here. Under Robolectric it turns the
// shadow Bluetooth adapter on and bonds one device; when the app asks that device for an RFCOMM
// socket, it hands the socket back and, on its own thread, writes one packet in the headset's
// format (0xAA 0xAA length payload checksum) per line of a readings file into the socket's input,
// about 2 ms apart, from the top again at the end, until the socket is closed.
package headset;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class Headset extends ShadowBluetoothDevice {

    /** Packets the headset sends, or null when it sends nothing by itself. */
    private static volatile List<byte[]> packets;

    /** The last socket the app asked for. */
    public static volatile BluetoothSocket socket;

    @RealObject
    private BluetoothDevice device;

    /**
     * Turns the adapter on and bonds the headset, which will send the readings file's lines (or
     * nothing, when the file is null).
     */
    public static void pair(String readingsFile) throws IOException {
        packets = null;
        if (readingsFile != null) {
            List<byte[]> read = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(readingsFile))) {
                if (!line.isBlank())
                    read.add(packet(line.trim().split("\\s+")));
            }
            packets = read;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(headset).setName("EEG headset");
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
    }

    /** One packet for a line such as "attention 60", "raw -2" or "power 1 2 3 4 5 6 7 8". */
    static byte[] packet(String[] line) {
        int code;
        switch (line[0]) {
            case "poorSignal": code = 0x02; break;
            case "attention": code = 0x04; break;
            case "meditation": code = 0x05; break;
            case "blink": code = 0x16; break;
            case "raw": code = 0x80; break;
            case "power": code = 0x83; break;
            default: throw new IllegalArgumentException("unknown reading: " + line[0]);
        }
        // bytes a value takes: raw samples 2, band powers 3, the rest 1, all big-endian
        int width = code == 0x80 ? 2 : code == 0x83 ? 3 : 1;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(code);
        if (code >= 0x80)
            payload.write(width * (line.length - 1));
        for (int k = 1; k < line.length; k++) {
            int value = Integer.parseInt(line[k]);
            for (int shift = 8 * (width - 1); shift >= 0; shift -= 8)
                payload.write(value >> shift);
        }
        byte[] body = payload.toByteArray();
        int sum = 0;
        for (byte b : body)
            sum += b & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        // Length counts only the payload, and the checksum is the inverted low byte of its sum:
        // "attention 60" gives payload 04 3C, sum 0x40, checksum 0xBF, so AA AA 02 04 3C BF.
        out.write(body.length);
        out.writeBytes(body);
        out.write(~sum & 0xFF);
        return out.toByteArray();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Runs BluetoothDevice's own method through the reflector so the socket is made as usual
        // rather than by this shadow again.
        BluetoothSocket created = reflector(DeviceReflector.class, device)
                .createInsecureRfcommSocketToServiceRecord(uuid);
        socket = created;
        List<byte[]> sent = packets;
        if (sent != null && !sent.isEmpty())
            new Thread(() -> send(created, sent), "Headset").start();
        return created;
    }

    /** Writes the packets in turn until the socket, once connected, is closed. */
    private static void send(BluetoothSocket created, List<byte[]> sent) {
        // Bytes written to the feeder appear on the socket's input stream, as if the headset sent
        // them.
        OutputStream out = shadowOf(created).getInputStreamFeeder();
        boolean connected = false;
        int next = 0;
        // Keeps writing before the first connect, and stops only once a socket that was connected
        // is no longer connected.
        while (true) {
            if (created.isConnected())
                connected = true;
            else if (connected)
                return;
            try {
                out.write(sent.get(next));
                // wakes the reader at once rather than at its next one-second poll
                out.flush();
                next = (next + 1) % sent.size();
            } catch (IOException e) {
                // no reader yet, or the last one has ended and the next is not reading: try again
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {

        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}

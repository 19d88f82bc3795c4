/*
 * Robolectric tests of the eegID main screen, run with the Headset shadow. Each test opens
 * MainActivity, pairs the shadow with a file of readings when it needs one, and then lets the
 * app's connection and recording threads run. It does this by pumping the main looper in real time
 * through waitFor(). Every text the state label takes is kept in states, so tests can assert the
 * order of connection states. Recording tests read the CSV under external storage and check its
 * columns. Start.stop() is called on the activity after every test that opened one.
 */
package com.renlatia.application.eegID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;

import headset.Headset;
import headset.Start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Headset.class)
public class MainActivityTest {

    /**
     * rows() asserts that the record's first line equals this header. Tests then index columns by
     * position: 0 is the timestamp, 2 raw, 3 volts, 4 attention, 15 the tag and 16 the location.
     */
    private static final String HEADER = "timestampMs,poorSignal,eegRawValue,eegRawValueVolts,"
            + "attention,meditation,blinkStrength,delta,theta,alphaLow,alphaHigh,betaLow,betaHigh,"
            + "gammaLow,gammaMid,tagEvent,location";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<String> states = new ArrayList<>();

    @After
    public void stopThreads() throws Exception {
        // activity stays null in tests that never open the screen, because JUnit builds a new
        // instance for each test.
        if (activity != null)
            Start.stop(activity);
    }

    /**
     * Opens the screen with no headset paired. The state label is watched from the end of onCreate,
     * before the connection thread's first try a second later.
     */
    private void open() {
        // create() runs by itself first, so the watcher added next sees every label change made
        // from start() onward.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.textViewState)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
    }

    /** Pairs the headset stand-in, sending these readings (none: it sends nothing), and opens. */
    private void openPaired(String... readings) throws IOException {
        File file = folder.newFile();
        // Each reading becomes one line of the file. With no readings, pair() gets null instead of
        // a path.
        Files.write(file.toPath(), List.of(readings));
        Headset.pair(readings.length == 0 ? null : file.getPath());
        open();
    }

    private void openConnected(String... readings) throws Exception {
        openPaired(readings);
        // After connected appears, 100 ms more lets the first readings arrive before the test
        // acts.
        assertTrue(waitFor(() -> states.contains("connected"), 10000));
        run(100);
    }

    /** Lets the app run until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // The app's threads run on wall-clock time, so the deadline is real time, and the looper
        // is idled every 10 ms.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Messages posted by the app's threads are only handled when the paused main looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            // The condition is tested before the deadline is, so it is always tried at least once,
            // even when ms is 0.
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }

    private static void run(long ms) throws InterruptedException {
        // A condition that never holds turns waitFor into a pumped wait of ms milliseconds.
        waitFor(() -> false, ms);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The looper is idled so that work posted by the click is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File record() {
        // This must be the same path the app writes to, because sentIntent() compares the shared
        // stream's path with it.
        return new File(Environment.getExternalStorageDirectory(), "eegid/eegIDRecord.csv");
    }

    /** The record's rows, split into their columns. */
    private static List<String[]> rows() throws IOException {
        List<String> lines = Files.readAllLines(record().toPath());
        assertEquals(HEADER, lines.get(0));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size()))
            rows.add(line.split(",", -1));
        return rows;
    }

    /** The ACTION_SEND intent inside the chooser the app started last. */
    private Intent sentIntent() {
        // getNextStartedActivity() takes the intent off the shadow's queue, so each started
        // activity is seen only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(record().getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        return send;
    }

    @Test
    public void mainScreenOpensWithLabelsSpinnersButtonsAndBanner() {
        open();
        assertEquals("eegID", text(R.id.textViewTitle));
        assertEquals("bluetooth adapter found", text(R.id.textViewState));
        assertEquals("Attention:", text(R.id.textViewAttentionLevelLabel));
        assertSame(activity.findViewById(R.id.textViewAttentionLevelLabel).getParent(),
                activity.findViewById(R.id.textViewAttentionLevel).getParent());
        // Each pair is a spinner and its expected item count; first holds each spinner's expected
        // first item.
        int[][] spinners = {{R.id.spinnerRecordingLimit, 16}, {R.id.spinnerRecordInterval, 16},
                {R.id.spinnerTag, 10}};
        String[] first = {"Unlimited", "All", "Tag0"};
        for (int k = 0; k < spinners.length; k++) {
            Spinner spinner = activity.findViewById(spinners[k][0]);
            assertEquals(spinners[k][1], spinner.getCount());
            assertEquals(first[k], spinner.getItemAtPosition(0));
        }
        assertEquals("OFF", text(R.id.buttonGPS));
        assertEquals("Record", text(R.id.buttonRecord));
        assertEquals("Send", text(R.id.buttonSend));
        assertEquals("Exit", text(R.id.buttonExit));
        // The banner must be the ad layout's first child.
        assertTrue(((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void optionsMenuShowsSettings() {
        open();
        // A fresh RoboMenu is passed straight to onCreateOptionsMenu, which must add exactly the
        // settings item.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals(R.id.menu_settings, menu.getItem(0).getItemId());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void connectsToThePairedHeadset() throws Exception {
        openPaired("attention 60");
        assertTrue(waitFor(() -> states.contains("connected"), 10000));
        // connecting must be the first label change the watcher records.
        assertEquals("connecting", states.get(0));
    }

    @Test
    public void reportsNotPairedWithNoBondedDevice() throws Exception {
        open();
        // No pair() call comes before open() here, so the try must end in not paired.
        assertTrue(waitFor(() -> states.contains("not paired"), 5000));
    }

    @Test
    public void reportsNotFoundWhenNoValidPacketComesIn5SecondsOrTheStreamBreaks() throws Exception {
        // With no readings, the only bytes the app gets are the noise written below.
        openPaired();
        BluetoothSocket socket = socket();
        noise(socket);
        long start = System.currentTimeMillis();
        assertTrue(waitFor(() -> states.contains("not found"), 10000));
        // Not found must come only after about 5 s of bytes that never complete a packet, with 100
        // ms allowed for timing.
        assertTrue(System.currentTimeMillis() - start >= 4900);
        assertFalse(states.contains("connected"));
        // the device that failed the check is let go
        assertFalse(socket.isConnected());
        // on the next try, a few bytes that make no packet, then the stream breaks
        assertTrue(waitFor(() -> Headset.socket != socket, 3000));
        // Traced through f: 0x01 stays in state 0, 0xAA moves to state 1, 0x02 drops back to 0,
        // and 0x03 stays there. No packet completes before the writer ends.
        write(Headset.socket, 0x01, 0xAA, 0x02, 0x03);
        // A not found later than the last connecting means the second try has failed too.
        assertTrue(waitFor(() -> states.lastIndexOf("not found") > states.lastIndexOf("connecting"), 3000));
    }

    @Test
    public void reportsDisconnectedWhenTheStreamFailsThenTriesAgain() throws Exception {
        openPaired();
        // one valid packet, then the headset's stream ends
        write(socket(), 0xAA, 0xAA, 0x02, 0x04, 0x3C, 0xBF);
        assertTrue(waitFor(() -> states.contains("disconnected"), 10000));
        assertTrue(states.indexOf("connected") < states.indexOf("disconnected"));
        // A connecting after the disconnected shows that the app tries again by itself.
        assertTrue(waitFor(() -> states.lastIndexOf("connecting") > states.indexOf("disconnected"), 5000));
    }

    /** Writes a byte that starts no packet every 5 ms while the socket is connected (8 s at most). */
    private static void noise(BluetoothSocket socket) throws InterruptedException {
        // The wait for a connection comes first, so the writing loop does not stop on its first
        // check.
        assertTrue(waitFor(socket::isConnected, 2000));
        new Thread(() -> {
            long end = System.currentTimeMillis() + 8000;
            try {
                // The loop stops as soon as the socket is no longer connected, so the app closing
                // the socket ends the noise. The 8 s cap ends it otherwise.
                while (socket.isConnected() && System.currentTimeMillis() < end) {
                    // 0x01 is never 0xAA, so the parser never leaves its first state.
                    shadowOf(socket).getInputStreamFeeder().write(0x01);
                    shadowOf(socket).getInputStreamFeeder().flush();
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
            }
        }).start();
    }

    private static BluetoothSocket socket() throws InterruptedException {
        // Waits up to 5 s for Headset to publish a socket, then returns that socket.
        assertTrue(waitFor(() -> Headset.socket != null, 5000));
        return Headset.socket;
    }

    /** Writes the bytes into the socket's input from a thread that then ends. */
    private static void write(BluetoothSocket socket, int... bytes) throws InterruptedException {
        byte[] data = new byte[bytes.length];
        for (int k = 0; k < bytes.length; k++)
            data[k] = (byte) bytes[k];
        // The writer is joined, so all the bytes are in the socket's input before write() returns.
        Thread writer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(data);
            } catch (IOException e) {
                // The rethrown exception ends only the writer thread and does not reach the test.
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
    }

    @Test
    public void showsTheLiveReadings() throws Exception {
        // power takes eight values, in order from delta to gamma mid.
        openPaired("poorSignal 25", "attention 60", "meditation 40", "blink 80", "raw 2048",
                "power 70000 2 3 4 5 6 7 8");
        // the first line goes to the check of the headset, so poor signal comes last
        assertTrue(waitFor(() -> text(R.id.textViewPoorSignal).equals("25"), 10000));
        assertEquals("60", text(R.id.textViewAttentionLevel));
        assertEquals("40", text(R.id.textViewMeditationLevel));
        assertEquals("80", text(R.id.textViewBlinkStrength));
        assertEquals("2048", text(R.id.textViewEEGRawValue));
        // Worked: 2048 × 1.8 / 4096 / 2000 = 0.00045, which Double.toString writes as 4.5E-4.
        assertEquals("4.5E-4", text(R.id.textViewEEGRawValueVolts));
        int[] powers = {R.id.textViewDelta, R.id.textViewTheta, R.id.textViewAlphaLow,
                R.id.textViewAlphaHigh, R.id.textViewBetaLow, R.id.textViewBetaHigh,
                R.id.textViewGammaLow, R.id.textViewGammaMid};
        String[] expected = {"70000", "2", "3", "4", "5", "6", "7", "8"};
        for (int k = 0; k < powers.length; k++)
            assertEquals(expected[k], text(powers[k]));
    }

    @Test
    public void recordWritesRowsThenStopOffersTheFile() throws Exception {
        openConnected("attention 60", "raw 100", "raw -100");
        click(R.id.buttonRecord);
        assertEquals("Stop", text(R.id.buttonRecord));
        // The limit and interval spinners must be disabled while a recording runs.
        assertFalse(activity.findViewById(R.id.spinnerRecordingLimit).isEnabled());
        assertFalse(activity.findViewById(R.id.spinnerRecordInterval).isEnabled());
        // 300 ms of raw samples, alternating 100 and -100, must give more than ten rows.
        run(300);
        click(R.id.buttonRecord);
        assertEquals("Record", text(R.id.buttonRecord));
        assertTrue(activity.findViewById(R.id.spinnerRecordingLimit).isEnabled());
        assertTrue(activity.findViewById(R.id.spinnerRecordInterval).isEnabled());

        List<String[]> rows = rows();
        assertTrue(rows.size() > 10);
        for (String[] row : rows) {
            assertEquals(17, row.length);
            assertTrue(row[2].equals("100") || row[2].equals("-100"));
            // The expected text uses the same operation order as the app's formula, because a
            // different order can round differently in double.
            assertEquals(Double.toString(Integer.parseInt(row[2]) * 1.8d / 4096 / 2000), row[3]);
        }
        // The last row must carry the latest attention, 60, in column 4.
        assertEquals("60", rows.get(rows.size() - 1)[4]);
        // Stopping the recording must start a share chooser for the record file.
        sentIntent();

        // a record file that cannot be opened starts no recording
        assertTrue(record().delete() && record().mkdir());
        click(R.id.buttonRecord);
        assertEquals("Record", text(R.id.buttonRecord));
        assertTrue(activity.findViewById(R.id.spinnerRecordingLimit).isEnabled());
        assertTrue(activity.findViewById(R.id.spinnerRecordInterval).isEnabled());
        assertEquals("The record file could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingLimitEndsTheRecordingByItself() throws Exception {
        openConnected("raw 1");
        // Item 1 of the limit spinner is chosen, since item 0 is Unlimited. The timing check below
        // requires the recording to last at least 1 s.
        select(R.id.spinnerRecordingLimit, 1);
        click(R.id.buttonRecord);
        long start = System.currentTimeMillis();
        assertTrue(waitFor(() -> text(R.id.buttonRecord).equals("Record"), 5000));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        sentIntent();
        // The size is taken after the recording has ended by itself, and it must not grow during
        // the next 300 ms.
        long size = record().length();
        run(300);
        assertEquals(size, record().length());
    }

    @Test
    public void recordIntervalSpacesTheRows() throws Exception {
        openConnected("raw 1");
        // With interval item 4, rows must be at least 100 ms apart, so a 1 s recording gives
        // between 2 and 10 rows.
        select(R.id.spinnerRecordInterval, 4);
        click(R.id.buttonRecord);
        run(1000);
        click(R.id.buttonRecord);
        List<String[]> rows = rows();
        assertTrue(rows.size() >= 2 && rows.size() <= 10);
        for (int k = 1; k < rows.size(); k++)
            assertTrue(Long.parseLong(rows.get(k)[0]) - Long.parseLong(rows.get(k - 1)[0]) >= 100);
    }

    @Test
    public void tagFillsTheTagEventColumn() throws Exception {
        openConnected("raw 1");
        click(R.id.buttonRecord);
        run(100);
        click(R.id.buttonRecord);
        // Column 15 holds the selected tag. Row 0 showing Tag3 after the second recording means a
        // new recording starts the file again.
        assertEquals("Tag0", rows().get(0)[15]);
        select(R.id.spinnerTag, 3);
        click(R.id.buttonRecord);
        run(100);
        click(R.id.buttonRecord);
        assertEquals("Tag3", rows().get(0)[15]);
    }

    @Test
    public void gpsOnPutsTheLocationInRowsAndOffPutsUnknown() throws Exception {
        openConnected("raw 1");
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        click(R.id.buttonGPS);
        assertEquals("ON", text(R.id.buttonGPS));
        // Turning GPS on must register exactly one listener for the GPS provider.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.buttonRecord);
        run(100);
        // GPS is turned off mid-recording, so early rows carry the fix and later rows carry
        // unknown.
        click(R.id.buttonGPS);
        assertEquals("OFF", text(R.id.buttonGPS));
        // Turning GPS off must remove the listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        run(100);
        click(R.id.buttonRecord);
        List<String[]> rows = rows();
        assertEquals("LAT: 1.5 LONG: 2.5", rows.get(0)[16]);
        assertEquals("unknown", rows.get(rows.size() - 1)[16]);
    }

    @Test
    public void gpsWithTheProviderOffOffersTheLocationSettings() {
        open();
        shadowOf(activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.buttonGPS);
        assertEquals("OFF", text(R.id.buttonGPS));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Disabled", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sendOffersTheFileOrSaysThereIsNone() {
        open();
        // Before any recording, Send must only show a toast and start nothing.
        click(R.id.buttonSend);
        assertEquals("No recording exists to send.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Recording starts here with no headset connected. The Send click must end it, as the
        // button reads Record again, and then offer the file.
        click(R.id.buttonRecord);
        click(R.id.buttonSend);
        assertEquals("Record", text(R.id.buttonRecord));
        Intent send = sentIntent();
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("EEGID Record "));
    }

    @Test
    public void exitReleasesEverythingAndEndsWithStatus0() throws Exception {
        openConnected("raw 1");
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        click(R.id.buttonGPS);
        click(R.id.buttonRecord);
        run(100);
        BluetoothSocket socket = Headset.socket;
        List<Integer> statuses = new ArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        // Each exit call is noted and then refused with a SecurityException, so the test process
        // survives. checkPermission allows everything else, including restoring the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                statuses.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            try {
                click(R.id.buttonExit);
            } catch (SecurityException expected) {
            }
            // An empty statuses list means the exit asked first, so the dialog's No button is
            // pressed.
            if (statuses.isEmpty()) {
                // about one exit in 200 asks first; its No button ends the process too
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertNotNull(dialog);
                try {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (SecurityException expected) {
                }
            }
        } finally {
            // The previous manager is restored even when an assert throws.
            System.setSecurityManager(previous);
        }
        // Exactly one exit must have been attempted, and its status must be 0.
        assertEquals(List.of(0), statuses);
        assertFalse(socket.isConnected());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Rows recorded before exit must still be in the file.
        assertFalse(rows().isEmpty());
    }

    @Test
    public void leavingTheScreenReleasesWhatExitDoes() throws Exception {
        Headset.pair(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two bonded devices are set up. Since pair(null) sends no readings, the check of the
        // first device can only fail by timing out.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(
                adapter.getRemoteDevice("00:11:22:33:AA:BB"), adapter.getRemoteDevice("00:11:22:33:AA:CC"))));
        open();
        // the first device is being checked
        BluetoothSocket socket = socket();
        noise(socket);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        click(R.id.buttonGPS);
        click(R.id.buttonRecord);
        // The screen is torn down while the first device is still being checked and a recording is
        // running.
        controller.pause().stop().destroy();
        // the check of the first device ends and the second device is not tried
        assertTrue(waitFor(() -> states.contains("not found"), 6000));
        // The socket is still the first device's, which shows the second device was never tried.
        assertSame(socket, Headset.socket);
        assertFalse(socket.isConnected());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The recording must leave only its header row.
        assertEquals(List.of(HEADER), Files.readAllLines(record().toPath()));
        // The count of connecting states must not change over the next 1.5 s, which shows no retry
        // follows teardown.
        int tries = Collections.frequency(states, "connecting");
        run(1500);
        assertEquals(tries, Collections.frequency(states, "connecting"));
    }
}

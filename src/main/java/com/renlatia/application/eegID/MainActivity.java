/*
 * Connects to a Bluetooth EEG headset through TGDevice, shows each reading it reports, and can
 * write those readings as comma-separated rows to eegid/eegIDRecord.csv under external storage,
 * then offer that file through a send chooser. TGDevice posts state changes and readings to the
 * handler field, which caches the latest value of each reading as a string and, only on raw-data
 * messages, appends one row built from all cached values, the current tag and the last GPS
 * location. A background thread retries the connection once a second while the device is neither
 * connected nor connecting. The handler, the record button and the GPS button share
 * myObjectRecordingSync to guard the recording flag, the writer and the location. onCreate must
 * run first, since it sets up the lock, the file path, the device and every listener the rest of
 * the code relies on.
 */
package com.renlatia.application.eegID;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGEegPower;
import com.obrozo.thinkgear.TGRawMulti;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * This Activity contains the primary functionality aside from commercial
 * advertisement handling, of eegID.
 */
public class MainActivity extends Activity
{
    /**
     * File name of eegID recordings.
     */
    private String myFileNameRecord;

    /**
     * Bluetooth adapter used to connect to EEG device.
     */
    private BluetoothAdapter myBluetoothAdapter;

    /**
     * Object used to synchronize recording logic prevent potential race
     * conditions between different threads when writing to the output stream
     * and to respond gracefully at runtime to conditional logic such as whether
     * to stop the recording of the process based on the selected recording
     * limit.
     */
    private Object myObjectRecordingSync;

    /**
     * Firstly, to display this string in the UI button representing whether or
     * not the GPS is enabled.
     */
    protected static final CharSequence STRING_GPS_ENABLED = "ON";

    /**
     * Firstly, to display this string in the UI button representing whether or
     * not the GPS is disabled.
     */
    protected static final CharSequence STRING_GPS_DISABLED = "OFF";

    /**
     * Text to return when we are unable to acquire a GPS lock, or GPS is not
     * enabled/available.
     */
    private static final String GPS_LOCATION_UNKNOWN = "unknown";

    /**
     * Minimum time in milliseconds between GPS updates.
     */
    protected static final long GPS_MIN_UPDATE_TIME_MS = 1000 * 60;

    /**
     * Minimum distance in meters between GPS updates.
     */
    protected static final float GPS_MIN_UPDATE_DISTANCE_M = 10;

    /**
     * Used to check the exact state of the GPS in the same thread from which it
     * is enabled/disabled.
     */
    private boolean myIsGPSEnabled;

    /**
     * Used to attain information about the user's GPS location, in the cases
     * that it is enabled and they are connected to a satellite or tower.
     */
    private LocationListener myLocationListener;

    /**
     * Used to call the listener that receives updates of the user's GPS
     * location, in the cases that it is enabled and they are connected to a
     * satellite or tower.
     */
    private LocationManager myLocationManager;

    /**
     * Latest known location, gathered from the latest update received by
     * <code>LocationListener</code>
     * <p>
     * A variable used to pass the value from the myLocationListener callback
     * function to the recording logic, and it is reset to null every time GPS
     * is disabled.
     */
    private Location myLocation;

    /**
     * Primary EEG data logic and calculations used to describe the user's
     * brainwave states.
     */
    private TGDevice myTGDevice;

    /**
     * Secondary thread used to check once per second whether the
     * <code>TGDevice</code> Object is connected and whether or not to call
     * <code>connect()</code>.
     *
     * @see {@link #handler}
     */
    private Thread myThreadConnectionTest;

    /**
     * Controls the end of the thread upon closing the app.
     */
    private boolean myThreadConnectionTestShouldRun;

    /**
     * This <code>Handler</code> processes the errors/info/brainwave data
     * that is received from the asynchronus processing of the
     * <code>TGDevice</code>.
     *
     * @see {@link TGDevice}
     */
    private final Handler handler = new Handler() {

        /**
         * This method references and updates UI widgets that display
         * information about the user's brainwaves.
         * <p>
         * It also manages the recording logic.
         *
         * @see {@link MainActivity#onCreate(Bundle)}
         */
        @Override
        public void handleMessage(Message msg)
        {
            // The widgets are looked up again on every message, including the raw-data ones; each
            // case below then writes only to the views that belong to its own message type.
            TextView newTextViewAttentionLevel = (TextView) MainActivity.this
                    .findViewById(R.id.textViewAttentionLevel);
            TextView newTextViewBlinkStrength = (TextView) MainActivity.this
                    .findViewById(R.id.textViewBlinkStrength);
            TextView newTextViewMeditationLevel = (TextView) MainActivity.this
                    .findViewById(R.id.textViewMeditationLevel);
            TextView newTextViewPoorSignal = (TextView) MainActivity.this
                    .findViewById(R.id.textViewPoorSignal);
            TextView newTextViewEEGRawValue = (TextView) MainActivity.this
                    .findViewById(R.id.textViewEEGRawValue);
            TextView newTextViewEEGRawValueVolts = (TextView) MainActivity.this
                    .findViewById(R.id.textViewEEGRawValueVolts);

            TextView newTextViewState = (TextView) MainActivity.this
                    .findViewById(R.id.textViewState);

            TextView newTextViewAlphaHigh = (TextView) MainActivity.this
                    .findViewById(R.id.textViewAlphaHigh);
            TextView newTextViewAlphaLow = (TextView) MainActivity.this
                    .findViewById(R.id.textViewAlphaLow);
            TextView newTextViewBetaHigh = (TextView) MainActivity.this
                    .findViewById(R.id.textViewBetaHigh);
            TextView newTextViewBetaLow = (TextView) MainActivity.this
                    .findViewById(R.id.textViewBetaLow);
            TextView newTextViewDelta = (TextView) MainActivity.this
                    .findViewById(R.id.textViewDelta);
            TextView newTextViewGammaLow = (TextView) MainActivity.this
                    .findViewById(R.id.textViewGammaLow);
            TextView newTextViewGammaMid = (TextView) MainActivity.this
                    .findViewById(R.id.textViewGammaMid);
            TextView newTextViewTheta = (TextView) MainActivity.this
                    .findViewById(R.id.textViewTheta);

            // msg.what picks the message type, and msg.arg1 or msg.obj carries its value; any
            // message type not listed here falls through the switch and is ignored.
            switch (msg.what) {
                case TGDevice.MSG_STATE_CHANGE: {
                    // For state changes arg1 is the new TGDevice state. Only the last four cases
                    // touch myIsConnected, which the connection thread reads to decide whether to
                    // call connect(true); idle and connecting leave the flag as it was.
                    switch (msg.arg1) {
                        // Idle and connecting only update the status text.
                        case TGDevice.STATE_IDLE: {
                            newTextViewState.setText("idle");
                            break;
                        }
                        case TGDevice.STATE_CONNECTING: {
                            newTextViewState.setText("connecting");
                            break;
                        }
                        case TGDevice.STATE_CONNECTED: {
                            // The flag is set before start() so the connection thread, which
                            // checks it once a second, no longer calls connect(true) while this
                            // session lasts.
                            MainActivity.this.myIsConnected = true;
                            newTextViewState.setText("connected");
                            myTGDevice.start();
                            break;
                        }
                        // Clearing the flag on disconnect, not-found and not-paired lets the
                        // connection thread call connect(true) again on its next one-second pass,
                        // as long as the device state is neither connecting nor connected.
                        case TGDevice.STATE_DISCONNECTED: {
                            newTextViewState.setText("disconnected");
                            MainActivity.this.myIsConnected = false;
                            break;
                        }
                        case TGDevice.STATE_NOT_FOUND: {
                            newTextViewState.setText("not found");
                            MainActivity.this.myIsConnected = false;
                            break;
                        }
                        case TGDevice.STATE_NOT_PAIRED: {
                            newTextViewState.setText("not paired");
                            MainActivity.this.myIsConnected = false;
                            break;
                        }
                    }

                    break;
                }

                case TGDevice.MSG_POOR_SIGNAL: {
                    int newPoorSignal = msg.arg1;

                    // Each reading is cached as a string as well as shown, because a CSV row is
                    // written only on raw-data messages and takes the last cached value; one
                    // poor-signal value therefore repeats in every row until the next poor-signal
                    // message replaces it.
                    myRecordRowPoorSignal = Integer.toString(newPoorSignal);

                    newTextViewPoorSignal.setText(myRecordRowPoorSignal);

                    break;
                }

                // Attention and meditation follow the same pattern as poor signal: convert once,
                // cache for the coming rows, then display the same string.
                case TGDevice.MSG_ATTENTION: {
                    int newAttentionLevel = msg.arg1;

                    myRecordRowAttention = Integer.toString(newAttentionLevel);
                    newTextViewAttentionLevel.setText(myRecordRowAttention);

                    break;
                }

                case TGDevice.MSG_MEDITATION: {
                    int newMeditationLevel = msg.arg1;

                    myRecordRowMeditation = Integer.toString(newMeditationLevel);
                    newTextViewMeditationLevel.setText(myRecordRowMeditation);

                    break;
                }
                case TGDevice.MSG_EEG_POWER: {
                    // For power messages the value is the TGEegPower object in msg.obj rather than
                    // arg1.
                    TGEegPower newTGEegPower = (TGEegPower) msg.obj;
                    int newAlphaHigh = newTGEegPower.highAlpha;
                    int newAlphaLow = newTGEegPower.lowAlpha;
                    int newBetaHigh = newTGEegPower.highBeta;
                    int newBetaLow = newTGEegPower.lowBeta;
                    int newDelta = newTGEegPower.delta;
                    int newGammaLow = newTGEegPower.lowGamma;
                    int newGammaMid = newTGEegPower.midGamma;
                    int newTheta = newTGEegPower.theta;

                    // All eight bands are cached within this one handler call, and rows are
                    // written by the same handler, so a row never mixes bands from two different
                    // power messages.
                    myRecordRowPowerAlphaHigh = Integer.toString(newAlphaHigh);
                    myRecordRowPowerAlphaLow = Integer.toString(newAlphaLow);
                    myRecordRowPowerBetaHigh = Integer.toString(newBetaHigh);
                    myRecordRowPowerBetaLow = Integer.toString(newBetaLow);
                    myRecordRowPowerDelta = Integer.toString(newDelta);
                    myRecordRowPowerGammaLow = Integer.toString(newGammaLow);
                    myRecordRowPowerGammaMid = Integer.toString(newGammaMid);
                    myRecordRowPowerTheta = Integer.toString(newTheta);

                    newTextViewAlphaHigh.setText(myRecordRowPowerAlphaHigh);
                    newTextViewAlphaLow.setText(myRecordRowPowerAlphaLow);
                    newTextViewBetaHigh.setText(myRecordRowPowerBetaHigh);
                    newTextViewBetaLow.setText(myRecordRowPowerBetaLow);
                    newTextViewDelta.setText(myRecordRowPowerDelta);
                    newTextViewGammaLow.setText(myRecordRowPowerGammaLow);
                    newTextViewGammaMid.setText(myRecordRowPowerGammaMid);
                    newTextViewTheta.setText(myRecordRowPowerTheta);

                    break;
                }

                case TGDevice.MSG_BLINK: {
                    int newBlinkStrength = msg.arg1;

                    // Blink strength is cached like the others, so after one blink its strength
                    // appears in every following row until another blink message arrives.
                    myRecordRowBlinkStrength = Integer
                            .toString(newBlinkStrength);
                    newTextViewBlinkStrength.setText(myRecordRowBlinkStrength);

                    break;
                }

                case TGDevice.MSG_RAW_MULTI: {
                    TGRawMulti rawM = (TGRawMulti) msg.obj;

                    break;
                }

                // Raw-data messages are the only ones that can write a CSV row, so their arrival
                // rate, thinned by the record interval, sets how many rows the file gets.
                case TGDevice.MSG_RAW_DATA: {
                    int newEEGRawValue = msg.arg1;

                    myRecordRowRawEegValue = Integer.toString(newEEGRawValue);
                    newTextViewEEGRawValue.setText(myRecordRowRawEegValue);

                    // Convert the raw value to volts
                    double newEEGRawValueVolts = newEEGRawValue * 1.8d / 4096
                            / 2000;

                    // Worked arithmetic for the conversion above: a raw value of 2048 gives 2048 ×
                    // 1.8 / 4096 / 2000 = 0.00045, and −4096 gives −0.0009. Double.toString prints
                    // values below 0.001 in exponent form, so the first shows as 4.5E-4 in the
                    // view and in the file.
                    myRecordRowRawEegValueVolts = Double
                            .toString(newEEGRawValueVolts);

                    newTextViewEEGRawValueVolts
                            .setText(myRecordRowRawEegValueVolts);

                    // The lock keeps this check-and-write from interleaving with the record button
                    // opening the writer or stopRecordingProcess closing it, and with the GPS
                    // button clearing the location.
                    synchronized (MainActivity.this.myObjectRecordingSync) {
                        // Both conditions are needed: the writer is null before the first
                        // recording, and after stopRecordingProcess the field still holds the
                        // closed writer while myIsRecording is false.
                        if (MainActivity.this.myIsRecording
                                && MainActivity.this.myBufferedWriterRecord != null) {

                            // One clock reading serves the limit check, the interval check and the
                            // row's timestamp column, so all three agree on the same moment.
                            long newTimestampInMilliseconds = new Date()
                                    .getTime();
                            long newTimespanFromStartMs = newTimestampInMilliseconds
                                    - MainActivity.this.myRecordingStartTime;
                            long newTimeDifferenceMs = newTimestampInMilliseconds
                                    - MainActivity.this.myRecordingTimestampLast;
                            // The size is read from disk for every raw sample while recording,
                            // whatever limit is chosen. It counts only bytes the BufferedWriter
                            // has already passed to the file, and it is -1 when the file is
                            // missing.
                            long newFileSize = MainActivity.this
                                    .getFileSizeOfRecords();

                            // Stop the recording
                            if ((MainActivity.this.myRecordingLimit == RecordingLimit.SECONDS1 && newTimespanFromStartMs >= 1000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.SECONDS5 && newTimespanFromStartMs >= 5000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.SECONDS10 && newTimespanFromStartMs >= 10000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.SECONDS15 && newTimespanFromStartMs >= 15000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.SECONDS30 && newTimespanFromStartMs >= 30000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES1 && newTimespanFromStartMs >= 60000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES5 && newTimespanFromStartMs >= 300000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES10 && newTimespanFromStartMs >= 600000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES15 && newTimespanFromStartMs >= 900000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES30 && newTimespanFromStartMs >= 1800000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.MINUTES60 && newTimespanFromStartMs >= 3600000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.FILESIZE1M && newFileSize >= 1000000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.FILESIZE2M && newFileSize >= 2000000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.FILESIZE5M && newFileSize >= 5000000)
                                    || (MainActivity.this.myRecordingLimit == RecordingLimit.FILESIZE10M && newFileSize >= 10000000)) {
                                // Each limit compares elapsed time or file size with a fixed
                                // threshold. With SECONDS5 and a start at 100000 ms, a sample at
                                // 104990 gives 4990 and goes on to be recorded, while one at
                                // 105002 gives 5002 and stops the recording. UNLIMITED matches no
                                // branch, so only the buttons end such a recording.
                                Log.v("eegID::handleMessage",
                                        "recording limit reached");
                                // stopRecordingProcess also flushes and closes the file and opens
                                // the send chooser, so reaching a limit ends the recording and
                                // offers the file right away.
                                stopRecordingProcess();
                                // Returning here skips both the interval test and the write, so
                                // the sample that reached the limit is not recorded.
                                return;
                            }

                            // Skip this recording interval if the record
                            // frequency is less often than the data received.
                            if ((MainActivity.this.myRecordInterval != RecordInterval.ALL)
                                    && (!((MainActivity.this.myRecordInterval == RecordInterval.EVERYMS1 && newTimeDifferenceMs > 0)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMS5 && newTimeDifferenceMs >= 5)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMS10 && newTimeDifferenceMs >= 10)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMS100 && newTimeDifferenceMs >= 100)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYSEC1 && newTimeDifferenceMs >= 1000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYSEC5 && newTimeDifferenceMs >= 5000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYSEC10 && newTimeDifferenceMs >= 10000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYSEC15 && newTimeDifferenceMs >= 15000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYSEC30 && newTimeDifferenceMs >= 30000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMIN1 && newTimeDifferenceMs >= 60000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMIN5 && newTimeDifferenceMs >= 300000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMIN10 && newTimeDifferenceMs >= 600000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMIN15 && newTimeDifferenceMs >= 900000)
                                    || (MainActivity.this.myRecordInterval == RecordInterval.EVERYMIN30 && newTimeDifferenceMs >= 1800000) || (MainActivity.this.myRecordInterval == RecordInterval.EVERYHOUR && newTimeDifferenceMs >= 3600000)))) {
                                // With EVERYSEC1 and the last row at 20000 ms, a sample at 20600
                                // differs by 600 and is skipped; one at 21030 differs by 1030 and
                                // is written. EVERYMS1 tests > 0, which keeps at most one row per
                                // clock millisecond, and ALL bypasses the test entirely.
                                return;
                            }

                            // The reference moves only when a row is written, so rows follow
                            // sample arrival rather than a fixed grid: the next row after 21030
                            // under EVERYSEC1 needs a sample at 22030 or later.
                            MainActivity.this.myRecordingTimestampLast = newTimestampInMilliseconds;

                            try {
                                // Seventeen columns in the same order as the header the record
                                // button writes. The tag is whatever the tag spinner holds at this
                                // moment, so changing it mid-recording marks the following rows.
                                // The location column is either the unknown text or LAT and LONG
                                // separated by spaces, with no comma, so it stays a single column.
                                MainActivity.this.myBufferedWriterRecord
                                        .write(Long.toString(newTimestampInMilliseconds)
                                                + "," // TimestampMs
                                                + MainActivity.this.myRecordRowPoorSignal
                                                + "," // PoorSignal
                                                + MainActivity.this.myRecordRowRawEegValue
                                                + "," // EegRawValue
                                                + MainActivity.this.myRecordRowRawEegValueVolts
                                                + "," // EegRawValueVolts
                                                + MainActivity.this.myRecordRowAttention
                                                + "," // Attention
                                                + MainActivity.this.myRecordRowMeditation
                                                + "," // Meditation
                                                + MainActivity.this.myRecordRowBlinkStrength
                                                + "," // BlinkStrength
                                                + MainActivity.this.myRecordRowPowerDelta
                                                + "," // Delta
                                                + MainActivity.this.myRecordRowPowerTheta
                                                + "," // Theta
                                                + MainActivity.this.myRecordRowPowerAlphaLow
                                                + "," // AlphaLow
                                                + MainActivity.this.myRecordRowPowerAlphaHigh
                                                + "," // AlphaHigh
                                                + MainActivity.this.myRecordRowPowerBetaLow
                                                + "," // BetaLow
                                                + MainActivity.this.myRecordRowPowerBetaHigh
                                                + "," // BetaHigh
                                                + MainActivity.this.myRecordRowPowerGammaLow
                                                + "," // GammaLow
                                                + MainActivity.this.myRecordRowPowerGammaMid
                                                + "," // GammaMid
                                                + MainActivity.this.myTagValue
                                                + "," // TagEvent
                                                + (MainActivity.this.myLocation != null ? "LAT: "
                                                + MainActivity.this.myLocation
                                                .getLatitude()
                                                + " LONG: "
                                                + MainActivity.this.myLocation
                                                .getLongitude()
                                                : GPS_LOCATION_UNKNOWN) + "\n");
                            } catch (IOException e) {
                                // A failed write is only printed; recording stays on and the next
                                // accepted sample tries again.
                                e.printStackTrace();
                            }

                        }
                    }

                    break;
                }
            }
        }
    };

    /**
     * Flag representing whether the <code>TGDevice</code> is connected.
     */
    private boolean myIsConnected;

    /**
     * FileOutputStream used to write to output file.
     */
    private FileOutputStream myFileOutputStreamRecord;

    /**
     * BufferedWriter used to write to output file.
     */
    private BufferedWriter myBufferedWriterRecord;

    /**
     * AdView object for commercial advertisements.
     */
    private AdView myAdView;

    /**
     * Flag that equates to whether we are recording or not.
     */
    private boolean myIsRecording;

    /**
     * Current value of the tag spinner, recorded as the tag event.
     */
    private String myTagValue;

    /**
     * Current recording limit value of the record.
     */
    private RecordingLimit myRecordingLimit;

    /**
     * Spinner that has a value used as the recording limit, which is where the
     * recording will be automatically stopped after certain conditions.
     */
    private Spinner mySpinnerRecordingLimit;

    /**
     * Current recording interval value of the record.
     */
    private RecordInterval myRecordInterval;

    /**
     * Timestamp in milliseconds of the last written record row.
     */
    private long myRecordingTimestampLast;

    /**
     * Timestamp in milliseconds at which the recording was started.
     */
    private long myRecordingStartTime;

    /**
     * Spinner that has a value used as the record interval, which is in other
     * words, how often a recording of the raw data and its processed variables
     * are recorded to the output file.
     */
    private Spinner mySpinnerRecordInterval;

    /**
     * Latest attention level received from the <code>TGDevice</code>.
     */
    private String myRecordRowAttention;

    /**
     * Latest blink strength received from the <code>TGDevice</code>.
     */
    private String myRecordRowBlinkStrength;

    /**
     * Latest meditation level received from the <code>TGDevice</code>.
     */
    private String myRecordRowMeditation;

    /**
     * Latest poor signal level received from the <code>TGDevice</code>.
     */
    private String myRecordRowPoorSignal;

    /**
     * Latest raw EEG value received from the <code>TGDevice</code>.
     */
    private String myRecordRowRawEegValue;

    /**
     * Latest raw EEG value converted to volts.
     */
    private String myRecordRowRawEegValueVolts;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerAlphaHigh;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerAlphaLow;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerBetaHigh;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerBetaLow;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerDelta;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerGammaLow;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerGammaMid;

    /**
     * Obtained from the MSG_EEG_POWER of the <code>TGDevice</code>.
     */
    private String myRecordRowPowerTheta;

    /**
     * Builds the whole screen and its state in one pass: the record-file path, default cached
     * values, three spinners, the ad banner, the lock, the TGDevice with its reconnect thread, and
     * the exit, record, GPS and send buttons. myObjectRecordingSync is assigned before the
     * TGDevice receives the handler and before any button can be tapped, since the handler and the
     * record and GPS listeners all synchronize on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("eegID::onCreate", "entry");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Name of the record file, also used when checking the file size
        // recording limit
        myFileNameRecord = new String("eegIDRecord.csv");

        // Gain access to folder
        try {
            // The record lives in an eegid folder directly under the external storage root.
            File myRootDirectory = Environment.getExternalStorageDirectory();

            Log.v("eegID::onCreate", "root:" + myRootDirectory);

            File myRootDirectoryEegid = new File(
                    myRootDirectory.getAbsolutePath() + "/eegid");

            // mkdirs creates any missing folders; when eegid already exists it returns false and
            // the path below is used just the same.
            myRootDirectoryEegid.mkdirs();

            File file = new File(myRootDirectoryEegid, myFileNameRecord);

            Log.v("eegID::onCreate", "file path:" + file.getAbsolutePath());

            // Only this absolute path is kept; the record button, the file-size limit and
            // stopRecordingProcess all build their File or stream from it.
            myFileNameRecordAbsolutePath = file.getAbsolutePath();
        } catch (Exception newException) {
            // A failure here is only logged, and myFileNameRecordAbsolutePath stays unset.
            Log.v("eegID::onCreate", "exception:" + newException.toString());
        }

        // Used to pass location value
        myIsGPSEnabled = false;
        // Location starts empty, so rows write the unknown text until GPS is switched on and a
        // position arrives.
        myLocation = null;

        // Init recording variables
        myRecordingLimit = RecordingLimit.UNLIMITED;
        // These defaults match position 0 of each spinner: no limit, and every raw sample
        // recorded.
        myRecordInterval = RecordInterval.ALL;

        // Every cached reading starts as text so that a row written before its message type has
        // arrived still has a value in each column.
        myRecordRowAttention = "0";
        myRecordRowBlinkStrength = "0";
        myRecordRowMeditation = "0";
        myRecordRowPoorSignal = "200";
        myRecordRowPowerAlphaHigh = "0";
        myRecordRowPowerAlphaLow = "0";
        myRecordRowPowerBetaHigh = "0";
        myRecordRowPowerBetaLow = "0";
        myRecordRowPowerDelta = "0";
        myRecordRowPowerGammaLow = "0";
        myRecordRowPowerGammaMid = "0";
        myRecordRowPowerTheta = "0";
        myRecordRowRawEegValue = "0";
        myRecordRowRawEegValueVolts = "0";

        // Default tag until the tag spinner reports a selection.
        myTagValue = "Tag0";

        // Tag spinner
        Spinner newSpinnerTag = (Spinner) findViewById(R.id.spinnerTag);
        // Tag choices come from R.array.TagValues; the selected text is stored as the tag written
        // into each row.
        ArrayAdapter<CharSequence> adapterTag = ArrayAdapter
                .createFromResource(this, R.array.TagValues,
                        android.R.layout.simple_spinner_item);

        adapterTag
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        newSpinnerTag.setAdapter(adapterTag);
        newSpinnerTag
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id)
                    {
                        Log.v("eegID::tagOnItemSelected", "entry");

                        // The tag spinner is never disabled, unlike the limit and interval
                        // spinners, so a new choice during a recording is picked up by the very
                        // next row written.
                        myTagValue = (String) parent.getItemAtPosition(position);

                        Log.v("eegID::tagOnItemSelected", "selected: "
                                + myTagValue);
                        Log.v("eegID::tagOnItemSelected", "exit");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

        // Kept in fields because the record button and stopRecordingProcess disable and re-enable
        // them, which keeps limit and interval fixed for the length of a recording.
        mySpinnerRecordingLimit = (Spinner) findViewById(R.id.spinnerRecordingLimit);
        mySpinnerRecordInterval = (Spinner) findViewById(R.id.spinnerRecordInterval);

        ArrayAdapter<CharSequence> adapterRecordingLimit = null;
        ArrayAdapter<CharSequence> adapterRecordInterval = null;

        // The listeners below map spinner positions to enum values by index, so the order of
        // entries in R.array.RecordingLimits and R.array.RecordIntervals must match their case
        // numbers.
        adapterRecordingLimit = ArrayAdapter.createFromResource(this,
                R.array.RecordingLimits, android.R.layout.simple_spinner_item);
        adapterRecordInterval = ArrayAdapter.createFromResource(this,
                R.array.RecordIntervals, android.R.layout.simple_spinner_item);

        adapterRecordingLimit
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterRecordInterval
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mySpinnerRecordingLimit.setAdapter(adapterRecordingLimit);
        mySpinnerRecordInterval.setAdapter(adapterRecordInterval);

        mySpinnerRecordingLimit
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id)
                    {
                        Log.v("eegID::recordingLimitOnItemSelected", "entry");

                        String newTextSelected = (String) parent
                                .getItemAtPosition(position);

                        Log.v("eegID::recordingLimitOnItemSelected",
                                "selected: " + newTextSelected);

                        // Position 0 is UNLIMITED, 1 to 11 are time limits from one second to
                        // sixty minutes, and 12 to 15 are file-size limits; a position past 15
                        // leaves the previous limit in place.
                        switch (position) {
                            case 0:
                                MainActivity.this.myRecordingLimit = RecordingLimit.UNLIMITED;
                                break;

                            case 1:
                                MainActivity.this.myRecordingLimit = RecordingLimit.SECONDS1;
                                break;

                            case 2:
                                MainActivity.this.myRecordingLimit = RecordingLimit.SECONDS5;
                                break;

                            case 3:
                                MainActivity.this.myRecordingLimit = RecordingLimit.SECONDS10;
                                break;

                            case 4:
                                MainActivity.this.myRecordingLimit = RecordingLimit.SECONDS15;
                                break;

                            case 5:
                                MainActivity.this.myRecordingLimit = RecordingLimit.SECONDS30;
                                break;

                            case 6:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES1;
                                break;

                            case 7:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES5;
                                break;

                            case 8:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES10;
                                break;

                            case 9:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES15;
                                break;

                            case 10:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES30;
                                break;

                            case 11:
                                MainActivity.this.myRecordingLimit = RecordingLimit.MINUTES60;
                                break;

                            case 12:
                                MainActivity.this.myRecordingLimit = RecordingLimit.FILESIZE1M;
                                break;

                            case 13:
                                MainActivity.this.myRecordingLimit = RecordingLimit.FILESIZE2M;
                                break;

                            case 14:
                                MainActivity.this.myRecordingLimit = RecordingLimit.FILESIZE5M;
                                break;

                            case 15:
                                MainActivity.this.myRecordingLimit = RecordingLimit.FILESIZE10M;
                                break;
                        }

                        Log.v("eegID::recordingLimitOnItemSelected",
                                "selected enum: "
                                        + String.valueOf(MainActivity.this.myRecordingLimit));
                        Log.v("eegID::recordingLimitOnItemSelected", "exit");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

        mySpinnerRecordInterval
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id)
                    {
                        Log.v("eegID::recordIntervalOnItemSelected", "entry");

                        String newTextSelected = (String) parent
                                .getItemAtPosition(position);

                        Log.v("eegID::recordIntervalOnItemSelected",
                                "selected: " + newTextSelected);

                        // Same scheme for the interval: 0 is ALL, 1 to 4 are millisecond steps, 5
                        // to 9 second steps, 10 to 14 minute steps and 15 hourly; an unmatched
                        // position keeps the previous interval.
                        switch (position) {
                            case 0:
                                MainActivity.this.myRecordInterval = RecordInterval.ALL;
                                break;

                            case 1:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMS1;
                                break;

                            case 2:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMS5;
                                break;

                            case 3:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMS10;
                                break;

                            case 4:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMS100;
                                break;

                            case 5:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYSEC1;
                                break;

                            case 6:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYSEC5;
                                break;

                            case 7:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYSEC10;
                                break;

                            case 8:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYSEC15;
                                break;

                            case 9:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYSEC30;
                                break;

                            case 10:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMIN1;
                                break;

                            case 11:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMIN5;
                                break;

                            case 12:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMIN10;
                                break;

                            case 13:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMIN15;
                                break;

                            case 14:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYMIN30;
                                break;

                            case 15:
                                MainActivity.this.myRecordInterval = RecordInterval.EVERYHOUR;
                                break;
                        }

                        Log.v("eegID::recordIntervalOnItemSelected",
                                "selected enum: "
                                        + String.valueOf(MainActivity.this.myRecordInterval));
                        Log.v("eegID::recordIntervalOnItemSelected", "exit");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

        // AdMob code
        myAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // The banner is added to the adLayout container at run time and a request is sent at once;
        // onDestroy destroys the view.
        LinearLayout newLinearLayout = (LinearLayout) findViewById(R.id.adLayout);
        newLinearLayout.addView(myAdView);
        AdRequest newAdRequest = new AdRequest();
        myAdView.loadAd(newAdRequest);

        // Created once and never replaced, so every synchronized block in this class locks the
        // same object.
        myObjectRecordingSync = new Object();

        // connect to headset if possible
        TextView newTextViewState = (TextView) findViewById(R.id.textViewState);
        // getDefaultAdapter returns null on hardware without Bluetooth; then myTGDevice stays
        // null, and the connection thread and both cleanup paths skip it because they test for
        // null.
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (myBluetoothAdapter != null) {
            newTextViewState.setText("bluetooth adapter found");
            // The handler passed here receives every state and reading message from the device.
            myTGDevice = new TGDevice(myBluetoothAdapter, handler);
        } else {
            newTextViewState.setText("bluetooth adapter not found");
        }

        myIsConnected = false;
        // Set before the thread starts; exit and onDestroy clear it and then join the thread.
        myThreadConnectionTestShouldRun = true;

        // The thread locks on itself only so that wait(1000) is allowed; nothing notifies it, so
        // each pass is a plain one-second pause.
        myThreadConnectionTest = new Thread() {

            public void run()
            {
                // The flag is checked only after each pause and any connect call, so stopping
                // takes up to about a second, which the join in exit and onDestroy waits out.
                while (myThreadConnectionTestShouldRun) {
                    try {
                        synchronized (this) {
                            wait(1000);

                            // Reconnects only when the handler has not marked the device connected
                            // and the device's own state is neither connecting nor connected.
                            // After a not-found state, for example, the flag is false and the
                            // state is not connecting, so connect(true) is tried on the next pass.
                            if (!myIsConnected
                                    && myTGDevice != null
                                    && myTGDevice.getState() != TGDevice.STATE_CONNECTING
                                    && myTGDevice.getState() != TGDevice.STATE_CONNECTED) {
                                myTGDevice.connect(true);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        };

        // Started once per onCreate and runs until exit or onDestroy clears its flag.
        myThreadConnectionTest.start();

        // Exit eegID
        Button newButtonExit = (Button) findViewById(R.id.buttonExit);
        newButtonExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // exit releases the thread, writer, device and location updates, then ends the
                // process through showExitPrompt.
                MainActivity.this.exit();
            }
        });

        // Recording
        myIsRecording = false;
        final Button newButtonRecord = (Button) findViewById(R.id.buttonRecord);
        // One button toggles recording: under the lock it either opens the file and starts a
        // recording, or calls stopRecordingProcess; its label, Stop or Record, shows which action
        // the next tap takes.
        newButtonRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                synchronized (MainActivity.this.myObjectRecordingSync) {
                    if (!MainActivity.this.myIsRecording) {
                        Log.v("eegID::recordButton", "recording started");

                        // Disabled before the file is opened so the limit and interval cannot
                        // change while a recording uses them; the failure branch below re-enables
                        // them.
                        MainActivity.this.mySpinnerRecordingLimit
                                .setEnabled(false);
                        MainActivity.this.mySpinnerRecordInterval
                                .setEnabled(false);

                        try {
                            // FileOutputStream opens without append mode, so each new recording
                            // replaces whatever the file held from the previous one.
                            MainActivity.this.myFileOutputStreamRecord = new FileOutputStream(
                                    MainActivity.this.myFileNameRecordAbsolutePath);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            // Without a file nothing is recorded: the spinners are re-enabled and
                            // the button stays Record.
                            Toast.makeText(getApplicationContext(),
                                    "The record file could not be opened.", Toast.LENGTH_LONG)
                                    .show();
                            MainActivity.this.mySpinnerRecordingLimit.setEnabled(true);
                            MainActivity.this.mySpinnerRecordInterval.setEnabled(true);
                            return;
                        }

                        // The writer encodes with the platform default charset; closing the
                        // BufferedWriter later also closes the underlying stream.
                        MainActivity.this.myBufferedWriterRecord = new BufferedWriter(
                                new OutputStreamWriter(
                                        MainActivity.this.myFileOutputStreamRecord));

                        try {
                            // Header names follow the exact column order of the rows the handler
                            // writes; if this write fails it is only printed and recording still
                            // starts.
                            MainActivity.this.myBufferedWriterRecord
                                    .write("timestampMs,"
                                                    + "poorSignal,"
                                                    + "eegRawValue,"
                                                    + "eegRawValueVolts,"
                                                    + "attention,"
                                                    + "meditation,"
                                                    + "blinkStrength,"
                                                    + "delta,"
                                                    + "theta,"
                                                    + "alphaLow,"
                                                    + "alphaHigh,"
                                                    + "betaLow,"
                                                    + "betaHigh,"
                                                    + "gammaLow,"
                                                    + "gammaMid,"
                                                    + "tagEvent,"
                                                    + "location\n");
                        } catch (IOException newException) {
                            newException.printStackTrace();
                        }

                        // Two clock readings at nearly the same moment: time limits count from the
                        // first, and because the interval reference starts here too, the first row
                        // under an interval setting comes a full interval after the start.
                        MainActivity.this.myRecordingStartTime = new Date()
                                .getTime();
                        MainActivity.this.myRecordingTimestampLast = new Date()
                                .getTime();
                        // The flag turns true last, after the writer and both timestamps are
                        // ready, and the whole block holds the lock, so the handler never sees
                        // recording on with a missing writer or an old start time.
                        MainActivity.this.myIsRecording = true;

                        newButtonRecord.setText("Stop");
                    } else {
                        Log.v("eegID::recordButton", "recording stopped");

                        // Stopping from this button also opens the send chooser for the file.
                        stopRecordingProcess();
                    }
                }
            }
        });

        // GPS
        final Button newButtonGPS = (Button) findViewById(R.id.buttonGPS);
        // The listener only stores each new position; the provider callbacks are empty, so turning
        // GPS off in system settings leaves the last position in place until the GPS button clears
        // it.
        myLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location)
            {
                // Each update replaces the previous one, and a row takes whatever position is held
                // at the moment it is written.
                myLocation = location;
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };

        newButtonGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Held because the handler reads myLocation under this same lock while building a
                // row.
                synchronized (myObjectRecordingSync) {
                    if (!MainActivity.this.myIsGPSEnabled) {
                        Log.v("eegID::gpsButton", "gps enabling");

                        // The LocationManager is fetched on the first enable and reused for later
                        // toggles.
                        if (MainActivity.this.myLocationManager == null) {
                            MainActivity.this.myLocationManager = (LocationManager) MainActivity.this
                                    .getSystemService(Activity.LOCATION_SERVICE);
                        }

                        // Updates are requested only when the GPS provider is on, with
                        // GPS_MIN_UPDATE_TIME_MS (60000 ms) and GPS_MIN_UPDATE_DISTANCE_M (10 m)
                        // as the minimum spacing; the button shows ON only after the request is
                        // made.
                        if (MainActivity.this.myLocationManager != null
                                && MainActivity.this.myLocationManager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // If GPS enabled & myLocationManager exists request
                            // location updates every
                            // MainActivity.this.GPS_MIN_UPDATE_TIME_MS milliseconds.
                            MainActivity.this.myLocationManager
                                    .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                            MainActivity.GPS_MIN_UPDATE_TIME_MS,
                                            MainActivity.GPS_MIN_UPDATE_DISTANCE_M,
                                            MainActivity.this.myLocationListener);

                            MainActivity.this.myIsGPSEnabled = true;
                            newButtonGPS.setText(MainActivity.STRING_GPS_ENABLED);

                            Log.v("eegID::gpsButton", "gps enabled");
                        } else {
                            // When GPS is off in settings the state stays off and the dialog
                            // offers the location settings screen; after turning GPS on there, the
                            // user has to tap the button again.
                            AlertDialog.Builder newAlertDialogBuilder = new AlertDialog.Builder(
                                    MainActivity.this);
                            newAlertDialogBuilder
                                    .setTitle("GPS Disabled");

                            newAlertDialogBuilder
                                    .setMessage("GPS must be enabled in device settings.");

                            newAlertDialogBuilder
                                    .setPositiveButton(
                                            "Settings",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                {

                                                    Intent newIntent = new Intent(
                                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    MainActivity.this.startActivity(newIntent);
                                                }
                                            }
                                    );
                            newAlertDialogBuilder
                                    .setNegativeButton(
                                            "Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                {
                                                    dialog.cancel();
                                                }
                                            }
                                    );

                            newAlertDialogBuilder.show();
                        }
                    } else {
                        Log.v("eegID::gpsButton", "gps disabling");

                        // Updates stop, but the manager is kept for the next enable.
                        if (MainActivity.this.myLocationManager != null) {
                            MainActivity.this.myLocationManager
                                    .removeUpdates(MainActivity.this.myLocationListener);
                        }

                        // Clearing the position makes the following rows write the unknown text
                        // again instead of an old position.
                        MainActivity.this.myLocation = null;
                        MainActivity.this.myIsGPSEnabled = false;
                        newButtonGPS.setText(MainActivity.STRING_GPS_DISABLED);

                        Log.v("eegID::gpsButton", "gps disabled");
                    }
                }
            }
        });

        // Initial label matches myIsGPSEnabled starting false.
        newButtonGPS.setText(STRING_GPS_DISABLED);

        Button newButtonSend = (Button) findViewById(R.id.buttonSend);

        newButtonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Log.v("eegID::sendButton", "onClick");

                // Send reuses stopRecordingProcess: it ends a running recording and offers the
                // file, and when nothing is recording it still offers a file left by an earlier
                // recording, if one exists.
                stopRecordingProcess();
            }
        });

        Log.v("eegID::onCreate", "exit");
    }

    /**
     * Ends a recording and hands the file to a send chooser. The flag is cleared first so later
     * raw-data messages stop writing, then the writer is flushed and closed, the file is offered
     * if it exists, and the record button and spinners return to their idle state. It is called
     * from the handler when a limit is reached, from the record button and from the send button,
     * so the writer may be null or already closed when it runs.
     */
    public void stopRecordingProcess()
    {
        MainActivity.this.myIsRecording = false;

        // When a previous stop already closed the writer, flush throws an IOException that is
        // caught here, and the method carries on to the send step.
        try {
            if (MainActivity.this.myBufferedWriterRecord != null) {
                MainActivity.this.myBufferedWriterRecord.flush();
                MainActivity.this.myBufferedWriterRecord.close();
            }
        } catch (IOException newException) {
            newException.printStackTrace();
        }

        // The path becomes a file Uri for EXTRA_STREAM, and getPath on that Uri gives back the
        // plain path for the existence check below.
        Uri newUri = Uri.parse("file://"
                + MainActivity.this.myFileNameRecordAbsolutePath);

        File newFile = new File(newUri.getPath());

        if (newFile.exists()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("text/plain");

            // Subject is the record label plus the current local time as year-month-day, a slash,
            // then hour:minute:second:millisecond on a 24-hour clock.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "EEGID Record "
                            + new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss:SSS")
                            .format(new Date()));

            Log.v("eegID::sendingEmail",
                    "file://" + MainActivity.this.myFileNameRecordAbsolutePath);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, newUri);

            // createChooser lets the user pick which app sends the file.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } else {
            // With no file only a toast is shown; the button label and spinners are still reset
            // below.
            Toast.makeText(getApplicationContext(), "No recording exists to send.",
                    Toast.LENGTH_LONG).show();
        }

        ((Button) findViewById(R.id.buttonRecord)).setText("Record");

        // Re-enabled on every path, including a stop triggered by a limit inside the handler.
        MainActivity.this.mySpinnerRecordingLimit.setEnabled(true);
        MainActivity.this.mySpinnerRecordInterval.setEnabled(true);
    }

    /**
     * Inflates the activity_main menu resource; returning true lets the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Releases the same resources as exit, in the same order: the connection thread is stopped and
     * joined first, so it cannot call connect(true) on a closed device, then the writer, the
     * device and location updates are released and the ad view is destroyed before the superclass
     * runs its own teardown. The join blocks the main thread for up to about one second.
     */
    @Override
    public void onDestroy()
    {
        // Leaving with Back does not pass through exit(), so the connection thread, writer, device
        // and location updates are released here as exit() releases them.
        myThreadConnectionTestShouldRun = false;

        try {
            myThreadConnectionTest.join();
        } catch (InterruptedException newException) {
            newException.printStackTrace();
        }

        // Flushing a writer that stopRecordingProcess already closed throws an IOException, which
        // is caught and printed here.
        try {
            if (myBufferedWriterRecord != null) {
                myBufferedWriterRecord.flush();
                myBufferedWriterRecord.close();
            }
        } catch (IOException newException) {
            newException.printStackTrace();
        }

        if (myTGDevice != null) {
            myTGDevice.close();
        }

        if (myLocationManager != null) {
            myLocationManager.removeUpdates(myLocationListener);
        }

        if (myAdView != null) {
            myAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Used to terminate the secondary processing and stop being listened to.
     */
    private void exit()
    {
        Log.v("eegID::exit", "entry");

        // Same order as onDestroy: the thread stops before the device closes.
        myThreadConnectionTestShouldRun = false;

        try {
            myThreadConnectionTest.join();
        } catch (InterruptedException newException) {
            newException.printStackTrace();
        }

        try {
            if (myBufferedWriterRecord != null) {
                myBufferedWriterRecord.flush();
                myBufferedWriterRecord.close();
            }
        } catch (IOException newException) {
            newException.printStackTrace();
        }

        if (myTGDevice != null) {
            myTGDevice.close();
        }

        if (myLocationManager != null) {
            myLocationManager.removeUpdates(myLocationListener);
        }

        Log.v("eegID::exit", "exit");

        // With 0.005 as the likelihood, about one exit in two hundred shows a dialog before the
        // process ends; otherwise the process ends at once.
        showExitPrompt(0.005f);
    }

    /**
     * Set in onCreate from the eegid folder and the record file name; every file access in this
     * class goes through it.
     */
    private String myFileNameRecordAbsolutePath;

    /**
     * Returns the record file's length in bytes, or -1 when it is missing or not a regular file. A
     * result of -1 is below every file-size threshold, so such a limit cannot fire while the file
     * is absent.
     */
    public long getFileSizeOfRecords()
    {
        File file = new File(MainActivity.this.myFileNameRecordAbsolutePath);

        if (file.exists() && file.isFile()) {
            return file.length();
        }

        return -1;
    }

    /**
     * Draws a number in [0, 1) and shows a dialog only when it falls below likelihood; every
     * branch ends with System.exit(0), either at once or from either dialog button.
     */
    private void showExitPrompt(final float likelihood)
    {
        // Seeded with the current milliseconds. A first draw of 0.0031 is below 0.005 and the
        // dialog appears; a draw of 0.27 is not, and the process ends at once.
        Random newRandom = new Random(new Date().getTime());
        final float newRandomFloat = newRandom.nextFloat();

        if (newRandomFloat < likelihood) {
            // A second draw picks one of two messages; it is final so the Yes handler can test the
            // same value and open the page that matches the question.
            final float newRandomFloatOneHalf = newRandom.nextFloat();

            AlertDialog.Builder newAlertDialogBuilder = new AlertDialog.Builder(
                    MainActivity.this);

            newAlertDialogBuilder.setTitle("It's been a while...");

            // At 0.5 or above the dialog asks about other apps; below 0.5 it asks for a rating.
            if (newRandomFloatOneHalf >= 0.5f) {
                newAlertDialogBuilder
                        .setMessage("Would you like to see some "
                                + "recently released apps"
                                + " from Example Studio?");
            } else {
                newAlertDialogBuilder
                        .setMessage("If you haven't already rated "
                                + "this app, would you like to?");
            }

            newAlertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String newLinkUrl = "";

                            // Same test as the message choice above, so the page opened matches
                            // the question asked.
                            if (newRandomFloatOneHalf >= 0.5f) {
                                newLinkUrl = "https://play.google.com/store/apps/developer?id=Example+Studio";
                            } else {
                                newLinkUrl = "https://play.google.com/store/apps/details?id=com.renlatia.application.eegID";
                            }

                            // ACTION_VIEW with the page address lets the system pick an app to
                            // open it.
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            newIntent.setData(
                                    Uri.parse(newLinkUrl));

                            MainActivity.this.startActivity(newIntent);

                            dialog.dismiss();

                            // The view request is issued and the dialog dismissed before the
                            // process ends, so both answers close the app.
                            System.exit(0);
                        }
                    }
            );

            newAlertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            // Declining also ends the process.
                            System.exit(0);
                        }
                    }
            );

            AlertDialog newAlertDialog = newAlertDialogBuilder.create();
            newAlertDialog.show();

        } else {
            // Most exits take this path and end the process without a dialog.
            System.exit(0);
        }
    }
}

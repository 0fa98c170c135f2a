/*
 * Drives Main through its buttons, options menu and listener callbacks. Each test checks views,
 * toasts, shared preferences, console text, and files written under Robolectric's external storage
 * folder. Settings are committed to the default shared preferences before the click or start that
 * reads them. To stand in for a running detection or recording, tests set button labels and
 * enabled states by hand. They attach a live AudioCapture through runCapture, then click the
 * button that stops it.
 */
package com.renvatra.moraya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivex.syncnow.AwmSyncDetectorFactory;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventCode;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventType;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadType;
import com.pelvivex.syncnow.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The licence check refuses every key, so the tests of what lies behind it begin with a detector
 * made by AwmSyncDetectorFactory after Main's refused start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The text the timestamp test expects on the console for a payload with timestamp 10. The test
     * counts how often it appears, not just whether it does.
     */
    private static final String LYRIC_AT_10 = "He deva tujhya dari aalo gunagaan gaaya";

    /**
     * Kept so that leavingStopsCaptureAndExits can take the same activity through pause, stop and
     * destroy.
     */
    private ActivityController<Main> controller;

    private Main start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        // Drains the work queued during setup, so console text and toasts are in place before a
        // test reads them.
        idle();
        return controller.get();
    }

    private Main startBehindLicence() {
        Main main = start();
        // startShowsVersionAndReadsSettings asserts that mDetector is null after start. This line
        // fills it with a bare detector that has no listener, parameters, log or recording set.
        main.mDetector = AwmSyncDetectorFactory.createAwmSyncDetector(main);
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Button button(Main main, int id) {
        return main.findViewById(id);
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String console(Main main) {
        return text(main, R.id.textToDisplay);
    }

    /** Puts Main in the state that a started detection gives, with a running capture thread. */
    private static Thread runCapture(Main main) {
        // The thread keeps this detector reference. Setting main.mDetector afterwards does not
        // change the detector that receives the audio.
        main.mAudioThread = new AudioCapture(main.mDetector);
        main.mAudioThread.start();
        return main.mAudioThread;
    }

    private static PayloadEvent payload(long contentID, long timeStamp) {
        PayloadEvent event = new PayloadEvent();
        event.payloadType = PayloadType.TYPE_IDENTIFIED;
        event.contentID = contentID;
        event.timeStamp = timeStamp;
        return event;
    }

    private static int count(String text, String part) {
        // split takes a regex, so callers escape brackets. A limit of -1 keeps trailing empty
        // pieces, so pieces minus one is the number of matches even at the end. For example,
        // "x[a]" split on "\\[a\\]" gives two pieces, which counts 1.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startShowsVersionAndReadsSettings() {
        // commit writes synchronously, so the value is stored before Main reads it during start.
        prefs().edit().putString("numTimeStampBits", "30").commit();
        Main main = start();
        assertTrue(console(main).startsWith("Version: "));
        assertEquals(30, Main.mNumTimeStampBits);
        assertNull(main.mDetector);
    }

    @Test
    public void everyLicenceKeyIsRefused() {
        // A well-formed key is still refused, because setLicense reports ERROR_LICENSE for any
        // argument.
        prefs().edit().putString("license", "0123-4567-89AB").commit();
        Main main = start();
        button(main, R.id.buttonDetect).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("License error"));
        // Exactly one error line shows that the refused licence is reported once for the click.
        assertEquals(1, count(console(main), "\\[OnAlarm\\] error: license"));
        assertEquals("Detect", button(main, R.id.buttonDetect).getText().toString());
        assertFalse(button(main, R.id.buttonGetWatermarkPresence).isEnabled());
        assertNull(main.mAudioThread);
    }

    @Test
    public void detectButtonStopsDetection() throws Exception {
        Main main = startBehindLicence();
        Thread capture = runCapture(main);
        Button detect = button(main, R.id.buttonDetect);
        detect.setText(R.string.stop);
        button(main, R.id.buttonRecord).setEnabled(false);
        button(main, R.id.buttonGetWatermarkPresence).setEnabled(true);
        // Set to a non-zero value, so the last assertion shows that stopping resets it to 0.
        main.diff = 66.5;

        detect.performClick();

        // Checked right after the click with no wait, so stopping must end the capture thread
        // before performClick returns.
        assertFalse(capture.isAlive());
        assertNull(main.mAudioThread);
        assertNull(main.mDetector);
        assertEquals("Detect", detect.getText().toString());
        assertTrue(detect.isEnabled());
        assertTrue(button(main, R.id.buttonRecord).isEnabled());
        assertFalse(button(main, R.id.buttonGetWatermarkPresence).isEnabled());
        assertEquals(0.0, main.diff, 0.0);
    }

    @Test
    public void recordThenStopLeavesWavOfCapturedSamples() throws Exception {
        final int samples = 1000;
        final int[] given = {0};
        // Feeds exactly 1000 samples of value 1234 across reads and then returns 0. After that,
        // AudioCapture hands the detector nothing more.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Trace with a 512-sample buffer: the first read gives 512, the second gives 488,
                // and every later read gives 0.
                int n = Math.min(size, samples - given[0]);
                Arrays.fill(audio, offset, offset + n, (short) 1234);
                given[0] += n;
                return n;
            }
        });
        Main main = startBehindLicence();
        File wav = new File(Environment.getExternalStorageDirectory(), "SyncNow_1.wav");
        // setRecorderFilename truncates the file and writes a 44-byte zero header, to be rewritten
        // when the recording closes.
        assertTrue(main.mDetector.setRecorderFilename(wav.getPath()));
        Thread capture = runCapture(main);
        Button record = button(main, R.id.buttonRecord);
        record.setText(R.string.stop);
        button(main, R.id.buttonDetect).setEnabled(false);
        // Polls at most 500 times at 10 ms each, about 5 s. It stops once the file holds the
        // header plus 2 bytes per sample: 44 + 2000 = 2044 bytes.
        for (int i = 0; i < 500 && wav.length() < 44 + 2 * samples; i++) {
            Thread.sleep(10);
        }

        // In the shown code the RIFF header is written only by AwmSyncDetector.close, reached
        // through AwmSyncDetectorFactory.destroy. The header checks below therefore depend on this
        // stop.
        record.performClick();

        assertFalse(capture.isAlive());
        assertEquals("Record", record.getText().toString());
        assertTrue(record.isEnabled());
        assertTrue(button(main, R.id.buttonDetect).isEnabled());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // Offset 40 is the data chunk's size field: 2 bytes × 1000 samples = 2000.
        assertEquals(2 * samples, bytes.getInt(40));
        assertEquals(44 + 2 * samples, bytes.capacity());
        // The last sample starts at 44 + 2 × 999 = 2042. It must hold the value the source filled
        // in.
        assertEquals(1234, bytes.getShort(44 + 2 * (samples - 1)));
    }

    @Test
    public void presenceButtonShowsAnswerWithShake() {
        Main main = startBehindLicence();
        Button presence = button(main, R.id.buttonGetWatermarkPresence);
        // Enabled by hand to mirror a running detection.
        presence.setEnabled(true);
        presence.performClick();
        TextView status = main.findViewById(R.id.wmkPresenceTxtView);
        // getWatermarkPresence returns false, so the status must read Off in red, with an
        // animation attached for the shake.
        assertEquals("Watermark: Off", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertNotNull(status.getAnimation());
    }

    @Test
    public void timestampPrintsLyricLineOnceAsClockTicks() {
        Main main = startBehindLicence();
        // A contentID of -1 with a timestamp of 10 makes this a timestamp-only payload.
        main.onPayload(payload(-1, 10));
        main.clockRunning = true;
        ((Runnable) ReflectionHelpers.getField(main, "mUpdateClock")).run();
        // Runs the clock runnable once, then advances the looper 950 ms, so any reposts inside
        // that window run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        main.clockRunning = false;
        // Clearing clockRunning before draining the queue lets the remaining posts run without the
        // clock going on.
        idle();
        // The clock ticks more than once in the window, but the lyric line must appear only once.
        assertEquals(1, count(console(main), LYRIC_AT_10));
    }

    @Test
    public void payloadWithBothOrNeitherFieldIsUnknown() {
        Main main = start();
        // A payload with both contentID and timestamp set is unknown. So is one with both at -1.
        assertEquals("Unknown TYPE_IDENTIFIER received", main.convertPayloadtoString(payload(7, 10)));
        assertEquals("Unknown TYPE_IDENTIFIER received", main.convertPayloadtoString(payload(-1, -1)));
    }

    @Test
    public void alarmsAndDebugShowButConfidenceIsDropped() {
        Main main = start();
        // A confidence-value info alarm must leave no trace on the console.
        main.onAlarm(new AlarmEvent(AlarmEventType.TYPE_INFO, AlarmEventCode.INFO_CONFIDENCE_VALUE, "0.9"));
        // An error alarm with a null code is expected on the console as an alert line with its
        // message.
        main.onAlarm(new AlarmEvent(AlarmEventType.TYPE_ERROR, null, "no signal"));
        main.onDebug("buffer 12");
        idle();
        assertTrue(console(main).endsWith("[OnAlarm] alert: no signal\n[OnDebug] buffer 12\n"));
        assertFalse(console(main).contains("0.9"));
    }

    @Test
    public void consoleDropsFirstHalfPast8192Characters() {
        Main main = start();
        int before = console(main).length();
        // 8200 characters is more than the 8192 limit on its own.
        char[] filler = new char[8200];
        Arrays.fill(filler, 'a');
        main.append(new String(filler));
        main.append("tail");
        // Each append adds a newline, so the filler adds 8201 and the tail adds 5. The expected
        // total cuts 4096 characters and adds the 19-character "(previous info cut)" marker.
        assertEquals(before + 8201 - 4096 + 5 + "(previous info cut)".length(), console(main).length());
        assertTrue(console(main).endsWith("a\ntail\n"));
    }

    @Test
    public void settingsItemOpensSettingsScreen() {
        Main main = start();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(0).isEnabled());
        // Clicks the menu item with id 1, the id expected for Settings. The click must start
        // PreferenceSettings.
        assertTrue(shadowOf(main).clickMenuItem(1));
        assertEquals(PreferenceSettings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsItemDisabledWhileDetectingOrRecording() {
        Main main = start();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // A disabled Record button mirrors a running detection; a disabled Detect button, below,
        // mirrors a recording. Either must disable Settings.
        button(main, R.id.buttonRecord).setEnabled(false);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled());
        button(main, R.id.buttonRecord).setEnabled(true);
        button(main, R.id.buttonDetect).setEnabled(false);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled());
    }

    @Test
    public void settingsReadOnEachStartAndInvalidBitLengthRefused() {
        Main main = start();
        // Committed after start, so the next Detect click must read them again, not reuse values
        // read at start.
        prefs().edit().putString("numTimeStampBits", "7").putBoolean("loop", true).commit();
        button(main, R.id.buttonDetect).performClick();
        idle();
        assertEquals(7, Main.mNumTimeStampBits);
        assertTrue(Main.mTimeStampLoop);

        // A bit count that is not a number must be refused before the licence is tried.
        prefs().edit().putString("numIdentifierBits", "eight").commit();
        button(main, R.id.buttonDetect).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Settings"));
        // No alarm line shows that setLicense was never reached for the invalid settings.
        assertFalse(console(main).contains("[OnAlarm]"));
        assertNull(main.mAudioThread);
    }

    @Test
    public void logGoesToNextFreeFileInSameFolder() throws Exception {
        Main main = startBehindLicence();
        File folder = Environment.getExternalStorageDirectory();
        assertTrue(folder.getPath().contains("_"));
        assertTrue(new File(folder, "SyncNow_1.txt").createNewFile());
        // SyncNow_1.txt already exists, so the next free name in the same folder is SyncNow_2.txt.
        String name = ReflectionHelpers.callInstanceMethod(main, "getNextAvailableFileName",
                ClassParameter.from(String.class, new File(folder, "SyncNow_1.txt").getPath()),
                ClassParameter.from(String.class, ".txt"));
        assertEquals(new File(folder, "SyncNow_2.txt").getPath(), name);

        assertTrue(main.mDetector.setLogFilename(name));
        main.mDetector.setLicense("any");
        // report writes and flushes each event line as it happens, so the log can be read here
        // without closing the detector.
        assertTrue(new String(Files.readAllBytes(new File(name).toPath())).contains("ERROR_LICENSE"));
    }

    @Test
    public void leavingStopsCaptureAndExits() {
        Main main = startBehindLicence();
        Thread capture = runCapture(main);
        // Pausing, stopping and destroying must end capture, drop the detector, kill the process
        // and finish the activity.
        controller.pause().stop().destroy();
        assertFalse(capture.isAlive());
        assertNull(main.mDetector);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing());
    }
}

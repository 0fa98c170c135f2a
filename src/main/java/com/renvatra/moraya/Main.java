/*
 * Runs an audio watermark detector from an SDK and shows its output as a scrolling console. A
 * start builds and configures a detector from saved preferences, then hands it to a capture
 * thread. In detect mode, a 100 ms main-thread clock turns the latest payload into a running
 * position in seconds and prints the lyric stored under that second. Detect and record sessions
 * share mDetector and mAudioThread, so only one can run at a time. Every call to stopDetection or
 * stopRecord clears both. Text from any thread is posted through mHandler to the main thread
 * before it reaches the text view.
 */
package com.renvatra.moraya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivex.syncnow.AwmSyncDetector;
import com.pelvivex.syncnow.AwmSyncDetectorFactory;
import com.pelvivex.syncnow.AwmSyncDetectorListener;
import com.pelvivex.syncnow.example.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * @brief Demo class managing the welcome screen and calls to the sync-now SDK
 */
public class Main extends Activity implements AwmSyncDetectorListener {
    private static final String TAG = "SyncNow/Main";
    /**
     * Compile-time false, so every block guarded by VERBOSE is skipped; set it true to log entry
     * and exit of most methods.
     */
    private static final boolean VERBOSE = false;

    /**
     * Id given to the settings item in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int SETTINGS_MENU_ID = 1;

    /**
     * getNextAvailableFileName rebuilds names from the text before the last underscore, so these
     * bases must keep their "_N" suffix.
     */
    private static final String DEFAULT_FILE_NAME_AUDIO_RECORD = "SyncNow_1.wav";
    private static final String DEFAULT_FILE_NAME_LOG = "SyncNow_1.txt";

    /**
     * Created with the activity on the main thread, so mUpdateClock always runs there.
     */
    private final Handler mClockHandler  = new Handler();

    // Buffered changing reading from preferences
    private boolean mLogEnabled = false;
    /**
     * Filled by updateSettings and passed to setLicense, whose result picks the detector parameter
     * type.
     */
    private String  mLicense = "";
    /**
     * Always true here, so onCreate starts a detection session at once.
     */
    private boolean mAutoStart = true;

    // Input audio record file
    private String  mFileNameInputAudioRecord = Environment.getExternalStorageDirectory()
            + File.separator + DEFAULT_FILE_NAME_AUDIO_RECORD;

    // Log file
    private String  mFileNameLog = Environment.getExternalStorageDirectory()
            + File.separator + DEFAULT_FILE_NAME_LOG;

    // Detector
    AwmSyncDetector mDetector = null;

    /**
     * Non-null only between a successful startDetector and destroyAudio; the Detect and Record
     * buttons test it to decide between start and stop.
     */
    public Thread   mAudioThread  = null;

    // UI
    private TextView     mMessageView = null;
    private TextView     mWmkPresenceStatusTxtView = null;
    private ScrollView   mScrollView  = null;
    private Button       mButtonDetect = null;
    private Button       mButtonRecord = null;

    /**
     * Enabled only while a session runs, because the presence query needs a live mDetector.
     */
    private Button 		mButtonTestWmkPresence = null;
    MenuItem mSettingsMenu;

    // Detection parameters
    static int mNumIdentifierBits       = 0;
    /**
     * Read from preferences by updateSettings and copied into the detector parameters by
     * startDetector.
     */
    static int mNumTimeStampBits        = 0;
    static boolean mTimeStampLoop       = false;
    static String mVersionText = null;
    static int count = 0;
    static int count_tp=0;
    int sec = 0;
    int min = 0;
    int hour = 0;
    int flage=0;
    int commonflage=0;
    int diff_flage=0;
    /**
     * Running position in seconds, used as the key into timestamp; each clock tick adds 0.1 and
     * each new timestamp event resets it.
     */
    double diff = 0.0;
    long currenttimest = 0;
    long milldiff = 0;
    Calendar cal = Calendar.getInstance();
    /**
     * Last created activity; the static println and the handler path reach the UI only through it,
     * so output is dropped while it is null.
     */
    private static Main mInstance = null;
    double tpdiff = 0.0;
    /**
     * Seconds whose lyric was already returned; only the last element is compared, so a second is
     * skipped only if it was the most recent one printed.
     */
    ArrayList<Integer> printedSeconds = new ArrayList<Integer>();
    /**
     * Seconds since the fixed start date, reduced modulo 8553600 into currentps once per session.
     */
    long diff1=0;
    long currentps=0;
    long diffSeconds=0;
    long diffMinutes=0;
    long diffHours=0;
    long diffDays=0;
    double notp=0;
    String retValue = null;

    // Payload and Alarm events
    PayloadEvent latestPayload = new PayloadEvent();
    /**
     * Set by startDetection and cleared by stopDetection; mUpdateClock stops rescheduling itself
     * once it is false.
     */
    boolean clockRunning=false;
    @Override
    public void onDebug(String msg)
    {
        // Routed through requestPrint so the text is shown on the main thread whatever thread the
        // SDK calls from.
        requestPrint("[OnDebug] " + msg);
    }

    @Override
    public void onPayload(PayloadEvent event)
    {
        // Only the newest event is kept; mUpdateClock reads it on each tick, so events arriving
        // between two ticks replace each other.
        latestPayload=event;
    }

    double[] subt = {4, 3, 2, 1};
    @Override
    public void onAlarm(AlarmEvent aAlarm)
    {
        // Confidence values are dropped here, so only other info, errors and alerts reach the
        // console.
        if (AlarmEventType.TYPE_INFO == aAlarm.type &&
                AlarmEventCode.INFO_CONFIDENCE_VALUE == aAlarm.code) {
            // Ignore confidence value
            return;
        }
        requestPrint("[OnAlarm] " + convertAlarmtoString(aAlarm));
    }

    //--------------------------------------------------------
    // Local Static
    //--------------------------------------------------------
    // Handler to print on main thread
    private static int REQUEST_PRINT = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so println and the view updates run there; other messages return false.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean ret = true;
            if( msg != null && msg.obj != null && REQUEST_PRINT == msg.what ) {
                println ( msg.obj.toString() );
            } else {
                ret = false;
            }
            return ret;
        }
    });
    // Limit the size of buffered information displayed.
    // prior buffered data are flushed when buffer full.
    final static int SCROLL_UI_SIZE_BUFFER_MESSAGE = 8192; // characters in buffer
    /**
     * Maps a position in whole seconds to the lyric line printed when (int) diff reaches it.
     */
    @SuppressLint("UseSparseArrays")
    Map<Integer, String> timestamp = new HashMap<Integer, String>();
    //--------------------------------------------------------
    // Activity Methods
    //--------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Set before any print, because requestPrint and println discard output while mInstance is
        // null.
        mInstance = this;

        mButtonDetect = findViewById( R.id.buttonDetect );
        mButtonRecord = findViewById( R.id.buttonRecord );

        mMessageView = findViewById( R.id.textToDisplay );
        mMessageView.setText( "" );

        mButtonTestWmkPresence = findViewById (R.id.buttonGetWatermarkPresence);
        mButtonTestWmkPresence.setEnabled(false);
        mWmkPresenceStatusTxtView = findViewById (R.id.wmkPresenceTxtView);
        mWmkPresenceStatusTxtView.setText(R.string.presenceDefault);

        mScrollView  = findViewById( R.id.scrollView );

        // Keys are seconds matched against the truncated running position in
        // convertPayloadtoString; a key is printed once on reaching it, not per tick.
        timestamp.put(10, "He deva tujhya dari aalo gunagaan gaaya");
        timestamp.put(28, "tujhya ina manasacha janm jaaee vaya");
        timestamp.put(44,"he deva dili haak udddhaar karaya");
        timestamp.put(54, "abhalachi chhaya tujhi samindarachi maya");
        timestamp.put(66,"moraya…..moraya…..moraya…..moraya…..");
        timestamp.put(108, "He deva tujhya dari aalo gunagaan gaaya");
        timestamp.put(115, "tujhya ina manasacha janm jaaee vaya");
        timestamp.put(121,"he deva dili haak udddhaar karaya");
        timestamp.put(128, "abhalachi chhaya tujhi samindarachi maya");
        timestamp.put(135,"moraya…..moraya…..moraya…..moraya…..");
        timestamp.put(182,"Omkarach rup tujh charachara mandi");
        timestamp.put(189,"jhad yeli pana sang ful tu sugandhi");
        timestamp.put(195,"bhagatacha pathirakha garibacha wali");
        timestamp.put(202,"majhi bhakti- tujhi shakti ekarup jhali");
        timestamp.put(208, "deva dili haak uddhaar karaya");
        timestamp.put(215, "abhalachi chhaya tujhi samindarachi maya");
        timestamp.put(221,"moraya…..moraya…..moraya…..moraya…..");
        timestamp.put(281, "aadi ant tuch khara tuch buddhi data");
        timestamp.put(288,"sharan mi alo tula payavar matha");
        timestamp.put(294,"danka vaaj daha dishi gajar navacha");
        timestamp.put(301,"sankatala bal dei avatar devacha");
        timestamp.put(307, "deva dili haak uddhar karaya");
        timestamp.put(314,"abhalachi chhaya tujhi samindarachi maya");
        timestamp.put(320,"moraya…..moraya…..moraya…..moraya…..");
        timestamp.put(324,"Ganapati Bappa Moraya");
        timestamp.put(327, "Mangalmurti Morya");
        timestamp.put(330, "moraya…..moraya…..moraya…..moraya…..");
        timestamp.put(337,"Moraya moraya mi baal tanhe");
        timestamp.put(343,"tujhich seva karu kaay jane");
        timestamp.put(350,"anyay majhe kotyan koti");
        timestamp.put(357,"moreshwara baa tu ghaal poti");


        // Detection starts without a click; a failure only logs a warning and leaves the buttons
        // in their idle state.
        if( mAutoStart ) {
            startDetection();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Settings are only reachable when both buttons are enabled, which happens only when no
        // session is running, so preferences cannot change under a live detector.
        if ( mButtonDetect.isEnabled() && mButtonRecord.isEnabled() ) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        if(VERBOSE) {
            Log.v(TAG, "# +Create Options");
        }
        super.onCreateOptionsMenu(aMenu);
        // This is the only item added, which is why onPrepareOptionsMenu can address it as
        // getItem(0).
        mSettingsMenu = aMenu.add(Menu.NONE, SETTINGS_MENU_ID, Menu.NONE, R.string.preference);
        mSettingsMenu.setIcon(android.R.drawable.ic_menu_preferences);

        if(VERBOSE) {
            Log.v(TAG, "# -Create Options");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        if(VERBOSE) {
            Log.v(TAG, "# +Menu Options");
        }
        super.onOptionsItemSelected(aItem);
        boolean retCode = true;
        switch (aItem.getItemId()) {
            case SETTINGS_MENU_ID: {
                startActivity(new Intent(this, PreferenceSettings.class));

                break;
            }
            default: {
                retCode = false;
                break;
            }
        }
        if(VERBOSE) {
            Log.v(TAG, "# -Menu Options");
        }
        return retCode;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // stopRecord tears down whichever session is active, thread first and then detector,
        // before exit ends the process.
        stopRecord();
        exit(0);
    }

    public void onButtonDetect( View aView )
    {
        // A null thread means no session is running, because startDetector creates the thread only
        // on success.
        if( null == mAudioThread ) {
            startDetection();
        } else {
            stopDetection();
        }
    }

    public void onButtonRecord( View aView )
    {
        if( null == mAudioThread ) {
            startRecord();
        } else {
            stopRecord();
        }
    }

    public void onButtonGetWatermarkPresence( View aView )
    {
        // mDetector is null outside a session, so a click then does nothing; the presence flag is
        // queried on demand, not pushed.
        if(mDetector != null) {
            if (mDetector.getWatermarkPresence()) {
                mWmkPresenceStatusTxtView.setText(R.string.presenceOn);
                mWmkPresenceStatusTxtView.setTextColor(Color.GREEN);
            } else {
                mWmkPresenceStatusTxtView.setText(R.string.presenceOff);
                mWmkPresenceStatusTxtView.setTextColor(Color.RED);
            }
            Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
            mWmkPresenceStatusTxtView.startAnimation(shakeAnim);
        }
    }

    public String convertPayloadtoString(PayloadEvent event)
    {
        // Cleared on every call, so a tick that matches no lyric returns null and requestPrint
        // ignores it.
        retValue = null;
        // The key uses the position before this call adds 0.1. Example: if a new timeStamp of 10
        // arrives, this call reads the old diff, diff becomes 10.1 at the end, and the next tick
        // reads 10 and returns the lyric for 10.
        int second = (int) diff;
        int lastPrintedSecond=0;
        if (AwmSyncDetectorListener.PayloadType.TYPE_IDENTIFIED == event.payloadType) {
            if(printedSeconds!=null) {
                if (!printedSeconds.isEmpty()) {
                    lastPrintedSecond = printedSeconds.get(printedSeconds.size() - 1);
                }
            }
            // A lyric is returned only once per second value: the last printed key is remembered
            // in printedSeconds, so the ten calls within the same second return it just once.
            if(timestamp.containsKey(second) && lastPrintedSecond != second){
                retValue = timestamp.get(second);
                printedSeconds.add(second);
            }
            // An event with a content id but no timestamp only resets count_tp; the position still
            // advances below.
            if (-1 != event.contentID && -1 == event.timeStamp) {
                count_tp = 0;
            } else if (-1 != event.timeStamp && -1 == event.contentID) {
                // timestamp event: restart the running position when the timestamp changes
                if(mDetector != null) {
                    // A repeated timestamp keeps diff running, so the position advances by ticks
                    // between changes; lastTimeStamp starts at 0.0, so a first timestamp of 0 does
                    // not reset it.
                    if (lastTimeStamp != event.timeStamp) {
                        diff = event.timeStamp; //start diff
                        lastTimeStamp = event.timeStamp;
                    }
                    try {
                        String dateStart = "2006-01-01 00:00:00";
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Example: if millies - startMillis is 8553700000 ms, diff1 is 8553700 s
                        // and currentps is 8553700 % 8553600 = 100.
                        long startMillis = dateFormat.parse(dateStart).getTime();
                        long millies = Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
                        // diff_flage keeps this base computed once per session; stopDetection
                        // clears it so the next session recomputes it.
                        if(diff_flage==0) {
                            diff1 = millies - startMillis;
                            diff1 = diff1 / 1000;
                            currentps = diff1 % 8553600;
                            diff_flage = 1;
                            flage = 1;
                        }
                        long ctps = currentps;
                        // flage is 1 on the first timestamp event of a session, so only later
                        // events add the timestamp to the base. Example: currentps 100 plus
                        // timeStamp 20 gives ctps 120.
                        if (flage == 2) {
                            tpdiff = event.timeStamp;
                            ctps = ctps + (long) tpdiff;
                        }
                        // Example: ctps 120 gives 0 seconds, 2 minutes, 0 hours and 0 days; 3725
                        // gives 5 s, 2 min, 1 h.
                        diffSeconds = ctps % 60;
                        diffMinutes = (ctps / 60) % 60;
                        diffHours = (ctps / (60 * 60)) % 24;
                        diffDays = ctps / (24 * 60 * 60);
                        count_tp++;
                    } catch (Exception e) {
                        Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
                    }
                }
                // Set after every timestamp event, even when mDetector is null, so all later ones
                // add their timestamp.
                flage = 2;
            } else {
                // Only an event with both or neither of contentID and timeStamp at -1 reaches this
                // branch, and it replaces any lyric found above.
                retValue = "Unknown TYPE_IDENTIFIER received";
            }
            // Runs for every identified event, so at one tick per 100 ms the position grows by
            // about one second per second.
            diff = diff + 0.1;
        }
        return retValue;
    }

    public String convertAlarmtoString(AlarmEvent event)
    {
        // Only the default branch exists, so each alarm is classified by the if chain. A
        // confidence info leaves retVal empty, which append ignores.
        String retVal;
        String s;
        switch (event.type) {
            default:
                retVal = "";
                if (AlarmEventType.TYPE_INFO == event.type &&
                        AlarmEventCode.INFO_CONFIDENCE_VALUE == event.code) {
                    s = "Confidence:" + event.message;
                } else if (AlarmEventType.TYPE_ERROR == event.type &&
                        AlarmEventCode.ERROR_LICENSE == event.code) {
                    retVal = "error: license";
                } else {
                    retVal = "alert: " + event.message;
                }
                break;
        }
        return retVal;
    }

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    double lastTimeStamp = 0.0;
    private boolean updateSettings()
    {
        // Reads every detection setting from default shared preferences, falling back to resource
        // defaults. It returns false on the first exception so startDetector can refuse to start.
        boolean retCode = true;
        Resources resourcesInst = getResources();
        if( VERBOSE ) {
            Log.v(TAG, "# updateSettings()");
        }
        // Update Detection Parameters
        String errorInfo = "";
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            boolean tempBoolDefaultValue = resourcesInst.getBoolean(R.bool.loopDefaultValue);
            mTimeStampLoop = pref.getBoolean("loop", tempBoolDefaultValue);

            tempBoolDefaultValue = resourcesInst.getBoolean(R.bool.logDefaultValue);
            mLogEnabled = pref.getBoolean( "log", tempBoolDefaultValue);

            // Names the step that is about to run, so the error log shows which setting failed;
            // failures in the two boolean reads above log an empty label.
            errorInfo = "error in License setting ";
            String stringDefaultValue = resourcesInst.getString(R.string.licenseDefaultValue);
            mLicense = pref.getString("license", stringDefaultValue);

            errorInfo = "error in NumIdentifierBits setting ";
            stringDefaultValue = resourcesInst.getString(R.integer.numIdentifierBitsDefaultValue);
            // A non-numeric stored string makes Integer.valueOf throw, which lands in the catch
            // and returns false.
            mNumIdentifierBits = Integer.valueOf(pref.getString("numIdentifierBits", stringDefaultValue));

            errorInfo = "error in NumTimeStampBits setting ";
            stringDefaultValue = resourcesInst.getString(R.integer.numTimeStampBitsDefaultValue);
            mNumTimeStampBits = Integer.valueOf(pref.getString("numTimeStampBits", stringDefaultValue));

            if(VERBOSE) {
                Log.i(TAG, "#  mTimeStampLoop=" + mTimeStampLoop);
                Log.i(TAG, "#  mLogEnabled=" + mLogEnabled);
                Log.i(TAG, "#  mNumIdentifierBits=" + mNumIdentifierBits);
                Log.i(TAG, "#  mNumTimeStampBits=" + mNumTimeStampBits);
            }
        } catch( Exception ex ) {
            Log.e("## Main:updateSettings","EXCEPTION: " + errorInfo + "Msg: " + ex.getMessage());
            retCode = false;
        }

        if(VERBOSE) {
            Log.v(TAG, "# -updateSettings()");
        }
        return retCode;
    }

    /**
     * @brief generate a non-used filename based on the one indicated
     * @param aFileName :base name use for the first generated candidate
     * @param aExtension :file extension associated to all generated filename
     **/
    private String getNextAvailableFileName(String aFileName,String aExtension)
    {
        // Example: with base ".../SyncNow_1.wav", if _1 and _2 exist, the loop tries _1 and _2 and
        // returns _3. The caller stores the result, so the next session starts from _3.
        String nextValidName=aFileName;
        File file = new File(nextValidName);
        int numFile = 1;
        while (file.exists()) {
            int lastUnderscore = aFileName.lastIndexOf("_");
            String prefix = aFileName.substring(0, lastUnderscore);
            nextValidName = prefix + "_" + Integer.toString(numFile) + aExtension;
            file = new File(nextValidName);
            numFile++;
        }
        file.delete();
        return nextValidName;
    }

    /**
     * @brief starts SDK sanity check, allocates necessary objects, instantiates sdk
     */
    private synchronized boolean startDetector(boolean aWithRecord)
    {
        if(VERBOSE) {
            Log.v(TAG, "# +startDetector()");
        }
        boolean retCode = false;

        // Stays at the error value unless setLicense is reached, which keeps retCode false on
        // every earlier failure.
        AwmSyncDetector.SdkDetectorType sdkDetector = AwmSyncDetector.SdkDetectorType.DETECTOR_TYPE_ERROR;

        // A fresh detector is created on each start and destroyed on each stop or failed start.
        mDetector = AwmSyncDetectorFactory.createAwmSyncDetector(this);
        if (null == mDetector) {
            Toast.makeText( this, "SDK error.\nSDK can not be instantiated.", Toast.LENGTH_LONG ).show();
            Log.e("Main::startDetector","## createAwmSyncDetector() failure");
        } else {
            requestPrint ( "Version: " + mDetector.getVersion() );

            // Settings are reread on every start, so changes made in the settings screen apply to
            // the next session.
            if( !updateSettings() ) {
                Toast.makeText( this, "Invalid Settings.\nPlease check your settings value.", Toast.LENGTH_LONG ).show();
            } else {
                mDetector.setListener( this );

                // The license result picks which parameter set applies: full parameters, snap
                // parameters, or none on error.
                sdkDetector = mDetector.setLicense( mLicense );
                if( AwmSyncDetector.SdkDetectorType.DETECTOR_TYPE_ERROR == sdkDetector ) {
                    Toast.makeText( this, "License error: please check license value", Toast.LENGTH_LONG ).show();
                    Log.e("Main::startDetector","## setLicense() returned DETECTOR_TYPE_ERROR");
                } else if (AwmSyncDetector.SdkDetectorType.DETECTOR_TYPE_SYNCNOW == sdkDetector) {

                    AwmSyncDetector.DetectorParameters params = new AwmSyncDetector.DetectorParameters();
                    params.mNumIdentifierBits = mNumIdentifierBits;
                    params.mNumTimeStampBits  = mNumTimeStampBits;
                    // Both parameter branches pass the same mode value, 2.
                    params.mMode              = 2;
                    params.mTimeStampLoop     = mTimeStampLoop;

                    if( !mDetector.setDetectorParameters(params) ) {
                        Toast.makeText( this, "Detection parameters error: please check your settings", Toast.LENGTH_LONG ).show();
                    } else {
                        retCode = true;
                    }
                } else if (AwmSyncDetector.SdkDetectorType.DETECTOR_TYPE_SNAP == sdkDetector) {

                    // This parameter type carries no bit counts, so only mode and loop are set
                    // here.
                    AwmSyncDetector.SnapDetectorParameters params = new AwmSyncDetector.SnapDetectorParameters();
                    params.mMode              = 2;
                    params.mTimeStampLoop     = mTimeStampLoop;

                    if( !mDetector.setSnapDetectorParameters(params) ) {
                        Toast.makeText( this, "SNAP detection parameters error: please check your settings", Toast.LENGTH_LONG ).show();
                    } else {
                        retCode = true;
                    }
                } else {
                    Log.e("Main::startDetector","## unknown return code from setLicense()");
                }

                if( retCode ) {
                    if( mLogEnabled ) {
                        // The chosen name replaces mFileNameLog, so each session writes to a new
                        // file and never overwrites an older one.
                        mFileNameLog = getNextAvailableFileName(mFileNameLog,".txt");

                        if( null != mFileNameLog ) {
                            println ( "Log: " + mFileNameLog );
                            // log event to file
                            if (!mDetector.setLogFilename(mFileNameLog)) {
                                Log.e("Main::startDetector","## set log file failure");
                            }
                        }

                    }

                    if( aWithRecord ) {
                        // Recording gets its own numbered .wav name the same way, only when
                        // started from the Record button.
                        mFileNameInputAudioRecord = getNextAvailableFileName(mFileNameInputAudioRecord,".wav");

                        if( null != mFileNameInputAudioRecord ) {
                            println ( "Record: " + mFileNameInputAudioRecord );
                            if (!mDetector.setRecorderFilename(mFileNameInputAudioRecord)) {
                                // recorded file name
                                Log.e("Main::startDetector","## set record file failure");
                            }
                        }

                    }

                    // The thread starts only after all configuration succeeded, so a non-null
                    // mAudioThread always has a configured detector.
                    mAudioThread = new AudioCapture( mDetector );
                    mAudioThread.setPriority( Thread.MAX_PRIORITY );
                    mAudioThread.start();
                }
            }
        }
        if( !retCode ) {
            // A detector that did not start is destroyed, so the next start does not leak it.
            AwmSyncDetectorFactory.destroy(mDetector);
            mDetector = null;
        }
        if(VERBOSE) {
            Log.v(TAG, "# -startDetector:" + retCode);
        }
        return retCode;
    }

    // Prints the lyric line for the latest payload every 100 ms while detecting
    private final Runnable mUpdateClock = new Runnable() {
        // Runs on the main thread through mClockHandler; only startDetection posts it, so record
        // sessions print no lyrics.
        public void run() {
            if(clockRunning) {
                // onPayload only replaces latestPayload, so the same event may be
                // converted several times until a new one arrives.
                requestPrint(convertPayloadtoString(latestPayload));
                // Reschedules itself every 100 ms; clearing clockRunning ends the chain at the
                // next run.
                mClockHandler.postDelayed(mUpdateClock, 100);
            }
        }
    };

    /**
     * @brief starts the detection process
     */
    private void startDetection()
    {
        if(VERBOSE) {
            Log.v(TAG, "# +startDetection()");
        }
        // Holds the activity lock during the start so it cannot interleave with stop or with
        // synchronized startDetector and destroyAudio.
        synchronized(this) {
            mMessageView.setText("");
            // false means no audio file is recorded; the clock and button changes happen only if
            // the detector started.
            if( startDetector( false ) ) {
                clockRunning = true;
                // Posted after clockRunning is set, so the first run reschedules itself.
                mClockHandler.post(mUpdateClock);
                // Disable Record button
                mButtonRecord.setEnabled( false );

                mButtonDetect.setText( getString( R.string.stop ) );
                mButtonTestWmkPresence.setEnabled( true );
            } else {
                Log.w("Main::startDetection","## start detection failure");
            }
        }
        if(VERBOSE) {
            Log.v(TAG, "# -startDetection()");
        }
    }

    /**
     * @brief stops the detection process
     */
    private void stopDetection()
    {
        if(VERBOSE) {
            Log.v(TAG, "# +stopDetection()");
        }
        synchronized(this) {
            // Resets the running position and the once-per-session base, so the next session
            // starts from zero and recomputes currentps.
            diff=0.0;
            diff_flage=0;
            count=0;
            notp=0.0;
            mButtonDetect.setEnabled( false );
            mButtonDetect.setText( getString( R.string.stopping ) );
            mWmkPresenceStatusTxtView.setText(R.string.presenceDefault);
            mWmkPresenceStatusTxtView.setTextColor( Color.WHITE);
            // The capture thread is stopped and joined before the detector it was given is
            // destroyed.
            mAudioThread = destroyAudio();
            AwmSyncDetectorFactory.destroy(mDetector);
            mDetector = null;
            // Cleared after teardown; a clock run still queued stops rescheduling itself.
            clockRunning = false;
            mButtonDetect.setText( getString( R.string.detect ) );
            mButtonDetect.setEnabled( true );
            mButtonRecord.setEnabled( true );
            mButtonTestWmkPresence.setEnabled( false );
        }
        if(VERBOSE) {
            Log.v(TAG, "# -stopDetection()");
        }
    }

    /**
     * @brief starts the recording process
     */
    private void startRecord()
    {
        if(VERBOSE) {
            Log.v(TAG, "# +startRecord()");
        }
        synchronized(this) {
            mMessageView.setText("");
            // true adds a numbered .wav output; unlike startDetection, the lyric clock is not
            // started.
            if( startDetector( true ) ) {

                // Disable Detect button
                mButtonDetect.setEnabled( false );

                mButtonRecord.setText( getString( R.string.stop ) );
                mButtonTestWmkPresence.setEnabled( true );
            } else {
                Log.w("Main::startDetection","## start detection record failure");
            }
        }
        if(VERBOSE) {
            Log.v(TAG, "# -startRecord()");
        }
    }

    /**
     * @brief stops the recording process
     */
    private void stopRecord()
    {
        if(VERBOSE) {
            Log.v(TAG, "# +stopRecord()");
        }
        synchronized(this) {
            // Runs from onDestroy as well as from the button, so it must work whether or not a
            // session is active.
            mButtonRecord.setEnabled( false );
            mButtonRecord.setText( getString( R.string.stopping ) );
            mWmkPresenceStatusTxtView.setText(R.string.presenceDefault);
            mWmkPresenceStatusTxtView.setTextColor( Color.WHITE);

            // Same order as stopDetection: thread joined before the detector is destroyed.
            mAudioThread = destroyAudio();
            AwmSyncDetectorFactory.destroy(mDetector);
            mDetector = null;
            mButtonRecord.setText( getString( R.string.record ) );
            mButtonRecord.setEnabled( true );
            mButtonDetect.setEnabled( true );
            mButtonTestWmkPresence.setEnabled( false );
        }
        if(VERBOSE) {
            Log.v(TAG, "# -stopRecord()");
        }
    }

    /**
     * @brief destroys the audio thread
     */
    private synchronized Thread destroyAudio()
    {
        if(VERBOSE) {
            Log.v(TAG, "# +destroyAudio()");
        }
        // Interrupt asks the capture thread to stop, and join then blocks the caller, usually the
        // main thread, until it ends.
        if( null!=mAudioThread) {
            mAudioThread.interrupt();
            if( null != mAudioThread
                    && mAudioThread.isAlive() ){
                try {
                    // An interrupt while waiting is ignored and the reference is cleared anyway.
                    mAudioThread.join();
                } catch (InterruptedException e) {
                    // continue.
                }
            }
            mAudioThread = null;
        }
        if(VERBOSE) {
            Log.v(TAG, "# -destroyAudio()");
        }
        // Always null at this point, so callers assigning the result clear mAudioThread either
        // way.
        return mAudioThread;
    }

    /**
     * Posts the text to the main thread handler for display
     */
    public void requestPrint( String aMsg )
    {
        // Null text is dropped, so converters can return null when they have nothing to show.
        if( null != aMsg ) {
            Message msg = new Message();
            msg.obj = aMsg;
            msg.what = REQUEST_PRINT;
            // The message is sent to the newest activity's handler rather than this object's, so
            // output always goes to the live screen.
            if( null != mInstance && null != mInstance.mHandler ) {
                mInstance.mHandler.sendMessage( msg );
            }
        }
    }

    /**
     * @brief scrolls the display window containing the console information
     * @param aString the string associated to the message to be displayed
     */
    public synchronized void append( String aString )
    {
        if(VERBOSE) {
            Log.v(TAG, "# +append" );
        }
        try{
            // Limit size of buffered messages:
            // when size exceeds this constant,
            // drop the first half of the displayed text
            if (mMessageView.getText().length() > SCROLL_UI_SIZE_BUFFER_MESSAGE) {
                CharSequence back = mMessageView.getText();
                mMessageView.setText("(previous info cut)");
                mMessageView.append(back.subSequence(
                        SCROLL_UI_SIZE_BUFFER_MESSAGE/2,
                        back.length()));
            }

            if (aString != null && aString.length() > 0) {
                mMessageView.append(aString + "\n");
                // The scroll is posted so it runs after the view has laid out the new text;
                // scrolling at once could stop short of the last line.
                mMessageView.post(new Runnable() {
                    @Override public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }

        }catch( Exception e )
        {
            Log.w("## append()"," Exception msg=" + e.getMessage());
        }

        if(VERBOSE) {
            Log.v(TAG, "# -append()" );
        }
    }

    /**
     * @brief Prints the output message on the window
     * @param  aObj the string containing the information to be displayed
     * @return returns the corresponding string being displayed
     */
    public static String println( Object aObj )
    {
        String res;
        if(VERBOSE) {
            Log.v(TAG, "# +println()" );
        }

        // Null becomes "<null>" so a missing object still shows up in the console.
        if( null == aObj ) {
            res = "<null>";
        } else {
            res = aObj.toString();
        }

        // Without a live activity the text is only returned, not displayed.
        if( null != mInstance ) {
            mInstance.append( res );
        }

        if(VERBOSE) {
            Log.v(TAG, "# -println()" );
        }

        return res;
    }

    /**
     * @brief Necessary for the app paused/close
     * @param returnCode exit type
     */
    public static void exit(int returnCode)
    {
        // Called from onDestroy; it ends the app's own process through killProcess.
        System.out.println("exit: "+returnCode);
        try{
            Thread.sleep(0);
        }catch( InterruptedException e ){
            println("error: please report logs");
            e.printStackTrace();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        if( null != mInstance ) {
            mInstance.finish();
        }
    }
}

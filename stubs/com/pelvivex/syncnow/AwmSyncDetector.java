/*
 * Stand-in for the outside audio-watermark detection SDK, which can't be had here. It decodes no
 * watermark and refuses every licence; it keeps its parameters, writes the events it reports to
 * a log file and records the audio handed to it as a 16-bit mono PCM WAV file.
 */
package com.pelvivex.syncnow;

import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventCode;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventType;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AwmSyncDetector {

    /** The rate, in Hz, of the audio that the detector takes. */
    public static final int SAMPLE_RATE = 44100;

    private static final int WAV_HEADER_SIZE = 44;

    public enum SdkDetectorType { DETECTOR_TYPE_ERROR, DETECTOR_TYPE_SYNCNOW, DETECTOR_TYPE_SNAP }

    public static class DetectorParameters {
        public int mNumIdentifierBits;
        public int mNumTimeStampBits;
        public int mMode;
        public boolean mTimeStampLoop;
    }

    public static class SnapDetectorParameters {
        public int mMode;
        public boolean mTimeStampLoop;
    }

    private AwmSyncDetectorListener mListener;
    private DetectorParameters mParameters;
    private SnapDetectorParameters mSnapParameters;
    private Writer mLog;
    private RandomAccessFile mRecord;

    public String getVersion() {
        return "stand-in 1.0";
    }

    public void setListener(AwmSyncDetectorListener aListener) {
        mListener = aListener;
    }

    /** No licence server can be reached from the stand-in: every key is refused. */
    public SdkDetectorType setLicense(String aLicense) {
        report(new AlarmEvent(AlarmEventType.TYPE_ERROR, AlarmEventCode.ERROR_LICENSE,
                "license refused"));
        return SdkDetectorType.DETECTOR_TYPE_ERROR;
    }

    public boolean setDetectorParameters(DetectorParameters aParams) {
        if (aParams == null || aParams.mNumIdentifierBits < 0 || aParams.mNumTimeStampBits < 0) {
            return false;
        }
        mParameters = aParams;
        return true;
    }

    public boolean setSnapDetectorParameters(SnapDetectorParameters aParams) {
        if (aParams == null) {
            return false;
        }
        mSnapParameters = aParams;
        return true;
    }

    /** Each event reported from now on is also written to this file as a line. */
    public synchronized boolean setLogFilename(String aFileName) {
        try {
            mLog = new FileWriter(aFileName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The audio handed in from now on is recorded to this file as a WAV file. */
    public synchronized boolean setRecorderFilename(String aFileName) {
        try {
            mRecord = new RandomAccessFile(aFileName, "rw");
            mRecord.setLength(0);
            mRecord.write(new byte[WAV_HEADER_SIZE]);
            return true;
        } catch (IOException e) {
            mRecord = null;
            return false;
        }
    }

    /** Takes the first aCount 16-bit samples of a buffer read from the microphone. */
    public synchronized void processAudio(short[] aSamples, int aCount) {
        if (mRecord != null) {
            ByteBuffer bytes = ByteBuffer.allocate(aCount * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(aSamples, 0, aCount);
            try {
                mRecord.write(bytes.array());
            } catch (IOException e) {
                report(new AlarmEvent(AlarmEventType.TYPE_ERROR, null, "recording: " + e));
            }
        }
    }

    /** The stand-in decodes no watermark. */
    public boolean getWatermarkPresence() {
        return false;
    }

    private synchronized void report(AlarmEvent aAlarm) {
        if (mLog != null) {
            try {
                mLog.write(aAlarm.type + " " + aAlarm.code + " " + aAlarm.message + "\n");
                mLog.flush();
            } catch (IOException e) {
                // the event still reaches the listener
            }
        }
        if (mListener != null) {
            mListener.onAlarm(aAlarm);
        }
    }

    /** Closes the log and completes the recording's WAV header. */
    synchronized void close() {
        try {
            if (mLog != null) {
                mLog.close();
            }
            if (mRecord != null) {
                int dataSize = (int) mRecord.length() - WAV_HEADER_SIZE;
                ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                        .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                        .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
                mRecord.seek(0);
                mRecord.write(header.array());
                mRecord.close();
            }
        } catch (IOException e) {
            // nothing more can be written
        } finally {
            mLog = null;
            mRecord = null;
        }
    }
}

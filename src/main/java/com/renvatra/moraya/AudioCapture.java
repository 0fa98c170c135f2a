/*
 * Runs a background thread that opens the microphone at the detector's sample rate as 16-bit mono
 * PCM. It passes each buffer it reads to the detector's processAudio. When the thread is
 * interrupted it stops and releases the recorder, even if processing throws.
 */
package com.renvatra.moraya;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelvivex.syncnow.AwmSyncDetector;

/**
 * @brief Microphone capture thread: hands each buffer of 16-bit mono PCM read to the detector
 * until the thread is interrupted
 */
public class AudioCapture extends Thread {

    private final AwmSyncDetector mDetector;

    public AudioCapture( AwmSyncDetector aDetector )
    {
        mDetector = aDetector;
    }

    @Override
    public void run()
    {
        int bufferSize = AudioRecord.getMinBufferSize( AwmSyncDetector.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
        AudioRecord recorder = new AudioRecord( MediaRecorder.AudioSource.MIC,
                AwmSyncDetector.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize );
        // getMinBufferSize gives a size in bytes, and each sample takes two bytes. Halving it
        // gives the number of shorts that fill the recorder's minimum buffer.
        short[] buffer = new short[bufferSize / 2];
        recorder.startRecording();
        try {
            while( !isInterrupted() ) {
                int read = recorder.read( buffer, 0, buffer.length );
                // Only a positive count is handed on. A read of zero samples, or a negative error
                // code, just loops back to the interrupt check.
                if( read > 0 ) {
                    mDetector.processAudio( buffer, read );
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }
}

/*
 * Stand-in for the outside audio-watermark detection SDK, which can't be had here: makes and
 * destroys detectors.
 */
package com.pelvivex.syncnow;

import android.content.Context;

public final class AwmSyncDetectorFactory {

    public static AwmSyncDetector createAwmSyncDetector(Context aContext) {
        return new AwmSyncDetector();
    }

    /** Closes the detector's log and recording; null is allowed. */
    public static void destroy(AwmSyncDetector aDetector) {
        if (aDetector != null) {
            aDetector.close();
        }
    }
}

/*
 * Stand-in for the outside audio-watermark detection SDK, which can't be had here: the listener
 * that the detector reports to, with only the members that the app uses.
 */
package com.pelvivex.syncnow;

public interface AwmSyncDetectorListener {

    enum PayloadType { TYPE_NOT_IDENTIFIED, TYPE_IDENTIFIED }

    enum AlarmEventType { TYPE_INFO, TYPE_ERROR }

    enum AlarmEventCode { INFO_CONFIDENCE_VALUE, ERROR_LICENSE }

    /** A decoded watermark: a content identifier or a timestamp, -1 where absent. */
    class PayloadEvent {
        public PayloadType payloadType = PayloadType.TYPE_NOT_IDENTIFIED;
        public long contentID = -1;
        public long timeStamp = -1;
    }

    class AlarmEvent {
        public AlarmEventType type;
        public AlarmEventCode code;
        public String message;

        public AlarmEvent(AlarmEventType aType, AlarmEventCode aCode, String aMessage) {
            type = aType;
            code = aCode;
            message = aMessage;
        }
    }

    void onPayload(PayloadEvent event);

    void onAlarm(AlarmEvent aAlarm);

    void onDebug(String msg);
}

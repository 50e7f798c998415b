package com.fenrelio.keywordsdetection.keywordslibrary;

/**
 * Process-wide wake-word audio routing settings: whether echo-cancelled capture is wanted, and
 * the threshold and buffer count that replace each model's own while TTS plays (null keeps
 * them). An app sets a new snapshot, then calls refreshWakewordAudioConfig on its detectors.
 */
public final class WakewordAudioRoutingConfig {

    private static volatile Snapshot current = new Snapshot(false, false, null, null);

    private WakewordAudioRoutingConfig() {}

    public static Snapshot getCurrent() {
        return current;
    }

    public static void setCurrent(Snapshot snapshot) {
        current = snapshot;
    }

    /** Immutable, so a detector reads one consistent set of values per frame. */
    public static final class Snapshot {
        private final boolean aecRegularRequested;
        private final boolean aecDuringTTSRequested;
        private final Float thresholdDuringTTS;
        private final Integer bufferCountDuringTTS;

        public Snapshot(boolean aecRegularRequested, boolean aecDuringTTSRequested,
                        Float thresholdDuringTTS, Integer bufferCountDuringTTS) {
            this.aecRegularRequested = aecRegularRequested;
            this.aecDuringTTSRequested = aecDuringTTSRequested;
            this.thresholdDuringTTS = thresholdDuringTTS;
            this.bufferCountDuringTTS = bufferCountDuringTTS;
        }

        public boolean isAECRegularRequested() {
            return aecRegularRequested;
        }

        public boolean isAECDuringTTSRequested() {
            return aecDuringTTSRequested;
        }

        public Float getThresholdDuringTTS() {
            return thresholdDuringTTS;
        }

        public Integer getBufferCountDuringTTS() {
            return bufferCountDuringTTS;
        }
    }
}

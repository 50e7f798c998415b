package com.fenrelio.keywordsdetection.keywordslibrary;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The microphone and the Silero VAD. Frames of frameSize 16-bit mono samples are read from
 * AudioRecord, scored by the VAD and handed on through the VAD gate: the gate is open while the
 * probability averaged over the last msWindow is at or above the threshold, and on opening it
 * first hands on the frames it held while closed.
 */
public class AudioProcessorFromVADOrFile {

    /** Receives the 16-bit frames of startListeningWithVAD. */
    public interface AudioFrameCallback {
        void onFrame(short[] samples, int len);
    }

    /** Receives the frames of startSVStreamingWithVADGate, scaled to [-1, 1). */
    public interface FloatFrameCallback {
        void onFrame(float[] samples, int frameLen);
    }

    private interface FrameSink {
        void accept(short[] frame);
    }

    private static final String TAG = "AudioProcessor";
    private static final long[] VAD_STATE_SHAPE = {2, 1, 64};

    private int frameSize = 1280;
    private int sampleRate = 16000;

    // Silero VAD v4: inputs input [1, N], sr (int64 scalar), h and c [2, 1, 64].
    private OrtEnvironment env;
    private OrtSession vadSession;
    private OnnxTensor sampleRateTensor;
    private final float[] vadH = new float[128];
    private final float[] vadC = new float[128];

    // Gate state, guarded by this.
    private float averageThreshold = 0.45f;
    private int msWindow = 1000;
    private final ArrayDeque<Float> recentProbabilities = new ArrayDeque<>();
    private final ArrayDeque<short[]> heldFrames = new ArrayDeque<>();
    private boolean gateOpen = false;

    private volatile float voiceProbability = 0f;
    private volatile long lastTimeHumanVoiceHeard = 0L;
    private volatile boolean detectionPaused = false;
    private volatile boolean micPaused = false;
    private volatile boolean wakewordTTSActive = false;
    private volatile int routedSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private final AtomicInteger recordingStreams = new AtomicInteger();

    private volatile MicStream listenStream;
    private volatile MicStream vadStream;
    private volatile MicStream svStream;

    /** The microphone and the VAD need nothing of the context. */
    public AudioProcessorFromVADOrFile(Context context) {
    }

    /** Loads the VAD model when vadPath is not null; without one the gate stays open. */
    public void init(int frameSize, int sampleRate, String vadPath) {
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        if (vadPath == null) return;
        try {
            env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(1);
            vadSession = env.createSession(vadPath, options);
            sampleRateTensor = OnnxTensor.createTensor(env, (long) sampleRate);
        } catch (OrtException e) {
            Log.e(TAG, "Failed to load the VAD model", e);
        }
    }

    /**
     * Reads and gates frames on the calling thread until stopListening(). Only the microphone is
     * served: callers pass null for audioFilePath.
     */
    public void startListeningWithVAD(AudioFrameCallback callback, String audioFilePath) {
        MicStream stream = new MicStream(false, false, true);
        listenStream = stream;
        readLoop(stream, true, true, frame -> callback.onFrame(frame, frame.length));
    }

    /** May be called from inside the callback; it does not wait for the loop. */
    public void stopListening() {
        MicStream stream = listenStream;
        if (stream != null) stream.running = false;
    }

    /** Scores frames on the calling thread until stopVADListening(), handing none on. */
    public void startVADListening(String audioFilePath) {
        MicStream stream = new MicStream(false, false, true);
        vadStream = stream;
        readLoop(stream, false, false, null);
    }

    public void stopVADListening() {
        MicStream stream = vadStream;
        if (stream != null) stream.running = false;
    }

    /**
     * Streams frames to callback on a thread of its own. Returns false when the recorder can't
     * start.
     *
     * @param noiseSuppression     attach the platform noise suppressor to the recording
     * @param vadGate              hand on frames only while the VAD gate is open
     * @param automaticGainControl attach the platform gain control to the recording
     * @param replayHeldFrames     when the gate opens, first hand on the frames held while closed
     * @param followAudioRouting   record from the source that refreshWakewordAudioConfig chooses
     * @param resetGateOnStart     clear the gate, VAD state and held frames before starting
     */
    public boolean startSVStreamingWithVADGate(boolean noiseSuppression,
                                               boolean vadGate,
                                               boolean automaticGainControl,
                                               boolean replayHeldFrames,
                                               boolean followAudioRouting,
                                               boolean resetGateOnStart,
                                               FloatFrameCallback callback) {
        if (resetGateOnStart) resetVADGateState();
        MicStream stream = new MicStream(noiseSuppression, automaticGainControl, followAudioRouting);
        if (!stream.open()) return false;
        svStream = stream;
        stream.thread = new Thread(() -> readLoop(stream, vadGate, replayHeldFrames,
                frame -> callback.onFrame(scaled(frame), frame.length)), "SVStream");
        stream.thread.start();
        return true;
    }

    /** Stops the stream; from any other thread than its own it waits until the mic is closed. */
    public void stopSVStreamingWithVADGate() {
        MicStream stream = svStream;
        if (stream == null) return;
        stream.running = false;
        if (stream.thread != null && stream.thread != Thread.currentThread()) {
            try {
                stream.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void setVADParams(float averageThreshold, int msWindow) {
        this.averageThreshold = averageThreshold;
        this.msWindow = msWindow;
    }

    /** Closes the gate and clears the VAD state and the held frames. */
    public synchronized void resetVADGateState() {
        gateOpen = false;
        recentProbabilities.clear();
        heldFrames.clear();
        Arrays.fill(vadH, 0f);
        Arrays.fill(vadC, 0f);
    }

    public float getVoiceProbability() {
        return voiceProbability;
    }

    public long getLastTimeHumanVoiceHeard() {
        return lastTimeHumanVoiceHeard;
    }

    /** While paused, frames are read but neither scored nor handed on. */
    public void setDetectionPaused(boolean paused) {
        detectionPaused = paused;
    }

    public void pauseMic() {
        micPaused = true;
    }

    public void resumeMic() {
        micPaused = false;
    }

    /** True while a recorder of this processor is recording. */
    public boolean isActive() {
        return recordingStreams.get() > 0;
    }

    public void setWakewordTTSActive(boolean active) {
        wakewordTTSActive = active;
        refreshWakewordAudioConfig();
    }

    /**
     * Echo-cancelled capture (VOICE_COMMUNICATION) when the bridge allows it and the routing config
     * asks for it now, else VOICE_RECOGNITION. Running loops reopen their recorder on a change.
     */
    public void refreshWakewordAudioConfig() {
        WakewordAudioRoutingConfig.Snapshot config = WakewordAudioRoutingConfig.getCurrent();
        boolean requested = config.isAECRegularRequested()
                || (wakewordTTSActive && config.isAECDuringTTSRequested());
        routedSource = requested && WakewordTTSBridge.shouldUseAECRouting()
                ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    public synchronized void closeVAD() {
        try {
            if (sampleRateTensor != null) sampleRateTensor.close();
            if (vadSession != null) vadSession.close();
        } catch (OrtException e) {
            Log.w(TAG, "Failed to close the VAD model", e);
        }
        sampleRateTensor = null;
        vadSession = null;
    }

    /** Runs the VAD on one frame, carrying its state, and records the voice statistics. */
    private synchronized float score(short[] frame) {
        float probability = 0f;
        if (vadSession != null) {
            float[] input = scaled(frame);
            Map<String, OnnxTensor> feeds = new HashMap<>();
            try (OnnxTensor audio = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), new long[]{1, input.length});
                 OnnxTensor h = OnnxTensor.createTensor(env, FloatBuffer.wrap(vadH), VAD_STATE_SHAPE);
                 OnnxTensor c = OnnxTensor.createTensor(env, FloatBuffer.wrap(vadC), VAD_STATE_SHAPE)) {
                feeds.put("input", audio);
                feeds.put("sr", sampleRateTensor);
                feeds.put("h", h);
                feeds.put("c", c);
                try (OrtSession.Result result = vadSession.run(feeds)) {
                    probability = ((float[][]) result.get(0).getValue())[0][0];
                    ((OnnxTensor) result.get(1)).getFloatBuffer().get(vadH);
                    ((OnnxTensor) result.get(2)).getFloatBuffer().get(vadC);
                }
            } catch (OrtException e) {
                Log.e(TAG, "VAD failed", e);
            }
        }
        voiceProbability = probability;
        if (probability >= averageThreshold) {
            lastTimeHumanVoiceHeard = System.currentTimeMillis();
        }
        return probability;
    }

    /** 16-bit samples as floats in [-1, 1). */
    private static float[] scaled(short[] frame) {
        float[] samples = new float[frame.length];
        for (int i = 0; i < frame.length; i++) samples[i] = frame[i] / 32768.0f;
        return samples;
    }

    /**
     * Scores a frame and returns the frames to hand on: none while the gate is closed (it is
     * always open without useGate or a VAD), else the held frames when replayHeld, then this one.
     */
    private synchronized List<short[]> gate(short[] frame, boolean useGate, boolean replayHeld) {
        List<short[]> out = new ArrayList<>();
        float probability = score(frame);
        int windowFrames = Math.max(1, msWindow * sampleRate / 1000 / frameSize);
        recentProbabilities.addLast(probability);
        while (recentProbabilities.size() > windowFrames) recentProbabilities.removeFirst();
        float sum = 0f;
        for (float p : recentProbabilities) sum += p;
        boolean open = !useGate || vadSession == null
                || sum / recentProbabilities.size() >= averageThreshold;
        if (!open) {
            gateOpen = false;
            heldFrames.addLast(frame.clone());
            while (heldFrames.size() > windowFrames) heldFrames.removeFirst();
            return out;
        }
        if (!gateOpen && replayHeld) out.addAll(heldFrames);
        heldFrames.clear();
        gateOpen = true;
        out.add(frame);
        return out;
    }

    /**
     * Reads whole frames until the stream stops, closing the recorder while the mic is paused.
     * Without a sink the frames are only scored.
     */
    private void readLoop(MicStream stream, boolean useGate, boolean replayHeld, FrameSink sink) {
        short[] frame = new short[frameSize];
        int filled = 0;
        try {
            while (stream.running) {
                if (micPaused) {
                    stream.close();
                    rest();
                    continue;
                }
                if (stream.record == null || (stream.followRouting && stream.source != routedSource)) {
                    stream.close();
                    if (!stream.open()) return;
                }
                // Under some hosts read() does not block, and it may return a part of a frame.
                int read = stream.record.read(frame, filled, frameSize - filled);
                if (read <= 0) {
                    rest();
                    continue;
                }
                filled += read;
                if (filled < frameSize) continue;
                filled = 0;
                if (detectionPaused) continue;
                if (sink == null) {
                    score(frame);
                    continue;
                }
                for (short[] gated : gate(frame, useGate, replayHeld)) {
                    if (!stream.running) break;
                    sink.accept(gated);
                }
            }
        } finally {
            stream.close();
        }
    }

    private static void rest() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One recording: its recorder, the source it was opened with and its audio effects. */
    private final class MicStream {
        final boolean noiseSuppression;
        final boolean automaticGainControl;
        final boolean followRouting;
        volatile boolean running = true;
        Thread thread;
        AudioRecord record;
        int source;
        final List<AudioEffect> effects = new ArrayList<>();

        MicStream(boolean noiseSuppression, boolean automaticGainControl, boolean followRouting) {
            this.noiseSuppression = noiseSuppression;
            this.automaticGainControl = automaticGainControl;
            this.followRouting = followRouting;
        }

        boolean open() {
            source = followRouting ? routedSource : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord opened = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameSize * 4));
            if (opened.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord could not be initialised");
                opened.release();
                return false;
            }
            int session = opened.getAudioSessionId();
            if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) attach(AcousticEchoCanceler.create(session));
            if (noiseSuppression) attach(NoiseSuppressor.create(session));
            if (automaticGainControl) attach(AutomaticGainControl.create(session));
            opened.startRecording();
            record = opened;
            recordingStreams.incrementAndGet();
            return true;
        }

        private void attach(AudioEffect effect) {
            if (effect == null) return;
            effect.setEnabled(true);
            effects.add(effect);
        }

        void close() {
            if (record == null) return;
            for (AudioEffect effect : effects) effect.release();
            effects.clear();
            record.stop();
            record.release();
            record = null;
            recordingStreams.decrementAndGet();
        }
    }
}

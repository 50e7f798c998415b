/*
 * Implements speaker verification on Android from fixed-size PCM frames. Samples are buffered,
 * turned into log-mel features (Hamming window, radix-2 FFT, triangular mel filterbank, natural
 * log and optional per-utterance mean removal), passed through an ONNX model, and reduced to
 * L2-normalized embeddings that are scored by cosine similarity. SpeakerEnrollmentBuilder collects
 * embeddings from armed windows, and finalizing adds a renormalized mean plus mean-by-count
 * combinations, all serializable to JSON. SpeakerVerificationMicController drives an
 * IDLE/ONBOARDING/VERIFY mode, starts and stops the audio processor under a lock, routes each
 * frame to the builder or the engine, and reports through delegate maps. The engine needs an
 * enrollment, from onboarding or setEnrollmentJson, before a full tail of audio arrives, or
 * processFrame throws.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static nested types and static helpers; no state lives on an instance of the outer
 * class.
 */
public final class SpeakerVerification {

    // ---------------------------------------------------------------------
    //  Parity / deep debug instrumentation.
    //
    // Enable with:
    //   adb shell setprop log.tag.SV.PARITY DEBUG
    //
    // We log:
    //  - first 8 values of vectors (PCM, features, embedding)
    //  - min/max/mean/rms (lightweight checksums to catch subtle drift)
    //  - raw cosine scores for each enrolled embedding and each mean-by-count combo
    // ---------------------------------------------------------------------
    private static final String PARITY_TAG = "SV.PARITY";
    /**
     * Number of leading values printed per vector in parity logs, so two runs can be compared by
     * eye.
     */
    private static final int PARITY_HEAD_COUNT = 8;

    /**
     * Checked on every call, so every parity helper costs nothing beyond this check while the
     * SV.PARITY tag is below DEBUG.
     */
    private static boolean parityLoggable() {
        return Log.isLoggable(PARITY_TAG, Log.DEBUG);
    }

    /**
     * A null vector maps to length 0 here, but the slice overload tests for null first and logs
     * "null" instead of "len=0".
     */
    private static void logVectorStats(String label, float[] v) {
        logVectorStats(label, v, 0, v == null ? 0 : v.length);
    }

    /**
     * Logs min, max, mean, RMS and an index-weighted checksum for v[offset, offset+length). Bad
     * bounds and empty slices are logged as such instead of throwing, so diagnostics never break
     * the audio path. Example for [1, 2]: the checksum is 1*1 + 2*2 = 5, while [2, 1] gives 2*1 +
     * 1*2 = 4, so a reordering shows up even though mean and RMS stay the same.
     */
    private static void logVectorStats(String label, float[] v, int offset, int length) {
        if (!parityLoggable()) return;
        if (v == null) {
            logParity(label + " null");
            return;
        }
        if (offset < 0 || length < 0 || offset + length > v.length) {
            logParity(label + " invalid offset=" + offset + " length=" + length + " total=" + v.length);
            return;
        }
        if (length == 0) {
            logParity(label + " len=0");
            return;
        }
        double sum = 0.0;
        double sumSq = 0.0;
        double checksum = 0.0;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int i = offset; i < offset + length; i++) {
            float x = v[i];
            if (x < min) min = x;
            if (x > max) max = x;
            sum += x;
            sumSq += (double) x * (double) x;
            // Simple order-sensitive checksum to catch permutations/drift (not security).
            checksum += (double) x * (i - offset + 1);
        }
        // Prints at most 8 values; a 3-element slice prints all 3.
        int head = Math.min(PARITY_HEAD_COUNT, length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < head; i++) {
            if (i > 0) sb.append(',');
            sb.append(String.format(java.util.Locale.US, "%.7f", v[offset + i]));
        }
        // The length is known to be positive here because the zero case returned above.
        double mean = sum / length;
        double rms = Math.sqrt(sumSq / length);
        logParity(label
                + " len=" + length
                + " min=" + String.format(java.util.Locale.US, "%.7f", min)
                + " max=" + String.format(java.util.Locale.US, "%.7f", max)
                + " mean=" + String.format(java.util.Locale.US, "%.7f", mean)
                + " rms=" + String.format(java.util.Locale.US, "%.7f", rms)
                + " checksum=" + String.format(java.util.Locale.US, "%.7f", checksum)
                + " head=[" + sb + "]");
    }

    private static void logParity(String msg) {
        Log.d(PARITY_TAG, msg);
    }

    /**
     * Builds half a second of repeatable audio: with sampleRate 16000 that is 8000 samples, and a
     * null config also falls back to 16000. Each sample is a triangle wave in about [-0.25, 0.25]
     * plus a bias in about [-0.001, 0.001], so each run feeds identical input and its features and
     * embedding can be compared between runs or devices.
     */
    private static float[] makeParityProbeAudio(SpeakerVerificationConfig cfg) {
        int probeSamples = Math.max(1, (cfg != null ? Math.max(1, cfg.sampleRate) : 16000) / 2); // 0.5s
        float[] probe = new float[probeSamples];
        for (int i = 0; i < probeSamples; i++) {
            // Deterministic triangle + small bias to avoid silence-only frames.
            float tri = ((i % 251) - 125) / 500.0f;
            float bias = ((i % 17) - 8) / 8000.0f;
            probe[i] = tri + bias;
        }
        return probe;
    }

    /** Config container */
    public static final class SpeakerVerificationConfig {
        /**
         * Path given to the ONNX session; the mic controller replaces it with the resolved file
         * path before the engine is built.
         */
        public String modelPath;
        /**
         * Filled in by the mic controller and passed to the audio processor; configToJson does not
         * write it.
         */
        public String vadPath;

        // Core frontend config
        public int sampleRate = 16000;
        public int numMelBins = 80;
        public boolean cmn = true;
        public float frameLengthMs = 25f;
        /**
         * With the defaults, 25 ms and 10 ms at 16 kHz become a 400-sample frame and a 160-sample
         * hop in FeatureExtractorLogMel.
         */
        public float frameShiftMs = 10f;
        /**
         * Must be a power of two and no shorter than the frame length in samples, or the extractor
         * constructor throws (512 >= 400 with the defaults).
         */
        public int nFFT = 512;

        // Decision threshold on CosineSimilarity score
        public float decisionThreshold = 0.34f;

        // If true, ONNX expects features in [1, D, T] instead of [1, T, D].
        public boolean expectedLayoutBDT = false;

        /** Samples per streaming frame. */
        public int frameSize = 1280;

        // Streaming policy knobs
        /** Tail used for the embedding. */
        public float tailSeconds = 2.0f;
        /** Maximum audio kept in memory for streaming/enrollment tails. */
        public float maxTailSeconds = 3.0f;
        /** Sub-window size for mean-of-windows verification. */
        public float subWindowSeconds = 0.5f;

        // Mean-by-count combo scoring policy
        public boolean meanComboEnabled = true;
        /** Max k for mean-by-k scoring. */
        public int meanComboMaxK = 3;
        /** Safety cap on number of combos. */
        public int meanComboMaxTotal = 2000;
    }

    /** Output container */
    public static final class SpeakerVerificationOutput {
        /**
         * PENDING means no score this frame (not enough buffered audio, or inside the minimum
         * inference interval) and result is null; RESULT carries a filled result.
         */
        public enum Type { PENDING, RESULT }

        public Type type;
        /**
         * Set only when type is RESULT.
         */
        public SpeakerVerificationResult result; // nullable
    }

    /** Result container */
    public static final class SpeakerVerificationResult {
        // Best score among: (raw enrolled embeddings) + (mean-by-count embeddings)
        public float scoreBest;
        /**
         * Best cosine against the individual enrolled embeddings; stays at -Float.MAX_VALUE when
         * the enrollment has none.
         */
        public float scoreBestRaw;
        /**
         * Null when the enrollment has no combo embeddings, which lets callers tell "no combos"
         * from a low score.
         */
        public Float scoreBestMeancombo;
        /**
         * "raw" or "mean_combo", telling which list produced scoreBest; with bestId it is either
         * an index into enrolledEmbeddings as text or a combo label.
         */
        public String bestKind;
        public String bestId;
        /**
         * Cosine against the enrollment's meanEmbedding; scoreWorst is the lowest cosine over the
         * individual enrolled embeddings.
         */
        public float scoreMean;
        public float scoreWorst;

        public boolean isMatch;
        public int embeddingDim;
        /**
         * Length of the scored tail in seconds, for example 8000 samples / 16000 = 0.5.
         */
        public float usedSeconds;
        /**
         * Timings in milliseconds: model run, feature extraction and the whole processFrame call.
         */
        public double ortRunMs;
        public double featureMs;
        public double totalMs;
    }

    /** Enrollment container (serializable) */
    public static final class SpeakerEnrollment {
        public String enrollmentId;
        public long createdAtEpochMs;
        /**
         * Holds the same config object the builder used, not a copy, so later changes to that
         * config (such as tailSeconds) show up here until it is serialized.
         */
        public SpeakerVerificationConfig configSnapshot;

        public List<float[]> enrolledEmbeddings;
        /**
         * The per-embedding cosine scores, meanEmbedding and combos all assume every array has the
         * same length as the query embedding.
         */
        public float[] meanEmbedding; // mean of normalized embeddings, then renormalized

        // Mean-by-count combo embeddings (each L2-normalized). Optional.
        public List<float[]> meanComboEmbeddings;
        // Labels for the combo embeddings (e.g. "mean_0_1_2").
        public List<String> meanComboLabels;

        /** Convert to JSON string. */
        public String toJson() throws JSONException {
            // enrolledEmbeddings, meanEmbedding and configSnapshot must be non-null.
            // JSONArray.put(double) rejects NaN or infinite values with JSONException, so a bad
            // embedding makes serialization fail.
            JSONObject root = new JSONObject();
            root.put("enrollmentId", enrollmentId);
            root.put("createdAtEpochMs", createdAtEpochMs);
            root.put("configSnapshot", configToJson(configSnapshot));

            JSONArray embs = new JSONArray();
            for (float[] e : enrolledEmbeddings) embs.put(floatArrayToJson(e));
            root.put("enrolledEmbeddings", embs);
            root.put("meanEmbedding", floatArrayToJson(meanEmbedding));

            // Optional combo embeddings
            if (meanComboEmbeddings != null && !meanComboEmbeddings.isEmpty()) {
                // Combo embeddings and labels are written only when non-empty, so an enrollment
                // with fewer than two embeddings produces JSON without these keys.
                JSONArray mc = new JSONArray();
                for (float[] e : meanComboEmbeddings) mc.put(floatArrayToJson(e));
                root.put("meanComboEmbeddings", mc);
            }
            if (meanComboLabels != null && !meanComboLabels.isEmpty()) {
                JSONArray ml = new JSONArray();
                for (String s : meanComboLabels) ml.put(s);
                root.put("meanComboLabels", ml);
            }
            return root.toString();
        }

        /** Create from JSON string. */
        public static SpeakerEnrollment fromJson(String json) throws JSONException {
            // enrollmentId, configSnapshot, enrolledEmbeddings and meanEmbedding are required and
            // throw JSONException when missing; the combo lists are optional and come back empty
            // rather than null.
            JSONObject root = new JSONObject(json);

            SpeakerEnrollment enr = new SpeakerEnrollment();
            enr.enrollmentId = root.getString("enrollmentId");
            // A missing timestamp becomes the load time, not zero.
            enr.createdAtEpochMs = root.optLong("createdAtEpochMs", System.currentTimeMillis());
            enr.configSnapshot = configFromJson(root.getJSONObject("configSnapshot"));

            JSONArray embs = root.getJSONArray("enrolledEmbeddings");
            enr.enrolledEmbeddings = new ArrayList<>(embs.length());
            for (int i = 0; i < embs.length(); i++) {
                enr.enrolledEmbeddings.add(jsonToFloatArray(embs.getJSONArray(i)));
            }

            enr.meanEmbedding = jsonToFloatArray(root.getJSONArray("meanEmbedding"));

            // The embedding and label lists are filled separately and can end up with different
            // lengths; the engine falls back to generated labels when a label is missing.
            enr.meanComboEmbeddings = new ArrayList<>();
            JSONArray mc = root.optJSONArray("meanComboEmbeddings");
            if (mc != null) {
                for (int i = 0; i < mc.length(); i++) {
                    enr.meanComboEmbeddings.add(jsonToFloatArray(mc.getJSONArray(i)));
                }
            }
            enr.meanComboLabels = new ArrayList<>();
            JSONArray ml = root.optJSONArray("meanComboLabels");
            if (ml != null) {
                // A null or absent entry gets the label "mean_<index>".
                for (int i = 0; i < ml.length(); i++) enr.meanComboLabels.add(ml.optString(i, "mean_" + i));
            }
            return enr;
        }
    }

    /** Native bridge delegate */
    public interface SpeakerVerificationNativeDelegate {
        /**
         * Every callback receives a String-keyed map; "ok" is true for progress, done and verify
         * results and false in svError, which also carries "where" and "error".
         */
        void svOnboardingProgress(Map<String,Object> result);
        void svOnboardingDone(Map<String,Object> result);
        void svVerifyResult(Map<String,Object> result);
        void svError(Map<String,Object> result);
    }

    /** Log-mel feature extractor with optional per-utterance CMN. */
    public static final class FeatureExtractorLogMel {
        private static final String TAG = "SV.Feats";

        private final SpeakerVerificationConfig cfg;
        private final int sr;
        private final int nMels;
        private final int nFFT;
        private final int frameLen;
        private final int frameHop;
        private final int fftBins;

        private final float[] window;
        private final float[] winPadded;
        /**
         * Filterbank stored row-major as nMels rows of fftBins weights, so weight (m, k) is at m *
         * fftBins + k; 80 x 257 with the defaults.
         */
        private final float[] melFB;

        /**
         * Work buffers that only grow. computeLogMel returns featsWork itself, so its contents are
         * overwritten by the next call and it may be longer than the valid data; callers must read
         * lastOutputLength().
         */
        private float[] audioWork = new float[0];
        private float[] featsWork = new float[0];

        /**
         * Per-frame FFT scratch arrays of nFFT entries, plus power for the bins from 0 to nFFT/2
         * and mean for the per-mel averages.
         */
        private final float[] frameReal;
        private final float[] frameImag;
        private final float[] power;
        private final float[] mean;

        /**
         * Number of valid floats (frames * nMels) from the most recent computeLogMel call.
         */
        private int lastOutputLength = 0;

        public FeatureExtractorLogMel(SpeakerVerificationConfig c) {
            this.cfg = c;
            sr = c.sampleRate;
            nMels = c.numMelBins;
            nFFT = c.nFFT;

            // Rounded and kept at least 1: 25 ms at 16000 Hz is 400 samples and 10 ms is 160.
            frameLen = Math.max(1, Math.round((c.frameLengthMs / 1000.0f) * sr));
            frameHop = Math.max(1, Math.round((c.frameShiftMs / 1000.0f) * sr));

            if (!isPowerOfTwo(nFFT)) {
                throw new IllegalArgumentException("nFFT must be power of 2. got=" + nFFT);
            }

            // Real input gives a conjugate-symmetric spectrum, so only bins 0..nFFT/2 are kept:
            // 257 for nFFT 512.
            fftBins = nFFT / 2 + 1;

            window = numpyHamming(frameLen);
            winPadded = new float[nFFT];
            // The window sits at the front of an nFFT-long array and the rest stays zero; this
            // copy throws if frameLen exceeds nFFT.
            System.arraycopy(window, 0, winPadded, 0, frameLen);

            // Filters span from 20 Hz to the Nyquist frequency, 8000 Hz at a 16 kHz sample rate.
            float fMin = 20.0f;
            float fMax = sr / 2.0f;
            melFB = makeMelFilterbank(sr, nFFT, nMels, fMin, fMax);

            frameReal = new float[nFFT];
            frameImag = new float[nFFT];
            power = new float[fftBins];
            mean = new float[nMels];

            Log.i(TAG, "init frameLen=" + frameLen + " frameHop=" + frameHop
                    + " nFFT=" + nFFT + " nMels=" + nMels + " cmn=" + cfg.cmn);
        }

        private void ensureAudioCapacity(int length) {
            if (audioWork.length < length) audioWork = new float[length];
        }

        private void ensureFeatureCapacity(int length) {
            if (featsWork.length < length) featsWork = new float[length];
        }

        /**
         * Symmetric Hamming window, 0.54 - 0.46 cos(2πi/(n-1)), with both ends at 0.08 and the
         * peak near the middle; n of 1 or less yields the single weight 1.
         */
        private static float[] numpyHamming(int n) {
            if (n <= 1) return new float[]{1.0f};
            float[] w = new float[n];
            for (int i = 0; i < n; i++) {
                w[i] = (float)(0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (n - 1)));
            }
            return w;
        }

        /**
         * Inverse of the 2595 * log10(1 + f/700) mapping used in makeMelFilterbank.
         */
        private static double mel2hz(double m) {
            return 700.0 * (Math.pow(10.0, m / 2595.0) - 1.0);
        }

        /**
         * Places nMels + 2 points evenly on the mel scale between fMin and fMax and converts them
         * back to Hz. Filter m rises linearly from point m to a peak of 1 at point m+1 and falls
         * to 0 at point m+2. Weights are not area-normalized. Bin k sits at k * sr / nFFT, which
         * is 31.25 Hz spacing for 16000 and 512.
         */
        private static float[] makeMelFilterbank(int sr, int nFFT, int nMels, float fMin, float fMax) {
            int nBins = nFFT / 2 + 1;

            double melMin = 2595.0 * Math.log10(1.0 + fMin / 700.0);
            double melMax = 2595.0 * Math.log10(1.0 + fMax / 700.0);

            double[] mel = new double[nMels + 2];
            for (int i = 0; i < nMels + 2; i++) mel[i] = melMin + (melMax - melMin) * (i / (double)(nMels + 1));

            double[] hz = new double[nMels + 2];
            for (int i = 0; i < nMels + 2; i++) hz[i] = mel2hz(mel[i]);

            double[] binFreq = new double[nBins];
            for (int i = 0; i < nBins; i++) binFreq[i] = (sr / 2.0) * (i / (double)(nBins - 1));

            float[] fb = new float[nMels * nBins];

            for (int m = 0; m < nMels; m++) {
                double f0 = hz[m];
                double f1 = hz[m + 1];
                double f2 = hz[m + 2];

                for (int k = 0; k < nBins; k++) {
                    double hzk = binFreq[k];
                    // The 1e-6 floor keeps a zero-width filter edge from dividing by zero;
                    // clamping at 0 zeroes bins outside the triangle.
                    double v1 = (hzk - f0) / Math.max(f1 - f0, 1e-6);
                    double v2 = (f2 - hzk) / Math.max(f2 - f1, 1e-6);
                    float val = (float) Math.max(0.0, Math.min(v1, v2));
                    fb[m * nBins + k] = val;
                }
            }
            return fb;
        }

        private static boolean isPowerOfTwo(int x) {
            // A power of two has one set bit, so clearing its lowest bit gives zero: 512 & 511 ==
            // 0, while 384 & 383 != 0.
            return x > 0 && (x & (x - 1)) == 0;
        }

        /**
         * Iterative radix-2 Cooley–Tukey FFT in place with a negative exponent and no scaling.
         * Bit-reversal reordering comes first, then butterfly stages of length 2, 4, … nFFT.
         * Arithmetic runs in double and is stored back as float at each stage.
         */
        private static void fftInPlace(float[] real, float[] imag) {
            int nFFT = real.length;
            if (imag.length != nFFT) throw new IllegalArgumentException("imag length mismatch");
            if (!isPowerOfTwo(nFFT)) throw new IllegalArgumentException("FFT length must be a power of two. got=" + nFFT);

            // j holds the bit-reversed value of i; each step adds one to j counting from the top
            // bit, clearing carried bits as it goes. Swapping only when i < j exchanges each pair
            // once, and self-reversed indices stay in place.
            int j = 0;
            for (int i = 1; i < nFFT; i++) {
                int bit = nFFT >>> 1;
                while ((j & bit) != 0) {
                    j ^= bit;
                    bit >>>= 1;
                }
                j ^= bit;
                if (i < j) {
                    float tr = real[i];
                    real[i] = real[j];
                    real[j] = tr;

                    float ti = imag[i];
                    imag[i] = imag[j];
                    imag[j] = ti;
                }
            }

            // Each stage combines pairs half a block apart. The twiddle factor advances by one
            // complex multiply with exp(-2πi/len) per k instead of calling cos and sin for each k.
            for (int len = 2; len <= nFFT; len <<= 1) {
                double ang = -2.0 * Math.PI / len;
                double wlenReal = Math.cos(ang);
                double wlenImag = Math.sin(ang);
                for (int i = 0; i < nFFT; i += len) {
                    double wReal = 1.0;
                    double wImag = 0.0;
                    int half = len >>> 1;
                    for (int k = 0; k < half; k++) {
                        int u = i + k;
                        int v = u + half;
                        double xReal = real[v];
                        double xImag = imag[v];
                        double mulReal = wReal * xReal - wImag * xImag;
                        double mulImag = wReal * xImag + wImag * xReal;

                        double uReal = real[u];
                        double uImag = imag[u];
                        real[u] = (float) (uReal + mulReal);
                        imag[u] = (float) (uImag + mulImag);
                        real[v] = (float) (uReal - mulReal);
                        imag[v] = (float) (uImag - mulImag);

                        double nextWReal = wReal * wlenReal - wImag * wlenImag;
                        wImag = wReal * wlenImag + wImag * wlenReal;
                        wReal = nextWReal;
                    }
                }
            }
        }

        public float[] computeLogMel(float[] wav) {
            return computeLogMel(wav, 0, wav == null ? 0 : wav.length);
        }

        /**
         * Produces frames * nMels log-mel values laid out frame by frame ([T, D]). Zero length or
         * a null array is rejected first, before the bounds check. The result is the shared
         * featsWork buffer; only the first lastOutputLength() entries belong to this call.
         */
        public float[] computeLogMel(float[] wav, int offset, int length) {
            if (wav == null || length <= 0) throw new IllegalArgumentException("empty audio");
            if (offset < 0 || length < 0 || offset + length > wav.length) {
                throw new IllegalArgumentException("invalid audio slice offset=" + offset
                        + " length=" + length + " wavLength=" + wav.length);
            }

            int minSamples = frameLen;
            int T = length;
            // Audio shorter than one frame is zero-padded to frameLen, so even a single sample
            // yields one frame.
            int total = Math.max(T, minSamples);

            ensureAudioCapacity(total);
            for (int i = 0; i < T; i++) {
                float s = wav[offset + i];
                // Samples are clipped to [-1, 1] before analysis; louder input saturates instead
                // of scaling the features.
                if (s > 1.0f) s = 1.0f;
                if (s < -1.0f) s = -1.0f;
                audioWork[i] = s;
            }
            if (total > T) {
                Arrays.fill(audioWork, T, total, 0.0f);
            }

            // Frames start at multiples of the hop with no centering, and trailing samples that do
            // not fill a whole frame are ignored. Example: 8000 samples, frame 400, hop 160 gives
            // (7600 / 160) + 1 = 47 + 1 = 48 frames, so the last 80 samples are unused.
            int numFrames = (total - frameLen) / frameHop + 1;
            if (numFrames <= 0) throw new IllegalStateException("numFrames<=0");

            int neededFeatures = numFrames * nMels;
            this.lastOutputLength = neededFeatures;
            ensureFeatureCapacity(neededFeatures);

            for (int t = 0; t < numFrames; t++) {
                int s0 = t * frameHop;

                // The FFT overwrites all nFFT entries, so both arrays are cleared each frame to
                // keep the padding beyond frameLen at zero.
                Arrays.fill(frameReal, 0.0f);
                Arrays.fill(frameImag, 0.0f);
                for (int i = 0; i < frameLen; i++) {
                    frameReal[i] = audioWork[s0 + i] * winPadded[i];
                }

                fftInPlace(frameReal, frameImag);
                for (int k = 0; k < fftBins; k++) {
                    double re = frameReal[k];
                    double im = frameImag[k];
                    // Power spectrum |X|^2 for the non-redundant bins.
                    power[k] = (float)(re * re + im * im);
                }

                for (int m = 0; m < nMels; m++) {
                    int fbBase = m * fftBins;
                    double sum = 0.0;
                    for (int k = 0; k < fftBins; k++) sum += power[k] * melFB[fbBase + k];
                    // The 1e-10 floor keeps silent frames finite: log(1e-10) is about -23.03 in
                    // natural log.
                    if (sum < 1e-10) sum = 1e-10;
                    featsWork[t * nMels + m] = (float) Math.log(sum);
                }
            }

            // Per-utterance mean removal per mel bin across all frames of this call. With a single
            // frame every value becomes 0.
            if (cfg.cmn && numFrames > 0) {
                Arrays.fill(mean, 0.0f);
                for (int m = 0; m < nMels; m++) {
                    double s = 0.0;
                    for (int t = 0; t < numFrames; t++) s += featsWork[t * nMels + m];
                    mean[m] = (float)(s / numFrames);
                }
                for (int t = 0; t < numFrames; t++) {
                    int off = t * nMels;
                    for (int m = 0; m < nMels; m++) featsWork[off + m] -= mean[m];
                }
            }

            return featsWork;
        }

        public int lastOutputLength() {
            return lastOutputLength;
        }
    }

    /** ONNX speaker embedder with reusable direct input buffers. */
    public static final class SpeakerEmbedderOnnx {
        private static final String TAG = "SV.ONNX";

        /**
         * The embedder shares buffers, the feeds map and the shape arrays between calls, so one
         * embed call must finish before the next begins.
         */
        private final OrtEnvironment env;
        private final OrtSession session;
        private final String featName;
        private final String lenName;
        private final String outName;

        /**
         * Feature width per frame, taken from numMelBins; feature lengths passed to embed must be
         * a multiple of it.
         */
        private final int D;
        private final boolean expectedLayoutBDT;
        private float[] transposedData = new float[0];

        /**
         * Shape arrays are refilled on each call and handed to tensor creation; the length input
         * is always a one-element [1] tensor.
         */
        private final long[] featureShape = new long[3];
        private final long[] lengthShape = new long[]{1};
        private final long[] lengthData = new long[1];

        private final Map<String, OnnxTensor> feeds = new HashMap<>();
        private Set<String> requestedOutputs;

        private FloatBuffer featureDirectBuffer = null;
        private LongBuffer lengthDirectBuffer = null;
        private int featureBufferLength = -1;

        public SpeakerEmbedderOnnx(OrtEnvironment env, SpeakerVerificationConfig cfg) throws OrtException {
            this.env = env;
            this.D = cfg.numMelBins;
            this.expectedLayoutBDT = cfg.expectedLayoutBDT;

            OrtSession.SessionOptions so = new OrtSession.SessionOptions();

            // XNNPACK is tried first with one thread per available processor. Any failure,
            // including a missing provider, is only logged, and the CPU provider below is still
            // added, so the session can run without it.
            final int numCores = Math.max(1, Runtime.getRuntime().availableProcessors());
            try {
                Map<String, String> xnnpackProperties = Collections.singletonMap("intra_op_num_threads", Integer.toString(numCores));
                so.addXnnpack(xnnpackProperties);
                Log.d(TAG, "XNNPACK EP added. xnnpack intra_op_num_threads=" + numCores);
            } catch (Throwable e) {
                Log.w(TAG, "XNNPACK EP not available.", e);
            }

            so.addCPU(true);
            so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            so.addConfigEntry("session.intra_op.allow_spinning", "0");
            so.setIntraOpNumThreads(2);
            so.setInterOpNumThreads(1);
            so.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.PARALLEL);
            so.setCPUArenaAllocator(true);
            so.setMemoryPatternOptimization(true);
            so.setSessionLogVerbosityLevel(0);

            try {
                // createSession failures propagate to the caller; the options are closed either
                // way.
                this.session = env.createSession(cfg.modelPath, so);
            } finally {
                // The options hold native memory that the session does not need once created.
                so.close();
            }

            List<String> inputs = new ArrayList<>(session.getInputNames());
            List<String> outputs = new ArrayList<>(session.getOutputNames());
            if (inputs.isEmpty()) throw new IllegalStateException("No inputs");
            if (outputs.isEmpty()) throw new IllegalStateException("No outputs");

            // The first model input is taken as the feature tensor. A later input whose lowercase
            // name contains "len" is fed the frame count; without one, only features are fed. The
            // first output is taken as the embedding.
            featName = inputs.get(0);
            String ln = null;
            for (int i = 1; i < inputs.size(); i++) {
                String s = inputs.get(i).toLowerCase();
                if (s.contains("len") || s.contains("length")) {
                    ln = inputs.get(i);
                    break;
                }
            }
            lenName = ln;
            outName = outputs.get(0);

            // Asking only for this output keeps run() from fetching other outputs.
            requestedOutputs = Collections.singleton(outName);

            Log.i(TAG, "init modelPath=<hidden> feat=" + featName
                    + " len=" + (lenName == null ? "nil" : lenName)
                    + " out=" + outName
                    + " layout=" + (expectedLayoutBDT ? "[1,D,T]" : "[1,T,D]"));
        }

        private void ensureTransposedCapacity(int length) {
            if (transposedData.length < length) transposedData = new float[length];
        }

        /**
         * The direct buffer is reallocated only when a longer input arrives (4 bytes per float,
         * native byte order); shorter inputs reuse it.
         */
        private void ensureFeatureBuffer(float[] src, int length) {
            if (featureDirectBuffer == null || featureBufferLength < length) {
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder());
                featureDirectBuffer = byteBuffer.asFloatBuffer();
                featureBufferLength = length;
            }
            featureDirectBuffer.clear();
            featureDirectBuffer.put(src, 0, length);
            // The limit marks this call's length, so a tensor built on a larger buffer reads
            // only the new features.
            featureDirectBuffer.flip();
        }

        /**
         * One long (8 bytes) holding the frame count T, written at index 0 with an absolute put so
         * the position stays at zero for the tensor.
         */
        private void ensureLengthBuffer(int T) {
            if (lengthDirectBuffer == null) {
                lengthDirectBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asLongBuffer();
            }
            lengthDirectBuffer.position(0);
            lengthDirectBuffer.put(0, T);
            lengthDirectBuffer.position(0);
            lengthData[0] = T;
        }

        public float[] embed(float[] featsTD) throws OrtException {
            return embed(featsTD, featsTD.length);
        }

        /**
         * Checks that featureLength is a whole number of frames, e.g. 3840 floats / 80 = 48
         * frames, lays the features out as [1,T,D] or transposed to [1,D,T], runs the model, and
         * returns the first embedding row L2-normalized. Each tensor is closed and the feeds map
         * cleared in finally, even when the run throws.
         */
        public float[] embed(float[] featsTD, int featureLength) throws OrtException {
            if (featureLength < 0 || featureLength > featsTD.length) {
                throw new IllegalArgumentException("Invalid feature length " + featureLength + " for buffer " + featsTD.length);
            }
            int T = featureLength / D;
            if (featureLength % D != 0) {
                throw new IllegalArgumentException("featsTD not divisible by D=" + D);
            }
            if (T <= 0) throw new IllegalArgumentException("T<=0");

            float[] out;
            float[] normalizedFeatures;
            if (expectedLayoutBDT) {
                featureShape[0] = 1;
                featureShape[1] = D;
                featureShape[2] = T;
                ensureTransposedCapacity(D * T);
                float[] tmp = transposedData;
                for (int t = 0; t < T; t++) {
                    int base = t * D;
                    // Element (t, d) moves from t*D + d to d*T + t; for T = 48 and D = 80, (1, 0)
                    // goes from index 80 to 1.
                    for (int d = 0; d < D; d++) tmp[d * T + t] = featsTD[base + d];
                }
                normalizedFeatures = tmp;
            } else {
                featureShape[0] = 1;
                featureShape[1] = T;
                featureShape[2] = D;
                normalizedFeatures = featsTD;
            }

            OnnxTensor fTensor = null;
            OnnxTensor lTensor = null;
            try {
                // Only the first featureLength floats are copied; the transposed buffer has
                // exactly D*T = featureLength valid entries.
                ensureFeatureBuffer(normalizedFeatures, featureLength);
                fTensor = OnnxTensor.createTensor(env, featureDirectBuffer, featureShape);
                feeds.put(featName, fTensor);
                if (lenName != null) {
                    ensureLengthBuffer(T);
                    lTensor = OnnxTensor.createTensor(env, lengthDirectBuffer, lengthShape);
                    feeds.put(lenName, lTensor);
                }

                try (OrtSession.Result result = session.run(feeds, requestedOutputs)) {
                    Object any = result.get(0).getValue();
                    // Accepts either a [1, E] or a flat [E] output; any other type is an error
                    // that the finally block still cleans up after.
                    if (any instanceof float[][]) {
                        out = ((float[][]) any)[0];
                        logVectorStats("onnx.rawOutput", out);
                    } else if (any instanceof float[]) {
                        out = (float[]) any;
                        logVectorStats("onnx.rawOutput", out);
                    } else {
                        throw new IllegalStateException("Unexpected embedding output type: " + any.getClass());
                    }
                }

                float[] normed = l2norm(out);
                logVectorStats("onnx.normOutput", normed);
                return normed;
            } finally {
                feeds.clear();
                if (fTensor != null) try { fTensor.close(); } catch (Exception ignore) {}
                if (lTensor != null) try { lTensor.close(); } catch (Exception ignore) {}
            }
        }

        public void close() throws OrtException {
            session.close();
        }
    }

    /** Enrollment Builder */
    public static final class SpeakerEnrollmentBuilder {

        private static final String TAG = "SV.EnrollBuilder";

        private final SpeakerVerificationConfig cfg;
        private final String enrollmentId;
        private final SpeakerVerificationEngine engine;

        private float[] sampleBuffer = new float[0];
        private int sampleCount = 0;
        private final List<float[]> collectedEmbeddings = new ArrayList<>();
        private int collectedWindows = 0;
        private boolean armed = true;
        private int targetEmbeddingCount = 3;
        /**
         * Volatile because the controller reads it for debug printing right after a collection.
         */
        private volatile float[] lastCollectedEmbedding = null;
        private int debugFrameCounter = 0;

        public SpeakerEnrollmentBuilder(SpeakerVerificationConfig cfg,
                                        String enrollmentId,
                                        SpeakerVerificationEngine engine) {
            this.cfg = cfg;
            this.enrollmentId = enrollmentId;
            this.engine = engine;
            Log.i(TAG, "init id=" + enrollmentId
                    + " tailSeconds=" + cfg.tailSeconds
                    + " target=" + targetEmbeddingCount);
        }

        /**
         * Appends one frame, caps the buffer at maxTailSeconds, and, once armed with at least
         * tailSeconds of audio, embeds the newest tailSeconds of samples. After a collection the
         * builder disarms itself and keeps only that window, so the next window needs a fresh arm.
         */
        private void processEnrollmentFrame(float[] pcm) throws OrtException {
            if (pcm.length != cfg.frameSize) {
                throw new IllegalArgumentException("Invalid frame size. Expected "
                        + cfg.frameSize + " got " + pcm.length);
            }

            append(pcm);
            debugFrameCounter++;
            // Logs every 25 frames: 25 * 1280 = 32000 samples, 2 s at 16 kHz with the defaults.
            if (armed && (debugFrameCounter % 25) == 0) {
                int need = Math.max(1, Math.round(cfg.tailSeconds * cfg.sampleRate));
                Log.d(TAG, "ENROLL progress: frames=" + debugFrameCounter
                        + " sampleCount=" + sampleCount
                        + " needed=" + need
                        + " armed=" + armed
                        + " collected=" + collectedEmbeddings.size()
                        + "/" + targetEmbeddingCount);
            }

            // Example: maxTailSeconds 3.0 at 16 kHz caps the buffer at 48000 samples by sliding
            // out the oldest ones.
            int maxSamples = Math.max(1, Math.round(cfg.maxTailSeconds * cfg.sampleRate));
            if (sampleCount > maxSamples) dropOldest(sampleCount - maxSamples);

            int needBase = Math.max(1, Math.round(cfg.tailSeconds * cfg.sampleRate));
            // Audio keeps accumulating while disarmed, up to the cap, but nothing is embedded
            // until the builder is armed.
            if (sampleCount < needBase) return;
            if (!armed) return;

            // The buffer holds at least needBase samples here, so the window is exactly the newest
            // needBase samples.
            float[] window = suffix(needBase);
            Log.d(TAG, "Collect window " + (collectedWindows + 1) + "/" + targetEmbeddingCount
                    + " from " + window.length + " samples");

            int subSamples = Math.max(1, Math.round(cfg.tailSeconds * cfg.sampleRate));
            if (subSamples <= 0 || subSamples >= window.length) {
                // One embedding over the whole window, e.g. 32000 samples for 2.0 s at 16 kHz;
                // model or feature errors propagate to the caller.
                float[] embedding = engine.computeEmbeddingFromPcm(window);
                logVectorStats("enroll.embedding", embedding);
                collectedEmbeddings.add(embedding);
                lastCollectedEmbedding = embedding;
            } else {
                int subCount = window.length / subSamples;
                int start = window.length - (subCount * subSamples);
                for (int i = 0; i < subCount; i++) {
                    int offset = start + i * subSamples;
                    if (offset + subSamples > window.length) break;
                    float[] sub = new float[subSamples];
                    System.arraycopy(window, offset, sub, 0, subSamples);
                    float[] embedding = engine.computeEmbeddingFromPcm(sub);
                    logVectorStats("enroll.embedding", embedding);
                    collectedEmbeddings.add(embedding);
                    lastCollectedEmbedding = embedding;
                }
            }

            // One window is counted per armed collection, whatever number of embeddings it added.
            collectedWindows++;
            armed = false;
            // The buffer is replaced by the window copy, leaving exactly the collected tail; the
            // next append grows it again.
            sampleBuffer = window;
            sampleCount = sampleBuffer.length;
        }

        private void ensureCapacity(int required) {
            if (sampleBuffer.length >= required) return;
            // Growth at least doubles the capacity and starts at 4096, so repeated 1280-sample
            // appends do not reallocate each time.
            int newCap = Math.max(required, Math.max(4096, sampleBuffer.length * 2));
            float[] next = new float[newCap];
            if (sampleCount > 0) System.arraycopy(sampleBuffer, 0, next, 0, sampleCount);
            sampleBuffer = next;
        }

        private void append(float[] pcm) {
            ensureCapacity(sampleCount + pcm.length);
            System.arraycopy(pcm, 0, sampleBuffer, sampleCount, pcm.length);
            sampleCount += pcm.length;
        }

        /**
         * Shifts the remaining samples to the front; removing as many as are buffered, or more,
         * just empties the buffer.
         */
        private void dropOldest(int n) {
            if (n <= 0) return;
            if (n >= sampleCount) {
                sampleCount = 0;
                return;
            }
            System.arraycopy(sampleBuffer, n, sampleBuffer, 0, sampleCount - n);
            sampleCount -= n;
        }

        /**
         * Returns a copy of the newest n samples, or of all buffered samples when fewer than n
         * exist.
         */
        private float[] suffix(int n) {
            if (n >= sampleCount) {
                float[] out = new float[sampleCount];
                System.arraycopy(sampleBuffer, 0, out, 0, sampleCount);
                return out;
            }
            float[] out = new float[n];
            System.arraycopy(sampleBuffer, sampleCount - n, out, 0, n);
            return out;
        }

        public void setTargetEmbeddingCount(int target) {
            // Values below 1 become 1.
            this.targetEmbeddingCount = Math.max(1, target);
        }

        public void reset() {
            sampleCount = 0;
            collectedEmbeddings.clear();
            collectedWindows = 0;
            armed = true;
        }

        /**
         * With reset true the buffer is emptied, so the next window is made only of audio heard
         * after this call.
         */
        public void armForNextEmbedding(boolean reset) {
            armed = true;
            if (reset) sampleCount = 0;
        }

        public void disarm() { armed = false; }

        public int collectedCount() {
            return collectedEmbeddings.size();
        }

        public int collectedWindowCount() {
            return collectedWindows;
        }

        /**
         * Needs both the target number of armed windows and at least one stored embedding.
         */
        public boolean isReadyToFinalize() {
            return collectedWindowCount() >= targetEmbeddingCount && collectedCount() > 0;
        }

        /**
         * Builds an enrollment from the collected embeddings: a new list holding the same arrays,
         * a renormalized mean, and combo means with parallel labels. The builder is not cleared,
         * so calling this again gives another enrollment from the same data with a new timestamp.
         */
        public SpeakerEnrollment finalizeEnrollment() {
            if (!isReadyToFinalize()) {
                throw new IllegalStateException("Not ready. collected=" + collectedWindowCount()
                        + " target=" + targetEmbeddingCount);
            }
            SpeakerEnrollment out = new SpeakerEnrollment();
            out.enrollmentId = this.enrollmentId;
            out.createdAtEpochMs = System.currentTimeMillis();
            out.configSnapshot = this.cfg;
            out.enrolledEmbeddings = new ArrayList<>(collectedEmbeddings);
            out.meanEmbedding = meanEmbedding(collectedEmbeddings);

            // Precompute per-count combos for fast verification
            out.meanComboLabels = new ArrayList<>();
            out.meanComboEmbeddings = buildMeanComboEmbeddings(out.enrolledEmbeddings, cfg, out.meanComboLabels);
            return out;
        }

        /**
         * Reports whether this frame added at least one embedding by comparing the list size
         * before and after.
         */
        public boolean processEnrollmentFrameDidCollect(float[] pcm) throws OrtException {
            int before = collectedEmbeddings.size();
            processEnrollmentFrame(pcm);
            return collectedEmbeddings.size() > before;
        }

        public int debugSampleCount() {
            return sampleCount;
        }

        public int debugBufferCap() {
            return sampleBuffer != null ? sampleBuffer.length : -1;
        }

        public boolean debugArmed() {
            return armed;
        }

        public float[] debugLastCollectedEmbedding() {
            return lastCollectedEmbedding;
        }
    }

    /** Engine */
    public static final class SpeakerVerificationEngine {
        private static final String TAG = "SV.Engine";
        private static final String EMBDBG_TAG = "SV.EMBDBG";
        private static final String SCORE_TAG = "SV.SCORE";

        private final SpeakerVerificationConfig cfg;
        private final OrtEnvironment env;
        private final FeatureExtractorLogMel feats;
        private final SpeakerEmbedderOnnx embedder;

        /**
         * Streaming audio buffer, grown like the builder's and trimmed after every result.
         */
        private float[] sampleBuffer = new float[0];
        private int sampleCount = 0;
        /**
         * Elapsed-realtime time of the last scored frame; 0 means no inference yet, which disables
         * the interval check.
         */
        private long lastInferenceAtMs = 0;

        private SpeakerEnrollment enrollment;

        /**
         * Timings of the last feature and model step, copied into each result.
         */
        private volatile double lastFeatureMs = 0.0;
        private volatile double lastOrtMs = 0.0;

        public SpeakerVerificationEngine(SpeakerVerificationConfig cfg) throws OrtException {
            this.cfg = cfg;
            // getEnvironment returns the process-wide ONNX Runtime environment, which this engine
            // shares rather than owns; close() closes only the session.
            this.env = OrtEnvironment.getEnvironment();

            // Checked before any model loading so a missing path fails with a clear message.
            if (cfg.modelPath == null || cfg.modelPath.isEmpty()) {
                throw new IllegalArgumentException("cfg.modelPath is null/empty");
            }

            this.feats = new FeatureExtractorLogMel(cfg);
            this.embedder = new SpeakerEmbedderOnnx(env, cfg);

            Log.i(TAG, "init modelPath=<hidden>"
                    + " tailSeconds=" + cfg.tailSeconds
                    + " maxTailSeconds=" + cfg.maxTailSeconds
                    + " th=" + cfg.decisionThreshold
                    + " cmn=" + cfg.cmn
                    + " nFFT=" + cfg.nFFT
                    + " nMels=" + cfg.numMelBins);
        }

        private void ensureCapacity(int required) {
            if (sampleBuffer.length >= required) return;
            int newCap = Math.max(required, Math.max(4096, sampleBuffer.length * 2));
            float[] next = new float[newCap];
            if (sampleCount > 0) System.arraycopy(sampleBuffer, 0, next, 0, sampleCount);
            sampleBuffer = next;
        }

        private void append(float[] pcm) {
            ensureCapacity(sampleCount + pcm.length);
            System.arraycopy(pcm, 0, sampleBuffer, sampleCount, pcm.length);
            sampleCount += pcm.length;
        }

        private void dropOldest(int n) {
            if (n <= 0) return;
            if (n >= sampleCount) {
                sampleCount = 0;
                return;
            }
            System.arraycopy(sampleBuffer, n, sampleBuffer, 0, sampleCount - n);
            sampleCount -= n;
        }

        /**
         * Keeps the newest keep samples at the front. Example: 9280 buffered and keep 8000 moves
         * samples 1280..9279 down to 0..7999.
         */
        private void keepSuffixInPlace(int keep) {
            if (keep >= sampleCount) return;
            System.arraycopy(sampleBuffer, sampleCount - keep, sampleBuffer, 0, keep);
            sampleCount = keep;
        }

        public void setEnrollment(SpeakerEnrollment e) {
            this.enrollment = e;
            if (e != null) {
                Log.i(TAG, "setEnrollment id=" + e.enrollmentId
                        + " embCount=" + e.enrolledEmbeddings.size()
                        + " dim=" + (e.meanEmbedding == null ? -1 : e.meanEmbedding.length)
                        + " meanComboCount=" + (e.meanComboEmbeddings == null ? 0 : e.meanComboEmbeddings.size()));
            } else {
                Log.w(TAG, "setEnrollment null (cleared)");
            }
        }

        /**
         * Clears buffered audio and the rate-limit timestamp but keeps the enrollment.
         */
        public void resetStreamingState() {
            sampleCount = 0;
            lastInferenceAtMs = 0;
        }

        public void close() {
            try { embedder.close(); } catch (Exception e) { Log.w(TAG, "Failed to close embedder", e); }
        }

        /**
         * Runs the fixed probe through features and model and logs each stage, only when parity
         * logging is enabled. Errors are logged, not thrown. It uses the same extractor and
         * embedder buffers as live frames.
         */
        public void runOnboardingParityProbe() {
            if (!parityLoggable()) return;
            try {
                float[] probe = makeParityProbeAudio(cfg);
                logParity("BEGIN_ONBOARDING_PROBE sr=" + cfg.sampleRate
                        + " samples=" + probe.length
                        + " tailSeconds=" + String.format(Locale.US, "%.3f", cfg.tailSeconds)
                        + " subWindowSeconds=" + String.format(Locale.US, "%.3f", cfg.subWindowSeconds)
                        + " modelPath=<hidden>");
                logVectorStats("probe.pcm", probe);

                float[] feats = this.feats.computeLogMel(probe);
                int featLen = this.feats.lastOutputLength();
                logVectorStats("probe.features", feats, 0, featLen);

                float[] emb = embedder.embed(feats, featLen);
                logVectorStats("probe.embedding", emb);
            } catch (Throwable t) {
                Log.w(PARITY_TAG, "BEGIN_ONBOARDING_PROBE failed: " + t.getMessage(), t);
            }
        }

        public float[] computeEmbeddingFromPcm(float[] pcm) throws OrtException {
            return computeEmbeddingFromPcm(pcm, 0, pcm.length);
        }

        /**
         * Features and model run over one slice of pcm. featLen matters because the feature array
         * is a shared buffer that can be longer than this call's output. Timings go to
         * lastFeatureMs and lastOrtMs.
         */
        public float[] computeEmbeddingFromPcm(float[] pcm, int offset, int length) throws OrtException {
            logVectorStats("pcm", pcm, offset, length);
            long t0 = System.nanoTime();
            float[] feats = this.feats.computeLogMel(pcm, offset, length);
            int featLen = this.feats.lastOutputLength();
            logVectorStats("features", feats, 0, featLen);
            lastFeatureMs = (System.nanoTime() - t0) / 1e6;

            long t1 = System.nanoTime();
            float[] emb = embedder.embed(feats, featLen);
            logVectorStats("embedding", emb);
            lastOrtMs = (System.nanoTime() - t1) / 1e6;
            return emb;
        }

        public SpeakerVerificationOutput processFrame(float[] frame) throws OrtException {
            return processFrame(frame, 0L);
        }

        /**
         * Each call appends one frameSize frame, trims the buffer to maxTailSeconds, and scores
         * the newest tailSeconds of audio against the enrollment. After a result only that tail is
         * kept, so every following frame produces a new result over overlapping audio: with a 0.5
         * s tail (8000 samples) and 1280-sample frames, consecutive results share 6720 samples.
         */
        public SpeakerVerificationOutput processFrame(float[] frame, long minInferenceIntervalMs) throws OrtException {
            long t0 = System.nanoTime();
            if (frame.length != cfg.frameSize) {
                throw new IllegalArgumentException("Invalid frame size. Expected "
                        + cfg.frameSize + " got " + frame.length);
            }

            append(frame);

            int maxSamples = Math.max(1, Math.round(cfg.maxTailSeconds * cfg.sampleRate));
            if (sampleCount > maxSamples) dropOldest(sampleCount - maxSamples);

            int need = Math.max(1, Math.round(cfg.tailSeconds * cfg.sampleRate));
            // Returning PENDING before the enrollment check means a missing enrollment only throws
            // once a full tail is buffered.
            if (sampleCount < need) {
                SpeakerVerificationOutput out = new SpeakerVerificationOutput();
                out.type = SpeakerVerificationOutput.Type.PENDING;
                out.result = null;
                return out;
            }

            if (enrollment == null) {
                throw new IllegalStateException("No enrollment set. Call setEnrollmentJson first.");
            }

            long now = SystemClock.elapsedRealtime();
            // An interval of 0 or less disables rate limiting; otherwise results come at most once
            // per interval by elapsed realtime, and the first inference always runs.
            if (minInferenceIntervalMs > 0 && lastInferenceAtMs > 0
                    && (now - lastInferenceAtMs) < minInferenceIntervalMs) {
                SpeakerVerificationOutput out = new SpeakerVerificationOutput();
                out.type = SpeakerVerificationOutput.Type.PENDING;
                out.result = null;
                return out;
            }

            // The scored tail is sampleBuffer[offset, sampleCount), exactly need samples long.
            int offset = sampleCount - need;
            float[] emb;

            // Sub-windows are never longer than the tail. With the verify setting of 0.5 s for
            // both, subSamples equals need and the whole tail is embedded once.
            int subSamples = Math.max(1, Math.round(Math.min(cfg.subWindowSeconds, cfg.tailSeconds) * cfg.sampleRate));
            if (subSamples > 0 && subSamples < need) {
                // Sub-windows are aligned to the end of the tail. Example: need 30000 and
                // subSamples 8000 give 3 windows starting at 6000, so the oldest 6000 samples are
                // skipped; with need 32000 there are 4 windows from 0.
                int subCount = need / subSamples;
                int start = need - (subCount * subSamples);

                List<float[]> subs = new ArrayList<>();
                long featureNs = 0L;
                long ortNs = 0L;
                for (int i = 0; i < subCount; i++) {
                    int subOffset = start + i * subSamples;
                    if (subOffset + subSamples > need) break;

                    long tFeat0 = System.nanoTime();
                    float[] f = feats.computeLogMel(sampleBuffer, offset + subOffset, subSamples);
                    int f_length = feats.lastOutputLength();
                    featureNs += (System.nanoTime() - tFeat0);

                    long tOrt0 = System.nanoTime();
                    float[] subEmb = embedder.embed(f, f_length);
                    ortNs += (System.nanoTime() - tOrt0);
                    subs.add(subEmb);
                }
                // The sub-window embeddings are averaged and renormalized, and their feature and
                // model times are summed into the last* timings.
                emb = meanEmbedding(subs);
                logVectorStats("embedding.meanSubwindows", emb);
                lastFeatureMs = featureNs / 1e6;
                lastOrtMs = ortNs / 1e6;
            } else {
                emb = computeEmbeddingFromPcm(sampleBuffer, offset, need);
            }
            lastInferenceAtMs = now;

            if (Log.isLoggable(EMBDBG_TAG, Log.DEBUG)) {
                double l2 = 0.0;
                float mn = Float.POSITIVE_INFINITY;
                float mx = Float.NEGATIVE_INFINITY;
                for (float v : emb) {
                    l2 += (double) v * (double) v;
                    if (v < mn) mn = v;
                    if (v > mx) mx = v;
                }
                Log.d(EMBDBG_TAG, "verify dim=" + emb.length
                        + " l2=" + String.format(Locale.US, "%.6f", Math.sqrt(l2))
                        + " min=" + String.format(Locale.US, "%.5f", mn)
                        + " max=" + String.format(Locale.US, "%.5f", mx));
            }

            // All scores are cosines; ties between raw and combo scores go to raw because the
            // comparisons are strict.
            float scoreMean = cosine(emb, enrollment.meanEmbedding);
            float scoreBestRaw = -Float.MAX_VALUE;
            float scoreWorst = Float.MAX_VALUE;
            int bestRawIdx = -1;

            int idx = 0;
            // With no enrolled embeddings the raw best stays -Float.MAX_VALUE, the index stays -1
            // (bestId "-1") and the worst score stays Float.MAX_VALUE.
            for (float[] e : enrollment.enrolledEmbeddings) {
                float s = cosine(emb, e);
                if (parityLoggable()) {
                    logParity("score.raw[" + idx + "]=" + String.format(java.util.Locale.US, "%.7f", s));
                }
                if (s > scoreBestRaw) { scoreBestRaw = s; bestRawIdx = idx; }
                if (s < scoreWorst) scoreWorst = s;
                idx++;
            }

            // Best among combo embeddings (optional)
            float scoreBestCombo = -Float.MAX_VALUE;
            String bestComboLabel = null;
            if (enrollment.meanComboEmbeddings != null && !enrollment.meanComboEmbeddings.isEmpty()) {
                for (int i = 0; i < enrollment.meanComboEmbeddings.size(); i++) {
                    float s = cosine(emb, enrollment.meanComboEmbeddings.get(i));
                    if (parityLoggable()) {
                        String lab = (enrollment.meanComboLabels != null && i < enrollment.meanComboLabels.size())
                                ? enrollment.meanComboLabels.get(i)
                                : ("meancombo_" + i);
                        logParity("score.meancombo[" + i + "] label=" + lab
                                + " score=" + String.format(java.util.Locale.US, "%.7f", s));
                    }
                    if (s > scoreBestCombo) {
                        scoreBestCombo = s;
                        // A combo without a matching label is named "mean_<index>" in the result,
                        // while the parity log above uses "meancombo_<index>".
                        bestComboLabel = (enrollment.meanComboLabels != null && i < enrollment.meanComboLabels.size())
                                ? enrollment.meanComboLabels.get(i)
                                : ("mean_" + i);
                    }
                }
            }

            float scoreBest = scoreBestRaw;
            String bestKind = "raw";
            String bestId = String.valueOf(bestRawIdx);
            Float scoreBestMeancombo = null;
            // The half-of-minimum check tells "no combos scored" from a real score, because any
            // cosine is far above -Float.MAX_VALUE / 2.
            if (scoreBestCombo > -Float.MAX_VALUE * 0.5f) {
                scoreBestMeancombo = scoreBestCombo;
            }
            if (scoreBestCombo > scoreBestRaw) {
                scoreBest = scoreBestCombo;
                bestKind = "mean_combo";
                bestId = bestComboLabel;
            }

            // Inclusive threshold: with 0.34, a best score of exactly 0.34 matches.
            boolean match = scoreBest >= cfg.decisionThreshold;

            double totalMs = (System.nanoTime() - t0) / 1e6;

            if (parityLoggable()) {
                logParity("VERIFY best=" + String.format(java.util.Locale.US, "%.7f", scoreBest)
                        + " raw=" + String.format(java.util.Locale.US, "%.7f", scoreBestRaw)
                        + " rawIdx=" + bestRawIdx
                        + " meancombo=" + String.format(java.util.Locale.US, "%.7f", scoreBestCombo)
                        + " mean=" + String.format(java.util.Locale.US, "%.7f", scoreMean)
                        + " worst=" + String.format(java.util.Locale.US, "%.7f", scoreWorst)
                        + " kind=" + bestKind
                        + " id=" + bestId
                        + " match=" + match
                        + " th=" + String.format(java.util.Locale.US, "%.7f", cfg.decisionThreshold)
                        + " tailSeconds=" + String.format(java.util.Locale.US, "%.3f", cfg.tailSeconds)
                        + " subWindowSeconds=" + String.format(java.util.Locale.US, "%.3f", cfg.subWindowSeconds)
                        + " neededSamples=" + need);
            }

            if (Log.isLoggable(SCORE_TAG, Log.DEBUG)) {
                Log.d(SCORE_TAG, "VERIFY best=" + String.format(Locale.US, "%.4f", scoreBest)
                        + " raw=" + String.format(Locale.US, "%.4f", scoreBestRaw)
                        + " meancombo=" + String.format(Locale.US, "%.4f", scoreBestCombo)
                        + " mean=" + String.format(Locale.US, "%.4f", scoreMean)
                        + " worst=" + String.format(Locale.US, "%.4f", scoreWorst)
                        + " kind=" + bestKind
                        + " match=" + match
                        + " th=" + String.format(Locale.US, "%.4f", cfg.decisionThreshold)
                        + " totalMs=" + String.format(Locale.US, "%.2f", totalMs));
            }

            // Trimming to the scored tail keeps memory at need samples between results and makes
            // the next frame score again.
            keepSuffixInPlace(need);

            SpeakerVerificationResult r = new SpeakerVerificationResult();
            r.scoreBest = scoreBest;
            r.scoreBestRaw = scoreBestRaw;
            r.scoreBestMeancombo = scoreBestMeancombo;
            r.bestKind = bestKind;
            r.bestId = bestId;
            r.scoreMean = scoreMean;
            r.scoreWorst = scoreWorst;
            r.isMatch = match;
            r.embeddingDim = emb.length;
            r.usedSeconds = (float) need / cfg.sampleRate;
            r.featureMs = lastFeatureMs;
            r.ortRunMs = lastOrtMs;
            r.totalMs = totalMs;

            SpeakerVerificationOutput out = new SpeakerVerificationOutput();
            out.type = SpeakerVerificationOutput.Type.RESULT;
            out.result = r;
            return out;
        }
    }

    /** Mic Controller */
    public static final class SpeakerVerificationMicController {
        private static final String TAG = "SV.MicCtrl";
        /**
         * Session numbers start at 1 and are shared by all controllers in the process; they only
         * tag log lines.
         */
        private static final AtomicInteger MIC_SESSION_SEQ = new AtomicInteger(1);
        /**
         * A single daemon thread runs the onboarding watchdogs, so a pending watchdog does not
         * keep the process alive.
         */
        private static final ScheduledExecutorService DBG_EXEC =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "SV.DbgExec");
                    t.setDaemon(true);
                    return t;
                });

        private final Context context;
        private final SpeakerVerificationConfig cfg;
        private final SpeakerVerificationEngine engineSV;
        private final AudioProcessorFromVADOrFile audioProcessor;
        /**
         * tailSeconds at construction, restored by beginOnboarding because the verify starters
         * overwrite cfg.tailSeconds with 0.5. The engine and builder read this same cfg object on
         * every frame, so these writes take effect at once.
         */
        private final float onboardingTailSeconds;

        private SpeakerEnrollmentBuilder builder;
        public SpeakerVerificationNativeDelegate delegate;

        public enum Mode { IDLE, ONBOARDING, VERIFY }
        /**
         * Volatile because it is written by API calls and read on the audio callback thread.
         */
        private volatile Mode mode = Mode.IDLE;
        private volatile boolean micRunning = false;
        private volatile int micSessionId = 0;
        private volatile int micFramesSeen = 0;
        private volatile long micStartedUptimeMs = 0L;
        private volatile int onboardingReqId = 0;
        private volatile long onboardingReqUptimeMs = 0L;

        // Endless verify controls
        private volatile boolean endlessVerifyEnabled = false;
        /**
         * Endless-verify state: results are counted in samples and emitted once at least
         * endlessHopSamples have passed since the last emit.
         */
        private volatile int endlessHopSamples = 0;
        private volatile int endlessSamplesSinceEmit = 0;
        private volatile boolean endlessStopOnMatch = false;

        /**
         * Guards the start and stop bookkeeping; micStopping and restartAfterStop let a start that
         * arrives during a stop be carried out when that stop finishes.
         */
        private final Object micLock = new Object();
        private volatile boolean micStopping = false;
        private volatile boolean restartAfterStop = false;

        private String enrollmentId = "";
        private int targetEmbeddingCount = 3;

        public SpeakerVerificationMicController(Context context, SpeakerVerificationConfig cfg) throws OrtException {
            this.context = context.getApplicationContext();
            this.cfg = cfg;
            this.onboardingTailSeconds = cfg.tailSeconds;

            // Resolve the model path (asset or filesystem) to a usable file path.
            if (cfg.modelPath != null && !cfg.modelPath.isEmpty()) {
                // A non-empty result replaces modelPath. A missing or empty file is only logged,
                // so any failure surfaces later when the engine opens the session.
                String resolved = ModelPack.resolveAssetOrPathAndExpandDm(this.context, cfg.modelPath);
                if (resolved != null && !resolved.isEmpty()) cfg.modelPath = resolved;

                File check = new File(cfg.modelPath);
                if (!check.exists() || check.length() == 0) {
                    Log.w(TAG, "modelPath resolved but file missing/empty");
                    ModelPack.debugModelPath(TAG, "modelPath resolved but file missing/empty: " + cfg.modelPath);
                }
            }

            this.engineSV = new SpeakerVerificationEngine(cfg);
            this.audioProcessor = new AudioProcessorFromVADOrFile(this.context);

            // Prefer the VAD model from the layer pack, else copy the bundled asset.
            String[] layer1 = ModelPack.resolveLayer1(this.context);
            // Element 2 of the ModelPack result is used as the VAD path when present; otherwise
            // the path returned for the bundled "silero_vad.onnx" asset is used.
            if (layer1 != null && layer1.length >= 3 && layer1[2] != null && !layer1[2].isEmpty()) {
                cfg.vadPath = layer1[2];
                ModelPack.debugModelPath(TAG, "Loaded VAD from layer pack (vadPath=" + cfg.vadPath + ")");
            } else {
                // Fallback to extracted asset path.
                cfg.vadPath = ModelPack.copyAssetIfExists(this.context, "silero_vad.onnx");
            }

            // The audio processor is set up with the same frame size and rate that the engine and
            // builder check on each frame.
            audioProcessor.init(cfg.frameSize, cfg.sampleRate, cfg.vadPath);
            Log.d(TAG, "init frameSize=" + cfg.frameSize + " sr=" + cfg.sampleRate);
        }

        /**
         * Starts capture only when not already running. During a stop it sets restartAfterStop
         * instead, so stopMicLocked starts again once its stop finishes. The mode must be set
         * before calling, because whether the stream starts in onboarding form is read from it
         * here. A false return throws and leaves micRunning false.
         */
        private void startMicIfNeeded() {
            synchronized (micLock) {
                Log.d(TAG, "startMicIfNeeded: micRunning=" + micRunning + " micStopping=" + micStopping);
                if (micRunning) return;
                if (micStopping) {
                    restartAfterStop = true;
                    Log.w(TAG, "startMicIfNeeded: stop-in-progress -> will restartAfterStop");
                    return;
                }

                micSessionId = MIC_SESSION_SEQ.getAndIncrement();
                micFramesSeen = 0;
                micStartedUptimeMs = SystemClock.uptimeMillis();

                Log.d(TAG, "startMicIfNeeded: STARTING micSessionId=" + micSessionId
                        + " mode=" + mode
                        + " thread=" + Thread.currentThread().getName());

                boolean ok = audioProcessor.startSVStreamingWithVADGate(
                        false,
                        true,
                        false,
                        true,
                        true,
                        mode == Mode.ONBOARDING,
                        (samples, frameLen) -> onFrameLocked(samples, frameLen)
                );

                if (!ok) {
                    throw new IllegalStateException("startSVStreamingWithVADGate returned false");
                }

                micRunning = true;

                Log.d(TAG, "mic START micSessionId=" + micSessionId
                        + " (AudioProcessorFromVADOrFile) sr=" + cfg.sampleRate
                        + " frameSize=" + cfg.frameSize);
            }
        }

        /**
         * Two phases: flags and log snapshots are taken under micLock, then the processor is
         * stopped outside the lock, so a concurrent startMicIfNeeded sees micStopping and records
         * a restart instead of waiting. It does nothing when neither running nor stopping.
         */
        private void stopMicLocked(String reason) {
            int sid;
            int frames;
            long started;
            Mode mSnapshot;
            int reqSnapshot;
            synchronized (micLock) {
                Log.d(TAG, "stopMicLocked micRunning=" + micRunning + " " + reason);
                if (!micRunning && !micStopping) return;

                micStopping = true;
                micRunning = false;

                sid = micSessionId;
                frames = micFramesSeen;
                started = micStartedUptimeMs;
                mSnapshot = mode;
                reqSnapshot = onboardingReqId;
            }

            audioProcessor.stopSVStreamingWithVADGate();

            boolean restart;
            synchronized (micLock) {
                micStopping = false;
                long ranMs = SystemClock.uptimeMillis() - started;

                Log.d(TAG, "mic STOP micSessionId=" + sid + " ranMs=" + ranMs + " framesSeen=" + frames
                        + " why=" + reason + " mode=" + mSnapshot + " reqId=" + reqSnapshot);

                restart = restartAfterStop;
                restartAfterStop = false;
            }

            // A recorded restart happens only if some caller has set a non-IDLE mode again; a
            // restart request made while going idle is dropped.
            if (restart && mode != Mode.IDLE) {
                try {
                    Log.w(TAG, "stopMicLocked: restarting after stop (mode=" + mode + ")");
                    startMicIfNeeded();
                } catch (Exception e) {
                    Log.e(TAG, "restartAfterStop failed", e);
                }
            }
        }

        /**
         * Frame callback from the audio processor. Frames reporting another length are dropped; a
         * longer sample array is cut to its first frameSize samples. In ONBOARDING the frame feeds
         * the builder, in VERIFY the engine, and in IDLE it is discarded.
         */
        private void onFrameLocked(float[] samples, int frameLen) {
            if (frameLen != cfg.frameSize) {
                Log.w(TAG, "onFrameLocked: IGNORE frameLen=" + frameLen
                        + " expected=" + cfg.frameSize
                        + " micSessionId=" + micSessionId);
                return;
            }
            if (samples.length != cfg.frameSize) {
                float[] adjusted = new float[cfg.frameSize];
                System.arraycopy(samples, 0, adjusted, 0, cfg.frameSize);
                samples = adjusted;
            }

            try {
                if (mode == Mode.IDLE) {
                    Log.w(TAG, "onFrameLocked: RETURN IDLE micSessionId=" + micSessionId
                            + " reqId=" + onboardingReqId
                            + " restartAfterStop=" + restartAfterStop
                            + " micStopping=" + micStopping);
                    return;
                }

                micFramesSeen++;
                // Logs RMS for the first three frames of each session to show whether real audio
                // is arriving.
                if (micFramesSeen <= 3) {
                    float sumSq = 0f;
                    for (int i = 0; i < cfg.frameSize; i++) {
                        float s = samples[i];
                        sumSq += s * s;
                    }
                    float rms = (float) Math.sqrt(sumSq / cfg.frameSize);
                    Log.d(TAG, "onFrameLocked: micSessionId=" + micSessionId
                            + " frame#" + micFramesSeen
                            + " mode=" + mode
                            + " reqId=" + onboardingReqId
                            + " rms=" + rms
                            + " builder(sampleCount="
                            + (builder != null ? builder.debugSampleCount() : -1)
                            + " armed=" + (builder != null && builder.debugArmed())
                            + ")");
                }

                if (mode == Mode.ONBOARDING) {
                    // Frames are ignored in ONBOARDING until beginOnboarding has created a
                    // builder.
                    if (builder == null) return;

                    boolean collected = builder.processEnrollmentFrameDidCollect(samples);
                    if (collected) {
                        int collectedCount = builder.collectedWindowCount();
                        Log.d(TAG, "DID_COLLECT reqId=" + onboardingReqId
                                + " micSessionId=" + micSessionId
                                + " collected=" + collectedCount + "/" + targetEmbeddingCount
                                + " builder(sampleCount=" + builder.debugSampleCount() + " cap=" + builder.debugBufferCap() + ")");

                        float[] last = builder.debugLastCollectedEmbedding();
                        if (last != null) {
                            debugPrintEmbedding("enroll:reqId="+onboardingReqId+" collected="+collectedCount, last);
                        } else {
                            Log.w(TAG, "No last embedding available to print (debugLastCollectedEmbedding returned null)");
                        }

                        // Mode goes to IDLE before the stop, so frames still delivered during
                        // shutdown are dropped. Each further window needs another
                        // getNextEmbeddingFromMic call, which the delegate may make at once: the
                        // mic is stopped before it hears of this window.
                        mode = Mode.IDLE;
                        stopMicLocked("onboarding_collected_reqId_" + onboardingReqId);

                        if (delegate != null) {
                            Log.d(TAG, "onFrameLocked: delegate!=null");
                            Map<String,Object> map = new HashMap<>();
                            map.put("ok", true);
                            map.put("enrollmentId", enrollmentId);
                            map.put("collected", collectedCount);
                            map.put("target", targetEmbeddingCount);
                            delegate.svOnboardingProgress(map);
                        }

                        // Reaching the target finalizes at once; the enrollment is installed in
                        // the engine before the delegate receives its JSON, so a verify started
                        // from that callback already has it.
                        if (collectedCount >= targetEmbeddingCount) {
                            SpeakerEnrollment enrollment = builder.finalizeEnrollment();
                            engineSV.setEnrollment(enrollment);

                            if (delegate != null) {
                                Map<String,Object> map2 = new HashMap<>();
                                map2.put("ok", true);
                                map2.put("enrollmentId", enrollment.enrollmentId);
                                map2.put("embeddingCount", enrollment.enrolledEmbeddings.size());
                                map2.put("embeddingDim", enrollment.meanEmbedding.length);
                                // toJson can throw JSONException, which the catch below reports
                                // through svError after the engine already holds the enrollment.
                                map2.put("enrollmentJson", enrollment.toJson());
                                delegate.svOnboardingDone(map2);
                            }
                        }
                    }
                    return;
                }

                // VERIFY mode
                SpeakerVerificationOutput o = engineSV.processFrame(samples);
                if (o.type == SpeakerVerificationOutput.Type.RESULT) {
                    SpeakerVerificationResult sv = o.result;

                    if (endlessVerifyEnabled) {
                        // Counts audio only on RESULT frames. Example: a 1.0 s hop is 16000
                        // samples, so with 1280-sample frames a result is emitted every 13th
                        // result (12 * 1280 = 15360 is short, 13 * 1280 = 16640 is enough). The
                        // counter restarts at 0, so the surplus is not carried over.
                        endlessSamplesSinceEmit += frameLen;
                        if (endlessSamplesSinceEmit < endlessHopSamples) return;
                        endlessSamplesSinceEmit = 0;

                        emitVerify(sv);

                        // Without stopOnMatch, or on a non-match, endless mode keeps running and
                        // emitting.
                        if (!endlessStopOnMatch) return;
                        if (!sv.isMatch) return;

                        mode = Mode.IDLE;
                        endlessVerifyEnabled = false;
                        stopMicLocked("endlessStopOnMatch");
                        return;
                    }

                    // Single-shot verify stops the mic, then emits the first result, so a new
                    // start from the delegate is not undone by this stop.
                    mode = Mode.IDLE;
                    // Only the first RESULT counts; PENDING frames while the tail fills just
                    // return.
                    stopMicLocked("verify_single_result");
                    emitVerify(sv);
                    return;
                }

            } catch (Exception e) {
                // Any failure, including a missing enrollment in VERIFY, is reported once through
                // svError. Both mode flags are reset and the mic is stopped first, so a new start
                // from the delegate is not undone by this stop.
                Log.e(TAG, "onFrame error", e);
                mode = Mode.IDLE;
                endlessVerifyEnabled = false;
                stopMicLocked("onFrame_exception");
                if (delegate != null) {
                    Map<String,Object> map = new HashMap<>();
                    map.put("ok", false);
                    map.put("where", "onFrame");
                    map.put("error", String.valueOf(e));
                    delegate.svError(map);
                }
            }
        }

        /**
         * Logged at error level so it shows without extra log setup; used by the onboarding
         * watchdog.
         */
        private void debugDumpState(String why) {
            int collected = (builder != null) ? builder.collectedWindowCount() : -1;
            int sc = (builder != null) ? builder.debugSampleCount() : -1;
            boolean armed = (builder != null) && builder.debugArmed();
            Log.e(TAG, "STATE DUMP [" + why + "]"
                    + " mode=" + mode
                    + " micRunning=" + micRunning
                    + " micSessionId=" + micSessionId
                    + " framesSeen=" + micFramesSeen
                    + " reqId=" + onboardingReqId
                    + " collected=" + collected + "/" + targetEmbeddingCount
                    + " builder(sampleCount=" + sc + " armed=" + armed + ")"
                    + " uptimeSinceReqMs=" + (SystemClock.uptimeMillis() - onboardingReqUptimeMs));
        }

        /**
         * Copies a result into the delegate map; null fields (the combo score, kind, id) are left
         * out rather than stored as null.
         */
        private void emitVerify(SpeakerVerificationResult sv) {
            if (delegate == null) return;
            Map<String, Object> map = new HashMap<>();
            map.put("ok", true);
            map.put("scoreBest", sv.scoreBest);
            map.put("scoreBestRaw", sv.scoreBestRaw);
            if (sv.scoreBestMeancombo != null) {
                map.put("scoreBestMeancombo", sv.scoreBestMeancombo);
            }
            if (sv.bestKind != null) map.put("bestKind", sv.bestKind);
            if (sv.bestId != null) map.put("bestId", sv.bestId);
            map.put("scoreMean", sv.scoreMean);
            map.put("scoreWorst", sv.scoreWorst);
            map.put("isMatch", sv.isMatch);
            map.put("embeddingDim", sv.embeddingDim);
            map.put("usedSeconds", sv.usedSeconds);
            map.put("ortRunMs", sv.ortRunMs);
            map.put("featureMs", sv.featureMs);
            map.put("totalMs", sv.totalMs);
            delegate.svVerifyResult(map);
        }

        /**
         * Prints dimension, range, mean, L2 norm, NaN and infinity counts and the first 8 values.
         * NaN values fail both comparisons, so they never set min or max; the mean divides by at
         * least 1 so an empty array gives 0.
         */
        private static void debugPrintEmbedding(String tag, float[] emb) {
            if (emb == null) {
                Log.e(SpeakerVerificationEngine.EMBDBG_TAG, tag + " emb=null");
                return;
            }

            int n = emb.length;
            float mn = Float.POSITIVE_INFINITY;
            float mx = Float.NEGATIVE_INFINITY;
            double sum = 0.0;
            double sumSq = 0.0;
            int nanCount = 0;
            int infCount = 0;

            for (float v : emb) {
                if (Float.isNaN(v)) nanCount++;
                if (Float.isInfinite(v)) infCount++;
                if (v < mn) mn = v;
                if (v > mx) mx = v;
                sum += v;
                sumSq += (double) v * (double) v;
            }

            double mean = sum / Math.max(1, n);
            double l2 = Math.sqrt(sumSq);

            StringBuilder head = new StringBuilder();
            head.append("[");
            int printN = Math.min(8, n);
            for (int i = 0; i < printN; i++) {
                if (i > 0) head.append(", ");
                head.append(String.format(Locale.US, "%.5f", emb[i]));
            }
            if (n > printN) head.append(", ...");
            head.append("]");

            Log.e(SpeakerVerificationEngine.EMBDBG_TAG, tag
                    + " dim=" + n
                    + " min=" + mn
                    + " max=" + mx
                    + " mean=" + mean
                    + " l2=" + l2
                    + " nan=" + nanCount
                    + " inf=" + infCount
                    + " head=" + head);
        }

        /**
         * Prepares onboarding without listening: restores the onboarding tail, keeps
         * maxTailSeconds at least that long, and replaces any previous builder, discarding its
         * embeddings. The builder is left disarmed and the mode IDLE, so audio is collected only
         * after getNextEmbeddingFromMic; a running mic is not stopped, and its frames are dropped
         * while idle.
         */
        public void beginOnboarding(String enrollmentId, int targetCount, boolean reset) {
            cfg.tailSeconds = onboardingTailSeconds;
            if (cfg.maxTailSeconds < cfg.tailSeconds) cfg.maxTailSeconds = cfg.tailSeconds;

            this.enrollmentId = enrollmentId;
            this.targetEmbeddingCount = Math.max(1, targetCount);

            this.builder = new SpeakerEnrollmentBuilder(cfg, enrollmentId, engineSV);
            this.builder.setTargetEmbeddingCount(targetEmbeddingCount);
            if (reset) this.builder.reset();
            this.builder.disarm();

            this.mode = Mode.IDLE;
            if (parityLoggable()) {
                // Runs the fixed probe only when parity logging is on, before any onboarding
                // frames are processed.
                engineSV.runOnboardingParityProbe();
            }

            Log.d(TAG, "beginOnboarding id=" + enrollmentId
                    + " target=" + targetEmbeddingCount
                    + " reset=" + reset
                    + " frameSize=" + cfg.frameSize
                    + " sr=" + cfg.sampleRate
                    + " tailSeconds=" + cfg.tailSeconds
                    + " maxTailSeconds=" + cfg.maxTailSeconds
                    + " vadPath=<hidden>");
        }

        /**
         * Requests one more window: it is ignored once the target is reached, the buffer is
         * cleared so the window uses only new audio, and ONBOARDING is set before starting the mic
         * because the start reads the mode. Each window needs its own call, since a collection
         * sets the mode back to IDLE.
         */
        public void getNextEmbeddingFromMic() {
            if (builder == null) throw new IllegalStateException("beginOnboarding must be called first");

            int before = builder.collectedWindowCount();
            if (before >= targetEmbeddingCount) {
                Log.w(TAG, "getNextEmbeddingFromMic ignored: already collected " + before);
                return;
            }

            // Request ids count windows: the first request is 1, the second 2, and so on.
            onboardingReqId = before + 1;
            onboardingReqUptimeMs = SystemClock.uptimeMillis();

            builder.armForNextEmbedding(true);
            mode = Mode.ONBOARDING;

            Log.d(TAG, "ARMED reqId=" + onboardingReqId + " for window #" + (before + 1)
                    + "/" + targetEmbeddingCount
                    + " builder(sampleCount=" + builder.debugSampleCount() + " armed=" + builder.debugArmed()
                    + " cap=" + builder.debugBufferCap() + ")");

            final int watchReqId = onboardingReqId;
            final int watchBefore = before;
            // After 8 s, logs an error and a state dump only if the same request is still in
            // ONBOARDING with nothing new collected; otherwise it does nothing.
            DBG_EXEC.schedule(() -> {
                try {
                    if (mode != Mode.ONBOARDING || builder == null) return;
                    if (builder.collectedWindowCount() != watchBefore) return;
                    if (onboardingReqId != watchReqId) return;

                    long waitedMs = SystemClock.uptimeMillis() - onboardingReqUptimeMs;
                    Log.e(TAG, "WATCHDOG: still waiting for embedding reqId=" + watchReqId + " after " + waitedMs + "ms");
                    debugDumpState("watchdog_waiting_req_" + watchReqId);
                } catch (Throwable t) {
                    Log.e(TAG, "WATCHDOG error", t);
                }
            }, 8, TimeUnit.SECONDS);

            startMicIfNeeded();
        }

        /**
         * Same readiness rule as the automatic path, so it succeeds only once the target window
         * count is reached. Calling it after the automatic finalize builds and reports another
         * enrollment from the same embeddings.
         */
        public void finalizeOnboardingNow() throws JSONException {
            if (builder == null) throw new IllegalStateException("beginOnboarding must be called first");
            if (!builder.isReadyToFinalize()) {
                throw new IllegalStateException("Not ready to finalize. collected=" + builder.collectedWindowCount()
                        + " target=" + targetEmbeddingCount);
            }
            SpeakerEnrollment enrollment = builder.finalizeEnrollment();
            engineSV.setEnrollment(enrollment);

            if (delegate != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("ok", true);
                map.put("enrollmentId", enrollment.enrollmentId);
                map.put("embeddingCount", enrollment.enrolledEmbeddings.size());
                map.put("embeddingDim", enrollment.meanEmbedding.length);
                map.put("enrollmentJson", enrollment.toJson());
                delegate.svOnboardingDone(map);
            }
        }

        /**
         * Parsing happens first, so invalid JSON throws and the engine keeps its previous
         * enrollment.
         */
        public void setEnrollmentJson(String json) throws JSONException {
            SpeakerEnrollment e = SpeakerEnrollment.fromJson(json);
            engineSV.setEnrollment(e);
            Log.d(TAG, "setEnrollmentJson id=" + e.enrollmentId + " embCount=" + e.enrolledEmbeddings.size());
        }

        /**
         * Single-shot verify: scores 0.5 s tails (8000 samples at 16 kHz), and the first RESULT
         * stops the mic and is emitted. Without resetState, audio buffered from an earlier session
         * counts toward the first tail.
         */
        public void startVerifyFromMic(boolean resetState) {
            if (resetState) engineSV.resetStreamingState();

            // This write lasts until beginOnboarding restores the onboarding tail; the engine
            // reads it on every frame.
            cfg.tailSeconds = 0.5f;
            if (cfg.maxTailSeconds < cfg.tailSeconds) cfg.maxTailSeconds = cfg.tailSeconds;

            endlessVerifyEnabled = false;
            endlessHopSamples = 0;
            endlessSamplesSinceEmit = 0;
            endlessStopOnMatch = false;

            mode = Mode.VERIFY;
            startMicIfNeeded();
            Log.d(TAG, "startVerifyFromMic reset=" + resetState);
        }

        /**
         * Repeated verify: results are emitted at most about once per emitEverySeconds of scored
         * audio, and with stopOnMatch the mic stops after the first emitted match. Hops are at
         * least 0.001 s, which at 16 kHz rounds to 16 samples and so emits on every result.
         */
        public void startEndlessVerifyFromMic(float emitEverySeconds, boolean stopOnMatch, boolean resetState) {
            if (resetState) engineSV.resetStreamingState();

            cfg.tailSeconds = 0.5f;
            if (cfg.maxTailSeconds < cfg.tailSeconds) cfg.maxTailSeconds = cfg.tailSeconds;

            float hopSeconds = Math.max(0.001f, emitEverySeconds);
            int hopSamples = Math.max(1, Math.round(hopSeconds * cfg.sampleRate));

            endlessVerifyEnabled = true;
            endlessHopSamples = hopSamples;
            endlessSamplesSinceEmit = endlessHopSamples; // emit as soon as first inference is ready
            endlessStopOnMatch = stopOnMatch;

            mode = Mode.VERIFY;
            startMicIfNeeded();
            Log.d(TAG, "startEndlessVerifyFromMic"
                    + " hopSeconds=" + hopSeconds
                    + " hopSamples=" + hopSamples
                    + " stopOnMatch=" + stopOnMatch
                    + " reset=" + resetState);
        }

        /**
         * The mic is stopped before the mode becomes IDLE, so a restart recorded during this stop
         * is still honored while the old mode is set.
         */
        public void stop() {
            stopMicLocked("stop_called");
            mode = Mode.IDLE;
            endlessVerifyEnabled = false;
        }
    }

    /**
     * Writes every config field except vadPath; a null modelPath is stored as "".
     */
    private static JSONObject configToJson(SpeakerVerificationConfig c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("modelPath", c.modelPath != null ? c.modelPath : "");
        o.put("sampleRate", c.sampleRate);
        o.put("numMelBins", c.numMelBins);
        o.put("cmn", c.cmn);
        o.put("frameLengthMs", c.frameLengthMs);
        o.put("frameShiftMs", c.frameShiftMs);
        o.put("nFFT", c.nFFT);
        o.put("decisionThreshold", c.decisionThreshold);
        o.put("expectedLayoutBDT", c.expectedLayoutBDT);
        o.put("frameSize", c.frameSize);
        o.put("tailSeconds", c.tailSeconds);
        o.put("maxTailSeconds", c.maxTailSeconds);
        o.put("subWindowSeconds", c.subWindowSeconds);
        o.put("meanComboEnabled", c.meanComboEnabled);
        o.put("meanComboMaxK", c.meanComboMaxK);
        o.put("meanComboMaxTotal", c.meanComboMaxTotal);
        return o;
    }

    /**
     * Defaults match the field defaults in SpeakerVerificationConfig, so a partial snapshot still
     * loads.
     */
    private static SpeakerVerificationConfig configFromJson(JSONObject o) {
        SpeakerVerificationConfig c = new SpeakerVerificationConfig();
        c.modelPath = o.optString("modelPath", "");
        c.sampleRate = o.optInt("sampleRate", 16000);
        c.numMelBins = o.optInt("numMelBins", 80);
        c.cmn = o.optBoolean("cmn", true);
        c.frameLengthMs = (float) o.optDouble("frameLengthMs", 25.0);
        c.frameShiftMs = (float) o.optDouble("frameShiftMs", 10.0);
        c.nFFT = o.optInt("nFFT", 512);
        c.decisionThreshold = (float) o.optDouble("decisionThreshold", 0.34);
        c.expectedLayoutBDT = o.optBoolean("expectedLayoutBDT", false);
        c.frameSize = o.optInt("frameSize", 1280);
        c.tailSeconds = (float) o.optDouble("tailSeconds", 2.0);
        c.maxTailSeconds = (float) o.optDouble("maxTailSeconds", 3.0);
        c.subWindowSeconds = (float) o.optDouble("subWindowSeconds", 0.5);
        c.meanComboEnabled = o.optBoolean("meanComboEnabled", true);
        c.meanComboMaxK = o.optInt("meanComboMaxK", 3);
        c.meanComboMaxTotal = o.optInt("meanComboMaxTotal", 2000);
        return c;
    }

    private static JSONArray floatArrayToJson(float[] a) throws JSONException {
        JSONArray arr = new JSONArray();
        for (float v : a) arr.put(v);
        return arr;
    }

    /**
     * getDouble throws JSONException for an entry that is not a number.
     */
    private static float[] jsonToFloatArray(JSONArray arr) throws JSONException {
        float[] a = new float[arr.length()];
        for (int i = 0; i < arr.length(); i++) a[i] = (float) arr.getDouble(i);
        return a;
    }

    private static float dot(float[] a, float[] b) {
        float s = 0f;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    /**
     * Divides by the norm plus 1e-10, so a zero vector becomes zeros instead of NaN. Example: [3,
     * 4] has norm 5 and becomes [0.6, 0.8].
     */
    private static float[] l2norm(float[] v) {
        double n = 0.0;
        for (float x : v) n += (double) x * (double) x;
        float inv = (float)(1.0 / (Math.sqrt(n) + 1e-10));
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] * inv;
        return out;
    }

    /**
     * Sums in double and adds 1e-10 to the denominator so a zero vector scores 0. It loops over
     * a's length, so b must be at least as long. For unit vectors it equals their dot product, in
     * the range [-1, 1].
     */
    private static float cosine(float[] a, float[] b) {
        double ab = 0.0;
        double aa = 0.0;
        double bb = 0.0;
        for (int i = 0; i < a.length; i++) {
            double av = a[i];
            double bv = b[i];
            ab += av * bv;
            aa += av * av;
            bb += bv * bv;
        }
        double denom = Math.sqrt(aa) * Math.sqrt(bb) + 1e-10;
        return (float) (ab / denom);
    }

    /**
     * The list must be non-empty (get(0) throws otherwise) and every array must have the first
     * one's length. Scaling by 1/size does not change the direction, so the result is the
     * normalized sum.
     */
    private static float[] meanEmbedding(List<float[]> embeddings) {
        int dim = embeddings.get(0).length;
        float[] out = new float[dim];
        for (float[] e : embeddings) {
            for (int i = 0; i < dim; i++) out[i] += e[i];
        }
        float inv = 1.0f / embeddings.size();
        for (int i = 0; i < dim; i++) out[i] *= inv;
        return l2norm(out);
    }

    /**
     * Fills outLabels in the same order as the returned list. Fewer than two embeddings give no
     * combos. Otherwise "mean_all_<n>" comes first, followed, when enabled, by the means of every
     * subset of size 2 up to meanComboMaxK in lexicographic order, capped at meanComboMaxTotal
     * subsets. Example: n = 3 and maxK 3 give mean_all_3, mean_0_1, mean_0_2, mean_1_2 and
     * mean_0_1_2, the first and last being the same mean.
     */
    private static List<float[]> buildMeanComboEmbeddings(
            List<float[]> enrolled,
            SpeakerVerificationConfig cfg,
            List<String> outLabels
    ) {
        List<float[]> out = new ArrayList<>();
        outLabels.clear();

        int n = enrolled != null ? enrolled.size() : 0;
        if (n < 2) return out;

        // Always include mean_all (k=n) as a candidate.
        out.add(meanEmbedding(enrolled));
        // mean_all is not counted toward meanComboMaxTotal, so the list can hold one more entry
        // than the cap.
        outLabels.add("mean_all_" + n);

        if (!cfg.meanComboEnabled) return out;

        // k starts at 2 even when meanComboMaxK is 1 or less, and never exceeds n.
        int maxK = Math.max(2, Math.min(n, cfg.meanComboMaxK));
        int total = 0;
        for (int k = 2; k <= maxK && total < cfg.meanComboMaxTotal; k++) {
            // Enumerate combinations of size k from [0..n-1]
            int[] idx = new int[k];
            // Starts from the first subset [0, 1, …, k-1].
            for (int i = 0; i < k; i++) idx[i] = i;

            while (total < cfg.meanComboMaxTotal) {
                List<float[]> group = new ArrayList<>(k);
                StringBuilder lab = new StringBuilder("mean_");
                for (int i = 0; i < k; i++) {
                    group.add(enrolled.get(idx[i]));
                    if (i > 0) lab.append('_');
                    lab.append(idx[i]);
                }
                out.add(meanEmbedding(group));
                outLabels.add(lab.toString());
                total++;

                // next combination
                int i = k - 1;
                while (i >= 0 && idx[i] == (n - k + i)) i--;
                // Moves to the next subset: the rightmost index below its highest allowed value (n
                // - k + i) is raised and the ones after it follow in order. For n = 3, k = 2:
                // [0,1] → [0,2] → [1,2], and then no index can move, so this k is done.
                if (i < 0) break;
                idx[i]++;
                for (int j = i + 1; j < k; j++) idx[j] = idx[j - 1] + 1;
            }
        }

        return out;
    }
}

/*
 * Spots keywords in 16 kHz audio with ONNX Runtime: a mel-spectrogram model, then an embedding
 * model that turns each 76-row mel window into one feature vector, then one classifier session per
 * keyword that scores the newest vectors. The constructor loads the models and seeds the buffers.
 * Once licensed and initialized, startListening runs a thread whose frame callback passes an
 * optional speaker gate, updates the raw, mel, feature and WAV buffers, and scores every model. A
 * model fires after enough consecutive frames at or above its threshold and outside its cooldown:
 * the audio is saved as WAV, the callback runs and streaming state is reseeded. Replacement and
 * shutdown stop that thread before changing what it reads.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lombok.SneakyThrows;

public class KeyWordsDetection {

    // Load the native libraries when the class is loaded
    static {
        // Each library is loaded in its own try block, so one that is missing or fails does not
        // stop the others from being tried. Every failure, including any Error, is only logged, so
        // class initialization itself never fails here.
        try {
            System.loadLibrary("onnxruntime");  // ONNX Runtime library
            Log.d("KeyWordsDetection", "onnxruntime loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.w("KeyWordsDetection", "Native library not found or symbol missing: " + e.getMessage(), e);
        } catch (SecurityException e) {
            Log.w("KeyWordsDetection", "Security violation while loading native library: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.w("KeyWordsDetection", "Unexpected error while loading native libraries: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.w("KeyWordsDetection", "Critical error while loading native libraries", t);
        }

        try {
            System.loadLibrary("onnxruntime4j_jni");  // ONNX Runtime JNI library
            Log.d("KeyWordsDetection", "onnxruntime4j_jni loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.w("KeyWordsDetection", "Native library not found or symbol missing: " + e.getMessage(), e);
        } catch (SecurityException e) {
            Log.w("KeyWordsDetection", "Security violation while loading native library: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.w("KeyWordsDetection", "Unexpected error while loading native libraries: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.w("KeyWordsDetection", "Critical error while loading native libraries", t);
        }

        try {
            System.loadLibrary("arm_compute");
            Log.d("KeyWordsDetection", "arm_compute loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.w("KeyWordsDetection", "Native library not found or symbol missing: " + e.getMessage(), e);
        } catch (SecurityException e) {
            Log.w("KeyWordsDetection", "Security violation while loading native library: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.w("KeyWordsDetection", "Unexpected error while loading native libraries: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.w("KeyWordsDetection", "Critical error while loading native libraries", t);
        }
        try {
            System.loadLibrary("arm_compute_graph");
            Log.d("KeyWordsDetection", "arm_compute_graph loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.w("KeyWordsDetection", "Native library not found or symbol missing: " + e.getMessage(), e);
        } catch (SecurityException e) {
            Log.w("KeyWordsDetection", "Security violation while loading native library: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.w("KeyWordsDetection", "Unexpected error while loading native libraries: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.w("KeyWordsDetection", "Critical error while loading native libraries", t);
        }
    }

    /**
     * Marker string passed unchanged to every DmUnpacker call in this class whenever a .dm pack is
     * expanded.
     */
    static final String DM_DELIM = "####%$#$%$#^&^*&*^#$%#$%#$#%^&&*****###";

    //Long filed names are grouped by model function
    //Define fields used in CNN model processing
    private static final int MEL_SPECTROGRAM_MAX_LEN = 10*97; // 970 mel spectrogram rows

    // Context and views
    private Context context;

    // Audio buffer related fields
    private int bufferSize;
    /**
     * Created by initialize() or startVADListening(). The listening thread returns at once while
     * it is null, and close() stops it, closes its VAD and sets it back to null.
     */
    private AudioProcessorFromVADOrFile audioProcessFM;

    // ONNX model related fields
    private String vadPath = null;
    /**
     * Obtained with OrtEnvironment.getEnvironment() and used both to create sessions and to wrap
     * the cached direct buffers as input tensors.
     */
    private OrtEnvironment env = null;
    /**
     * melspecSession turns raw samples into mel rows, and embeddingSession turns 76x32 mel windows
     * into feature vectors. Both are made once in the constructor and kept when
     * replaceKeywordDetectionModel swaps the keyword models.
     */
    private OrtSession melspecSession, embeddingSession;
    private Map<String, OnnxTensor> inputs;
    /**
     * Cap on featureDeque: the oldest embedding is dropped once 120 are held, and each keyword
     * model reads only its newest nFeatureFrames of them.
     */
    private final int featureBufferMaxLen = 120;

    // Deques to hold feature data
    private Deque<float[]> featureDeque = new ArrayDeque<>();
    /**
     * Newest raw samples, at most RAW_BUFFER_MAX_LEN of them. resetKeywordStreamingState replaces
     * it, and startListening and close set it to null, so it is only usable between a reset and
     * the next shutdown.
     */
    private Deque<Short> rawDataBuffer = new ArrayDeque<>(RAW_BUFFER_MAX_LEN);

    /**
     * Gate for startListening, stopListening, startVADListening and getVoiceProps. setLicenseKey
     * sets it from one global key, setLicenseKeyPerModelInfo sets it to the AND of modelLicensed,
     * and replaceKeywordDetectionModel clears it.
     */
    private boolean isLicensed = false; // Track if the library is licensed
    // Per-model licensing
    private boolean[] modelLicensed = null;                  // per-model license flag
    /**
     * Read by resolveModelIndex to match a caller's path or file name. It is cloned, so later
     * changes to the caller's array do not shift the lookup.
     */
    private String[]  originalModelPaths = null;             // keep originals for re-validation
    /**
     * Model file name without its directory or last extension, per model index. It is used in
     * logs, as the callback's model name and in WAV file names.
     */
    private String[] strippedModelNames;
    /**
     * Resolved on-disk model paths, per index. Sessions are created from them, and per-model
     * license keys are checked against the SHA-256 of these files.
     */
    private String[] internalModelPaths;

    // Track listening state
    private volatile boolean isListening = false;
    // Whether detection is temporarily paused (did not stop listening altogether)
    private volatile boolean detectionPaused = false;
    // Indicates we stopped the mic while paused so we can restart it on unpause
    private volatile boolean pauseStoppedMic = false;
    // Wake-word/Assistant TTS playback changes should not alter global media sessions.
    private volatile boolean ttsActive = false;
    private long ttsDebugStartedAtMs = 0L;
    private long ttsDebugLastSummaryAtMs = 0L;
    private long ttsDebugInferenceCount = 0L;
    private float ttsDebugLastPrediction = 0f;
    private float ttsDebugMaxPrediction = 0f;

    private boolean isSticky = true;

    /**
     * Thread that stays inside audioProcessFM.startListeningWithVAD for the whole session.
     * stopListening joins it unless it is called from that same thread.
     */
    private Thread keyWordDetectionThread = null;
    private Thread VADThread = null;
    // Flag to control whether we are actively listening
    private volatile boolean isVADListening = false;
    /**
     * Defaults handed to each new AudioProcessorFromVADOrFile. setVADParams updates them, so a
     * processor created later gets the latest values.
     */
    private float VADThreshold = 0.45f;
    private int msWindow = 1000;


    /**
     * Returns true when the asset can be opened. Any IOException, including a missing asset,
     * counts as absent. The stream is opened only to test for existence and is closed straight
     * away.
     */
    static boolean assetExists(Context context, String assetName) {
        try {
            // Open the asset as an InputStream
            InputStream is = context.getAssets().open(assetName);
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            // The asset was not found
            return false;
        }
    }

    /**
     * Returns null when the asset is absent. Otherwise it returns the path of a fresh copy in
     * internal storage, or null if that copy failed.
     */
    static String copyAssetIfExists(Context context, String assetName) {
        if (!assetExists(context, assetName)) {
            return null;
        }
        return copyAssetToInternalStorage(context, assetName);
    }

    /**
     * Collects the directory part of each model path, in first-seen order and without duplicates,
     * after turning backslashes into slashes. Example: {"a/b/x.onnx", "a/b/y.onnx", "z.onnx",
     * "/r.onnx"} gives ["a/b"]. A name with no slash, or whose only slash is at index 0, adds
     * nothing. Null or empty entries are skipped, and a null array gives an empty list.
     */
    private List<String> extractModelBasePaths(String[] modelPaths) {
        LinkedHashSet<String> basePaths = new LinkedHashSet<>();
        if (modelPaths == null) {
            return new ArrayList<>();
        }

        for (String modelPath : modelPaths) {
            if (modelPath == null || modelPath.isEmpty()) continue;
            String normalized = modelPath.replace('\\', '/');
            int lastSlash = normalized.lastIndexOf('/');
            if (lastSlash > 0) {
                basePaths.add(normalized.substring(0, lastSlash));
            }
        }
        return new ArrayList<>(basePaths);
    }

    /**
     * Reads the whole file into memory in 8 KB reads. The stream is closed by try-with-resources
     * even when a read throws.
     */
    static byte[] readAllBytes(String filePath) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath))) {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Returns [start, end) index pairs for the pieces of data between non-overlapping occurrences
     * of delimiter. With delimiter "xx", "AxxB" gives [0,1] and [3,4], and "xxA" gives [0,0] then
     * [2,3]. A trailing delimiter adds no empty piece at the end. Data with no match gives one
     * pair covering all of it, or nothing if the data is empty.
     */
    static List<int[]> splitByDelimiter(byte[] data, byte[] delimiter) {
        List<int[]> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= data.length - delimiter.length; i++) {
            boolean match = true;
            for (int j = 0; j < delimiter.length; j++) {
                if (data[i + j] != delimiter[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                parts.add(new int[]{start, i});
                start = i + delimiter.length;
                // After a match the scan resumes right after the delimiter, because the loop's i++
                // brings i to start. Matches therefore never overlap.
                i = start - 1;
            }
        }
        if (start < data.length) {
            parts.add(new int[]{start, data.length});
        }
        return parts;
    }

    // Extracts the tar archive stored in data[offset, end) into outDir
    static void extractTarFromBuffer(byte[] data, int offset, int end, File outDir) throws IOException {
        // Each entry is a 512-byte header followed by its data, padded to a multiple of 512. The
        // loop stops at end, at the first all-zero header, or when fewer than 512 bytes remain.
        while (offset + 512 <= end) {
            // An all-zero header block marks the end of the archive
            boolean allZero = true;
            for (int i = 0; i < 512; i++) {
                if (data[offset + i] != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                return;
            }

            int dataStart = offset + 512;
            // Header fields sit at fixed tar offsets: the name at 0 (100 bytes), the octal size at
            // 124 (12 bytes), the type flag at 156, and a prefix at 345 (155 bytes). When the
            // prefix is non-empty it is joined in front of the name with a slash.
            String name = readNullTermString(data, offset, 100);
            long size = parseOctal(data, offset + 124, 12);
            byte typeByte = data[offset + 156];
            // A zero type byte is read as '0', so such an entry is written as a regular file.
            int type = typeByte == 0 ? '0' : (typeByte & 0xff);
            String prefix = readNullTermString(data, offset + 345, 155);
            if (prefix != null && !prefix.isEmpty()) {
                name = prefix + "/" + name;
            }
            // Number of bytes to skip after the data to reach the next 512 boundary. Example: size
            // 1000 leaves 1000 % 512 = 488, so padding is 24 and the next header starts 1024 bytes
            // after dataStart. Size 512 gives padding 0.
            int padding = (int) ((512L - size % 512L) % 512L);

            // Directory entries carry no data, so the next header starts right after this one.
            if (type == '5') {
                File dir = new File(outDir, name);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                offset = dataStart;
                continue;
            }
            if (type != '0' && type != 0) {
                // Skip entries that are neither regular files nor directories
                offset = (int) (size + padding + dataStart);
                continue;
            }

            // The output path is outDir joined with the entry name, including any prefix. Missing
            // parent directories are created, so nested entries need no separate directory entry
            // before them.
            File outFile = new File(outDir, name);
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            int pos = dataStart;
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
                byte[] chunk = new byte[8192];
                long remaining = size;
                // Copies size bytes in chunks of at most 8192. pos ends at dataStart + size, and
                // adding padding moves offset to the next header.
                while (remaining > 0L) {
                    int n = (int) Math.min(8192, remaining);
                    System.arraycopy(data, pos, chunk, 0, n);
                    bos.write(chunk, 0, n);
                    pos += n;
                    remaining -= n;
                }
            }
            offset = pos + padding;
        }
    }

    /**
     * Reads ASCII up to the first NUL or maxLen bytes, whichever comes first, and trims
     * surrounding whitespace.
     */
    private static String readNullTermString(byte[] data, int offset, int maxLen) {
        int end = offset + maxLen;
        int i = offset;
        while (i < end && data[i] != 0) {
            i++;
        }
        return new String(data, offset, i - offset, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Parses a tar octal field. Leading spaces are skipped, and parsing stops at a NUL, a space or
     * the end of the field. Example: the digits 1750 give 1*512 + 7*64 + 5*8 + 0 = 1000.
     */
    private static long parseOctal(byte[] data, int offset, int len) {
        long value = 0L;
        int end = offset + len;
        while (offset < end && data[offset] == ' ') {
            offset++;
        }
        while (offset < end && data[offset] != 0 && data[offset] != ' ') {
            value = (value << 3) + (data[offset] - '0');
            offset++;
        }
        return value;
    }

    /**
     * Depth-first search that returns the first file whose lowercased name ends with
     * extensionLower. The suffix is compared as given, so it must be lowercase, e.g. ".onnx".
     * Order among siblings is whatever listFiles returns. Returns null when the root is null,
     * missing or not listable, or holds no match.
     */
    static File findFirstFileWithExtension(File rootDir, String extensionLower) {
        if (rootDir == null || !rootDir.exists()) return null;
        File[] files = rootDir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File nested = findFirstFileWithExtension(f, extensionLower);
                if (nested != null) return nested;
            } else {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(extensionLower)) return f;
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findFirstFileWithExtension, but it matches the file name exactly
     * and case-sensitively. Directories are never returned.
     */
    static File findFileByExactName(File rootDir, String targetName) {
        if (rootDir == null || !rootDir.exists()) return null;
        File[] files = rootDir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File nested = findFileByExactName(f, targetName);
                if (nested != null) return nested;
            } else if (f.getName().equals(targetName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Convenience: if a path points to an existing .dm, expand it and return the first embedded .onnx.
     * Otherwise, return the original path.
     */
    private String expandDmReturnFirstOnnxIfNeeded(String path) {
        // Null passes through. A path ending in .onnx, or one that does not exist on disk, is
        // returned unchanged; only an existing non-.onnx file goes to DmUnpacker.
        if (path == null) return null;
        if (path.endsWith(".onnx")) return path; // already an ONNX path
        File f = new File(path);
        if (!f.exists()) return path;            // leave as-is
        return DmUnpacker.expandDmReturnFirstOnnxIfNeeded(context, path, DM_DELIM);
    }

    /**
     * Expand a .dm and pick specific entries (by exact base name) to files.
     */
    private Map<String,String> expandDmAndPick(String dmPath, String... wantedNames) {
        // Maps each wanted base name to the file it was written to. An empty map means the pack
        // path was null or not on disk. Callers treat a missing key as not found.
        Map<String,String> out = new HashMap<>();
        if (dmPath == null) return out;
        File f = new File(dmPath);
        if (!f.exists()) return out;
        return DmUnpacker.expandDmAndPick(context, dmPath, DM_DELIM, wantedNames);
    }

    /**
     * Try to extract layer1.dm (or per-folder layer1.dm) from assets or filesystem.
     * Then expand/copy: melspectrogram.onnx, embedding_model.onnx, silero_vad.onnx.
     * Returns a String[]{melspec, embedding, vad} or null if not found/invalid.
     */
    private String[] extractLayer1IfPresent() {
        // 1) Resolve layer1.dm path (prefer assets/layer1.dm, then per-model asset folders, then filesystem)
        String layer1DmPath = null;

        // A root-level layer1.dm asset wins, and per-model folders are searched only when it is
        // absent. This relies on modelBasePaths, which the constructor fills before calling this
        // method.
        if (assetExists(context, "layer1.dm")) {
            layer1DmPath = copyAssetToInternalStorage(context, "layer1.dm");
        } else {
            // Try per-model base folders in assets (e.g., "<base>/layer1.dm")
            for (String base : modelBasePaths) {
                // For each base folder the asset copy is tried first, then a file at the same
                // relative path on disk, and the first hit ends the search. A failed asset copy
                // (null) still falls through to the disk check for that folder.
                if (base == null || base.isEmpty()) continue;
                String assetPath = base + "/layer1.dm";
                if (assetExists(context, assetPath)) {
                    String p = copyAssetToInternalStorage(context, assetPath);
                    if (p != null) { layer1DmPath = p; break; }
                }
                // Filesystem (in case app already has them on disk)
                File f = new File(base, "layer1.dm");
                if (f.exists() && f.isFile()) {
                    layer1DmPath = f.getAbsolutePath();
                    break;
                }
            }
        }

        if (layer1DmPath == null) return null; // layer1.dm not present

        // 2) Expand the three required fixed-names
        Map<String, String> extracted = expandDmAndPick(layer1DmPath,
                "melspectrogram.onnx",
                "embedding_model.onnx",
                "silero_vad.onnx");

        String mel = extracted.get("melspectrogram.onnx");
        String emb = extracted.get("embedding_model.onnx");
        String vad = extracted.get("silero_vad.onnx");

        if (mel == null || emb == null || vad == null) return null; // strict: treat partial as failure

        return new String[]{ mel, emb, vad };
    }

    // Write buffer for next audio frame
    private int bufferPosition = 0;
    /**
     * Ring of recent audio, 48000 samples (three seconds at 16 kHz). storeFrame writes it and
     * flushBufferToWav saves it.
     */
    private final short[] audioBuffer= new short[LAST_SEC_BUFF_SIZE];
    // Input names for the model
    private Set<String> embeddingInputNames, melspecInputNames;
    /**
     * Shape [1, length] of the mel model's input, updated in place by ensureMelspecInputTensor.
     */
    private final long[] melspecInputShape = new long[2];
    private final Map<String, OnnxTensor> melspecInputs = new HashMap<>();
    private FloatBuffer melspecInputBuffer = null;
    private OnnxTensor melspecInputTensor = null;
    /**
     * Sample count the cached mel tensor was built for. -1 means no tensor has been built yet; any
     * other length causes a rebuild.
     */
    private int melspecInputLength = -1;
    /**
     * Per-model direct input buffers and tensors of shape [1, nFeatureFrames, 96].
     * ensureKeywordInputTensor creates them on the first prediction, and they are dropped when
     * models are replaced or closed.
     */
    private FloatBuffer[] keywordInputBuffers = null;
    private OnnxTensor[] keywordInputTensors = null;
    private long[][] keywordInputShapes = null;
    private Map<String, OnnxTensor>[] keywordInputs = null;
    /**
     * Shape [batch, 76, 32, 1] of the embedding model's input. embeddingInputWindows records the
     * batch size the cached tensor was built for.
     */
    private final long[] embeddingInputShape = new long[4];
    private final Map<String, OnnxTensor> embeddingInputs = new HashMap<>();
    private FloatBuffer embeddingInputBuffer = null;
    private OnnxTensor embeddingInputTensor = null;
    private int embeddingInputWindows = -1;

    // Buffers and models for predictions
    private ArrayList<float[]> melspectrogramBuffer = null;
    private OrtSession[] sessions; //order true of keyThreasholds and keyBufferCnts;
    private List<String>[] inputNames;
    /**
     * Number of time steps each keyword model expects, read from dimension 1 of its first input.
     */
    private int[] nFeatureFrames;
    /**
     * All per-model arrays share one index. keyThreasholds[i], keyBufferCnts[i],
     * msBetweenCallbacks[i], strippedModelNames[i] and the session arrays all describe model i, so
     * callers must pass arrays at least as long as the model list.
     */
    private float[] keyThreasholds;
    private int[] keyBufferCnts;
    /**
     * Consecutive frames at or above the threshold, per model. Any frame below the threshold
     * resets the count. It is also zeroed on reset, in initialize, and when TTS mode changes with
     * an override configured.
     */
    private int[] concurrentPredictions;
    private float[] fakeThresholds;
    /**
     * Wall-clock time of each model's last callback. Starting at 0 lets the first detection fire
     * at once.
     */
    private long[] lastCallbackInMS;
    private long []msBetweenCallbacks;
    private static final int LAST_SEC_BUFF_SIZE = 48000;

    /**
     * Recording names are kept in a 100-slot ring. recordingWavNext is the slot to write next and
     * recordingWavCount is how many slots are filled; both are read and written only under
     * recordingWavLock.
     */
    private static final int MAX_RECORDING_HISTORY = 100;
    private final String[] recordingWavFiles = new String[MAX_RECORDING_HISTORY];
    private int recordingWavCount = 0;
    private int recordingWavNext = 0;
    private final Object recordingWavLock = new Object();

// Audio buffer (circular)
    private int audioWritePos = 0;
    /**
     * audioWritePos is the next slot of audioBuffer to write, and audioFilled is how many valid
     * samples it holds (0 to 48000). The oldest valid sample is at audioWritePos - audioFilled,
     * modulo the buffer size.
     */
    private int audioFilled = 0;

    /**
     * Invoked with true and the model's stripped name each time a keyword fires once its cooldown
     * has passed.
     */
    public interface KeywordDetectedCallback {
        void accept(boolean success,String Model_Name);
    }
    private KeywordDetectedCallback keywordDetectedCallback;

    /**
     * Constructor for KeyWordsDetection using a local model path.
     *
     * @param context The context of the application.
     * @param modelPath The file path of the ML model to be loaded.
     * @param threshold float of keyword threshold ( float grater then 0.0 and smaller then 1.0)
     * @param bufferCount int how many times we want that the threashold would be reached so we don't get more then one callback ( int grater then 0)
     */
    public KeyWordsDetection(
            Context context,
            String modelPath,
            float threshold,
            int bufferCount) {
        // Single-model form. It wraps each argument in a one-element array and uses a 2000 ms
        // minimum gap between callbacks.
        this(context, new String[] {modelPath}, new float[] {threshold}, new int[] {bufferCount}, new long[] {2000});
    }
    /**
     * Constructor for KeyWordsDetection using a local model path.
     *
     * @param context The context of the application.
     * @param modelPath The file path of the ML model to be loaded.
     * @param keyThreasholds float array of keyword threshold ( float grater then 0.0 and smaller then 1.0)
     * @param keyBufferCnts int array of how many times we want that the threashold would be reached so we don't get more then one callback ( int grater then 0)
     * @param msBetweenCallbacks (long[] per model, time between callbacks would not be less then number of ms)
     */
    @SneakyThrows
    public KeyWordsDetection(
            Context context,
            String[] modelPath,
            float[] keyThreasholds,
            int[] keyBufferCnts,
            long []msBetweenCallbacks) {
        // @SneakyThrows lets the OrtException thrown below leave this constructor without a throws
        // clause, so callers get it as an undeclared failure.
        Log.d(TAG, "KeyWordsDetection new constructor: ");
        // Constructor logic for the class
        this.keyThreasholds = keyThreasholds;
        this.keyBufferCnts = keyBufferCnts;
        this.msBetweenCallbacks = msBetweenCallbacks;

        // Per-model bookkeeping arrays are sized by the model count. keyThreasholds must have at
        // least that many entries, or the fill loop throws.
        fakeThresholds = new float[modelPath.length];
        lastCallbackInMS = new long[modelPath.length];
        concurrentPredictions = new int[modelPath.length];

        for (int i = 0 ; i < modelPath.length ; i++)
        {
            fakeThresholds[i] = keyThreasholds[i] -0.10f;
            lastCallbackInMS[i] = 0;
            concurrentPredictions[i] = 0;
        }
        Log.d(TAG, "KeyWordsDetection constructor: keyThreasholds: " + this.keyThreasholds);
        Log.d(TAG, "KeyWordsDetection constructor: fakeThresholds: " + fakeThresholds);
        // Clear the ring buffer (48,000 samples, 3 seconds at 16kHz)
        Arrays.fill(audioBuffer, (short) 0);
        Log.d(TAG, "KeyWordsDetection constructor: keyBufferCnts: " + this.keyBufferCnts);

        inputs = new HashMap<>();
        this.context = context;
        MicrophoneService.registerDetector(this);

        strippedModelNames = new String[modelPath.length];
        internalModelPaths = new String[modelPath.length];

        // store original names and initialize license flags
        originalModelPaths = modelPath.clone();
        // Must run before extractLayer1IfPresent, which searches these directories for layer1.dm.
        modelBasePaths = extractModelBasePaths(modelPath);
        modelLicensed = new boolean[modelPath.length];
        java.util.Arrays.fill(modelLicensed, false);
        isLicensed = false;

        // Resolve all model paths first (copy/expand .dm if needed)
        for (int i = 0; i < modelPath.length; i++) {
            String path = modelPath[i];
            // Strips the directory and the last extension: "models/changeColor.onnx" gives
            // "changeColor" and "a.b.dm" gives "a.b". A path without a slash keeps its whole name,
            // because lastIndexOf returns -1 and substring starts at 0.
            String modelName = path.substring(path.lastIndexOf('/') + 1);
            modelName = modelName.replaceFirst("[.][^.]+$", "");
            strippedModelNames[i] = modelName;
            // May copy an asset or expand a .dm pack. A null result for model 0 aborts
            // construction below.
            internalModelPaths[i] = ModelPack.resolveAssetOrPathAndExpandDm(context, modelPath[i]);
        }

        // Prefer Layer1.dm if present
        String melspectrogramPath = null;
        String embeddingModelPath = null;

        // A complete layer1.dm supplies all three support models. If it is absent, or lacks any of
        // the three names, all three come from the loose assets instead, so the two sources are
        // never mixed.
        String[] layer1 = extractLayer1IfPresent();
        if (layer1 != null) {
            melspectrogramPath = layer1[0];
            embeddingModelPath = layer1[1];
            vadPath = layer1[2];
            ModelPack.debugModelPath(TAG, "Loaded Layer1 from layer1.dm");
        } else {
            // Fall back to raw fixed assets
            melspectrogramPath = copyAssetIfExists(context, "melspectrogram.onnx");
            embeddingModelPath = copyAssetIfExists(context, "embedding_model.onnx");
            vadPath = copyAssetIfExists(context, "silero_vad.onnx");
        }

        // Debug print all resolved paths
        ModelPack.debugModelPath(TAG, "Resolved support model paths.");
        ModelPack.debugModelPath(TAG, "internalModelPaths[0] == "+ internalModelPaths[0]);

        // Check for null paths
        if (internalModelPaths[0] == null || melspectrogramPath == null || embeddingModelPath == null) {
            // Reached when the first keyword model, the mel model or the embedding model has no
            // path. vadPath is not part of this check and may stay null.
            Log.e(TAG, "KeyWordsDetection: Model path is null after copying asset.");
            throw new OrtException("Failed to copy model asset to internal storage.");
        }

        // Initialize ONNX environment and sessions
        try {
            ModelPack.debugModelPath(TAG, "KeyWordsDetection constructor: Models: " + java.util.Arrays.toString(modelPath));
            env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            // Try to add NNAPI EP for hardware acceleration (optional, will fallback if missing)
            try {
                opts.addNnapi();
                Log.i(TAG, "NNAPI EP added successfully.");
            } catch (Exception e) {
                Log.w(TAG, "NNAPI EP not available or failed to load.", e);
            }
            // Try to add XNNPACK EP for hardware acceleration (optional, will fallback if missing)
            try {
                opts.addXnnpack(Collections.emptyMap());
                ModelPack.debugModelPath(TAG, "XNNPACK EP added successfully.");
            } catch (Exception e) {
                ModelPack.debugModelPath(TAG, "XNNPACK EP not available or failed to load.");
            }

            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            Log.i(TAG, "NNAPI available. Using hardware acceleration + ORT_ENABLE_ALL.");

            // Runs are limited to one intra-op and one inter-op thread, executed sequentially. The
            // CPU arena and memory-pattern options let ONNX Runtime reuse allocations across runs
            // of the same shape.
            opts.setIntraOpNumThreads(1);
            opts.setInterOpNumThreads(1);
            opts.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
            opts.setCPUArenaAllocator(true);
            opts.setMemoryPatternOptimization(true);
            opts.setSessionLogVerbosityLevel(0);

            // The mel session is created before ACL is added to opts, so only the embedding and
            // keyword sessions are built with the ACL provider requested. All sessions share the
            // single-threaded, sequential settings above.
            melspecSession = env.createSession(melspectrogramPath, opts);
            // Try to add ACL EP for hardware acceleration (optional, will fallback if missing)
            try {
                opts.addACL(true);
                Log.i(TAG, "ACL EP added successfully.");
            } catch (Exception e) {
                Log.w(TAG, "ACL EP not available or failed to load.", e);

            }

            embeddingSession = env.createSession(embeddingModelPath, opts);
            // Input name sets are cached, so each inference picks its input name without querying
            // the session again.
            embeddingInputNames = embeddingSession.getInputNames();
            melspecInputNames = melspecSession.getInputNames();
            // Deques to hold feature data
            rawDataBuffer = new ArrayDeque<>(RAW_BUFFER_MAX_LEN);
            melspectrogramBuffer = new ArrayList<>();
            // Allocate and initialize class fields in the constructor only
            sessions = new OrtSession[modelPath.length];
            inputNames = new List[modelPath.length];
            nFeatureFrames = new int[modelPath.length];
            keywordInputBuffers = new FloatBuffer[modelPath.length];
            keywordInputTensors = new OnnxTensor[modelPath.length];
            keywordInputShapes = new long[modelPath.length][3];
            keywordInputs = new Map[modelPath.length];
            for (int i = 0; i < modelPath.length; i++) {
                // Each keyword session uses the same options object, so it is built with whichever
                // execution providers were added above.
                sessions[i] = env.createSession(internalModelPaths[i], opts);
                inputNames[i] = new ArrayList<>(sessions[i].getInputNames());
                keywordInputs[i] = new HashMap<>();
                // Assuming input shape is [1, nFeatureFrames, nFeatures]
                long[] shape = ((TensorInfo) sessions[i].getInputInfo().get(inputNames[i].get(0)).getInfo()).getShape();
                nFeatureFrames[i] = (int) shape[1]; // Update nFeatureFrames for this model
                Log.d(TAG, "Model [" + strippedModelNames[i] + "] nFeatureFrames: " + nFeatureFrames[i]);
            }


            // Fill the melspectrogram buffer with ones
            if (melspectrogramBuffer != null) {
                melspectrogramBuffer.clear();
            } else {
                melspectrogramBuffer = new ArrayList<>();
            }
            // 76 rows of ones give detectFromMicrophone a full 76-row window on the first frame,
            // so its start index is never negative.
            for (int i = 0; i < 76; i++) {
                float[] row = new float[32];
                Arrays.fill(row, 1.0f);
                melspectrogramBuffer.add(row);
            }
            printMelspectrogramBuffer();

            if (featureDeque != null) {
                featureDeque.clear();
            } else {
                featureDeque = new ArrayDeque<>();
            }

            // Fill the feature deque based on random samples
            Random rand = new Random();
            // 64000 random samples in [-1000, 999] are run through the mel and embedding models.
            // The resulting embeddings prefill featureDeque, so it starts with noise-derived
            // features instead of being empty.
            for (int i = 0; i < randomDataSize; i++) {
                randomData[i] = (short) (rand.nextInt(2000) - 1000); // Values from -1000 to 999
            }

            featureDeque.clear();
            // getEmbeddings returns null on any model failure. The deque then stays empty, and
            // predictions return 0 until enough real frames arrive.
            float[][] embeddings = getEmbeddings(randomData);
            if(embeddings != null)
            {
                for (float[] embedding : embeddings) {
                    updateFeatureQueue(embedding);
                }
            }

            // Register the detector with the TTS callback bridge.
            WakewordTTSBridge.register(this);

            return;


        } catch (OrtException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Closes all cached ONNX input tensors and clears the associated input maps.
     * Safe to call multiple times.
     */
    private void closeCachedInputTensors() {
        // Mel session cached input
        if (melspecInputTensor != null) {
            try { melspecInputTensor.close(); } catch (Exception ignored) {}
            melspecInputTensor = null;
        }
        // Clearing the map after closing the tensor leaves no reference to a closed tensor for the
        // next run to pick up.
        melspecInputs.clear();

        // Keyword model session cached inputs
        if (keywordInputTensors != null) {
            for (int i = 0; i < keywordInputTensors.length; i++) {
                if (keywordInputTensors[i] != null) {
                    try { keywordInputTensors[i].close(); } catch (Exception ignored) {}
                    keywordInputTensors[i] = null;
                }
            }
        }
        if (keywordInputs != null) {
            for (Map<String, OnnxTensor> m : keywordInputs) {
                if (m != null) m.clear();
            }
        }

        // Embedding session cached input
        if (embeddingInputTensor != null) {
            try { embeddingInputTensor.close(); } catch (Exception ignored) {}
            embeddingInputTensor = null;
        }
        embeddingInputs.clear();
    }

    private static final String TAG = "KeyWordsDetection";

    /**
     * Directories taken from the model paths, searched for layer1.dm in assets and on disk.
     */
    private List<String> modelBasePaths = new ArrayList<>();

    /**
     * Name of the most recent WAV passed to registerRecordingFile.
     */
    private String lastFile = "";

    /**
     * Copies srcPath into the app's external files directory under MyAppFiles, replacing any file
     * of the same name. Returns the copy's absolute path, or null on any failure. The old copy is
     * deleted first, so a failed delete returns null instead of writing over it.
     */
    private String copyFileToExternalStorage(String srcPath) {

        // Create a File object for the source file
        File sourceFile = new File(srcPath);
        if (!sourceFile.exists()) {
            Log.e("copyFileToExternal", "File does not exist: " + srcPath);
            return null;
        }
        // Define the destination directory: app-specific external storage (no extra permissions required)
        File externalFilesDir = context.getExternalFilesDir(null);
        File destDir = new File(externalFilesDir, "MyAppFiles");

        // Ensure the destination directory exists
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                Log.e("copyFileToExternal", "Failed to create directory: " + destDir.getAbsolutePath());
                return null;
            }
        }
        // Create a File object for the destination file, keeping the same file name
        File destFile = new File(destDir, sourceFile.getName());

        // Delete existing file if it exists
        if (destFile.exists()) {
            if (!destFile.delete()) {
                Log.e("copyFileToExternal", "Failed to delete existing file: " + destFile.getAbsolutePath());
                return null;
            }
        }

        // Copy the file
        try (FileInputStream in = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            Log.d("copyFileToExternal", "File copied to: " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("copyFileToExternal", "Error copying file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Records a new WAV name in the ring. If the target slot still holds a different, older name,
     * that recording is deleted from internal storage and from MyAppFiles first. Example: after
     * 100 recordings, the 101st lands in slot 0 and removes the first file, while the count stays
     * at 100.
     */
    private void registerRecordingFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        synchronized (recordingWavLock) {
            String evicted = recordingWavFiles[recordingWavNext];
            // A name equal to the evicted one is not deleted, because the file just written has
            // that name.
            if (evicted != null && !evicted.equals(fileName)) {
                File internalFile = new File(context.getFilesDir(), evicted);
                if (internalFile.exists() && !internalFile.delete()) {
                    Log.w(TAG, "Failed to delete old recording: " + internalFile.getAbsolutePath());
                }
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    File externalFile = new File(new File(externalFilesDir, "MyAppFiles"), evicted);
                    if (externalFile.exists() && !externalFile.delete()) {
                        Log.w(TAG, "Failed to delete old external recording: " + externalFile.getAbsolutePath());
                    }
                }
            }
            recordingWavFiles[recordingWavNext] = fileName;
            recordingWavNext = (recordingWavNext + 1) % MAX_RECORDING_HISTORY;
            if (recordingWavCount < MAX_RECORDING_HISTORY) {
                recordingWavCount++;
            }
            lastFile = fileName;
            Log.d(TAG, "Recorded file tracked: " + fileName + " count=" + recordingWavCount);
        }
    }

    /**
     * Walks backwards from the slot before recordingWavNext. Example: with count 100 and next 3 it
     * visits indices 2, 1, 0, 99 and so on, so the newest name comes first.
     */
    private String[] getRecordingFileNamesNewestFirst() {
        synchronized (recordingWavLock) {
            if (recordingWavCount == 0) {
                return new String[0];
            }
            String[] names = new String[recordingWavCount];
            for (int i = 0; i < recordingWavCount; i++) {
                int idx = (recordingWavNext - 1 - i + MAX_RECORDING_HISTORY) % MAX_RECORDING_HISTORY;
                names[i] = recordingWavFiles[idx];
            }
            return names;
        }
    }

    /**
     * Matches running services by class name. On recent Android releases getRunningServices
     * reports only the calling app's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public Context getContext()
    {
        return  context;
    }
    /**
     * Closes and releases all ONNX Runtime native resources and detaches from the TTS bridge.
     */
    public void close() {
        Log.d(TAG, "KeyWordsDetection close() called, cleaning up all native resources.");
        // Detaches from the TTS bridge and stops listening before the audio processor and the
        // models are released.
        WakewordTTSBridge.unregister(this);
        stopListening();
        // The processor is stopped and its VAD closed before any model is closed. Setting it to
        // null makes later listening calls see no processor.
        if (audioProcessFM != null) {
            try {
                audioProcessFM.stopListening();
                audioProcessFM.closeVAD();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing audioProcessFM", e);
            }
            audioProcessFM = null;
        }
        // stopListening returns at once when listening already stopped on the listening thread
        // or the licence was reset; that thread may still be on a frame that runs the models.
        Thread listeningThread = keyWordDetectionThread;
        if (listeningThread != null && listeningThread != Thread.currentThread()) {
            try { listeningThread.join(); } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping audio thread", e);
            }
        }

        // Close any cached input tensors (prevents native buffer leaks and stale inputs)
        closeCachedInputTensors();

        // Close keyword sessions
        if (sessions != null) {
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] != null) {
                    try { sessions[i].close(); } catch (Exception e) {
                        Log.w(TAG, "Failed to close session[" + i + "]: " + e.getMessage());
                    }
                    sessions[i] = null;
                }
            }
        }
        // The mel and embedding sessions, then the environment, are closed after the keyword
        // sessions and cached tensors. Each close is wrapped, so one failure does not stop the
        // rest.
        if (melspecSession != null)  { try { melspecSession.close(); }  catch (Exception ignored) {} melspecSession  = null; }
        if (embeddingSession != null)  { try { embeddingSession.close(); }  catch (Exception ignored) {} embeddingSession  = null; }

        // Close ONNX environment
        if (env != null) { try { env.close(); } catch (Exception ignored) {} env = null; }

        // Thread and callback references are dropped and the streaming buffers emptied;
        // rawDataBuffer becomes null.
        keyWordDetectionThread = null;
        VADThread = null;
        keywordDetectedCallback = null;
        featureDeque.clear();
        melspectrogramBuffer.clear();
        rawDataBuffer = null;
        isListening = false;

        Log.d(TAG, "KeyWordsDetection close() completed.");
    }

    /**
     * True only when listening has started, a processor exists, and that processor reports itself
     * active.
     */
    public boolean isActivelyListeningForTTSRouting() {
        return isListening && audioProcessFM != null && audioProcessFM.isActive();
    }

    /**
     * Returns the first configured keyword detection model key.
     */
    public String getKeywordDetectionModel() {
        // Returns model 0's stripped name, or an empty string if names were never set.
        return strippedModelNames != null ? strippedModelNames[0] : "";
    }

    /**
     * Looks for fileName in three fixed directories, in order, and copies the first match into
     * MyAppFiles. Returns the path of that copy, or null when no directory holds the file or the
     * copy fails.
     */
    public String searchAndCopyFileToExternalStorage(String fileName) {

        String[] searchDirs = {
                context.getFilesDir().getAbsolutePath(),  // Internal storage
                "/storage/emulated/0/",  // Common external storage
                "/data/data/com.exampleapp/files/"  // App-specific directory
        };

        for (String dir : searchDirs) {
            File file = new File(dir, fileName);
            if (file.exists()) {
                Log.d("File Search", "File found: " + file.getAbsolutePath());
                return copyFileToExternalStorage(file.getAbsolutePath());
            }
            Log.d("File Search", "File not found in: " + dir);
        }

        Log.e("File Search", "File does not exist in any of the searched directories.");
        return null;
    }

    /** Starts the foreground microphone service. */
    public void startForegroundService() {
        Intent intent = new Intent(context, MicrophoneService.class);
        // From Android 8.0 (API 26) a service meant to run in the foreground is started with
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Stops the foreground service. */
    public void stopForegroundService() {
        Intent intent = new Intent(context, MicrophoneService.class);
        context.stopService(intent);
    }



    /**
     * Set license key for ONE model and return a validation summary.
     * Accepts either:
     *  - a logical modelId (e.g., "changeColor") or
     *  - an exact internal path (e.g., "xxx/changeColor.onnx")
     */
    public LicenseInfo setLicenseKeyPerModelInfo(String modelId, String licenseKey) {
        // Hashes the resolved model file with SHA-256 and has LicenseManager inspect the key
        // against that hash. Early exits report "unknown_model" or "model_path_null" and leave the
        // flags unchanged. A thrown exception reports "exception". A completed check copies
        // LicenseManager's reason, or an empty string when it gives none.
        Log.d(TAG, "setLicenseKeyPerModelInfo() modelId=" + modelId);
        LicenseInfo info = new LicenseInfo();
        info.valid = false;
        info.reason = "format"; // default

        int idx = resolveModelIndex(modelId);
        if (idx < 0) {
            Log.e(TAG, "setLicenseKeyPerModelInfo(): Unknown modelId=" + modelId);
            info.reason = "unknown_model";
            return info;
        }
        String path = internalModelPaths[idx];
        if (path == null) {
            Log.e(TAG, "setLicenseKeyPerModelInfo(): internalModelPaths[" + idx + "] is null");
            info.reason = "model_path_null";
            return info;
        }

        // Compute file hash and inspect
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            String sha = LicenseManager.sha256Hex(is);
            LicenseManager.LicenseInfo jr = LicenseManager.inspectLicense(licenseKey, sha);
            info.valid = jr.valid;
            info.perpetual = jr.perpetual;
            info.expMillis = jr.expMillis;
            info.fileBound = jr.fileBound;
            info.reason = jr.reason != null ? jr.reason : "";
        } catch (Exception e) {
            Log.e(TAG, "setLicenseKeyPerModelInfo(): validation failed for " + modelId, e);
            info.valid = false;
            info.reason = "exception";
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
        }

        // The flag is updated even when the key fails, so a bad key revokes an earlier good one
        // for that model.
        modelLicensed[idx] = info.valid;

        // Recompute overall isLicensed as ALL per-model
        boolean all = true;
        for (boolean b : modelLicensed) {
            if (!b) { all = false; break; }
        }
        isLicensed = all;

        Log.d(TAG, "setLicenseKeyPerModelInfo(): model[" + strippedModelNames[idx] + "]=" +
                (info.valid ? "OK" : "FAIL") +
                " perp=" + info.perpetual + " expMillis=" + info.expMillis +
                " fileBound=" + info.fileBound + " overall=" + (isLicensed ? "Licensed" : "Not Licensed") +
                " reason=" + info.reason);
        return info;
    }

    /**
     * Plugin-friendly boolean variant.
     */
    public boolean setLicenseKeyPerModel(String modelId, String licenseKey) {
        // Boolean form of setLicenseKeyPerModelInfo, with the same side effects on the licence
        // flags.
        return setLicenseKeyPerModelInfo(modelId, licenseKey).valid;
    }

    /** Returns the most recent WAV path tracked by the detector. */
    public String getRecordingWav() {
        // Each call goes through getRecordingWavArray, which copies every tracked recording to
        // MyAppFiles before the newest path is picked.
        String[] recordings = getRecordingWavArray();
        return recordings.length > 0 ? recordings[0] : null;
    }

    /** Returns recent WAV paths tracked by the detector newest-first, capped to the last 100 recordings. */
    public String[] getRecordingWavArray() {
        // Names whose file is in none of the searched directories, or whose copy fails, are left
        // out, so the array can be shorter than the tracked count.
        String[] fileNames = getRecordingFileNamesNewestFirst();
        java.util.List<String> paths = new java.util.ArrayList<>(fileNames.length);
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isEmpty()) {
                continue;
            }
            String exportedPath = searchAndCopyFileToExternalStorage(fileName);
            if (exportedPath != null) {
                paths.add(exportedPath);
            }
        }
        return paths.toArray(new String[0]);
    }

    public boolean setKeywordDetectionLicense(String licenseKey) {
        // Global key check only; the per-model flags are not touched.
        return this.setLicenseKey(licenseKey);
    }

    public void replaceKeywordDetectionModel(Context context,
                                             String modelsPaths,
                                             float keyThreashold,
                                             int keyBufferCount) {
        // Single-model form with a 2000 ms callback gap, matching the single-model constructor.
        replaceKeywordDetectionModel(context, new String[]{modelsPaths}, new float[]{keyThreashold}, new int[]{keyBufferCount}, new long[]{2000});
    }

    @SneakyThrows
    public void replaceKeywordDetectionModel(Context context,
                                             String[] modelsPaths,
                                             float[] keyThreashold,
                                             int[] keyBufferCount,
                                             long[] msBetweenCallbacks) {
        // Swaps only the keyword classifiers; the mel and embedding sessions, the buffers and the
        // audio processor stay as they are. All licence flags are cleared, so a key must be set
        // again before startListening will run.
        Log.d(TAG, "replaceKeywordDetectionModel()");

        // Resolve all model paths first (copy/expand .dm if needed)
        String[] newModelNames = new String[modelsPaths.length];
        String[] newModelPaths = new String[modelsPaths.length];
        for (int i = 0; i < modelsPaths.length; i++) {
            String path = modelsPaths[i];
            // Names are stripped the same way as in the constructor, so callbacks, WAV names and
            // resolveModelIndex use the new set consistently.
            String modelName = path.substring(path.lastIndexOf('/') + 1);
            modelName = modelName.replaceFirst("[.][^.]+$", "");
            newModelNames[i] = modelName;
            newModelPaths[i] = ModelPack.resolveAssetOrPathAndExpandDm(context, modelsPaths[i]);

            // Every path is resolved and checked before any field is replaced or any old session
            // is closed. A missing model throws and leaves the detector as it was.
            if (newModelPaths[i] == null) {
                Log.e(TAG, "replaceKeywordDetectionModel(): Model path is null after copying asset.");
                throw new OrtException("Failed to copy model asset to internal storage.");
            }
        }

        // Listening stops, while still licensed, before any field or session that its thread
        // reads is replaced; after the licence reset below, stopListening could not stop it.
        stopListening();

        this.keyThreasholds = keyThreashold;
        this.keyBufferCnts = keyBufferCount;
        this.msBetweenCallbacks = msBetweenCallbacks;

        fakeThresholds = new float[modelsPaths.length];
        lastCallbackInMS = new long[modelsPaths.length];
        concurrentPredictions = new int[modelsPaths.length];

        for (int i = 0 ; i < modelsPaths.length ; i++)
        {
            fakeThresholds[i] = keyThreashold[i] -0.10f;
            lastCallbackInMS[i] = 0;
            concurrentPredictions[i] = 0;
        }

        strippedModelNames = newModelNames;
        internalModelPaths = newModelPaths;
        originalModelPaths = modelsPaths.clone();
        modelLicensed = new boolean[modelsPaths.length];
        java.util.Arrays.fill(modelLicensed, false);
        isLicensed = false;

        // Old keyword sessions are closed only after every new path has resolved and listening has
        // stopped.
        if (sessions != null) {
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] != null) {
                    try { sessions[i].close(); } catch (Exception e) {
                        Log.w(TAG, "Failed to close session[" + i + "]: " + e.getMessage());
                    }
                    sessions[i] = null;
                }
            }
        }

        // Initialize ONNX environment and sessions
        try {
            ModelPack.debugModelPath(TAG, "KeyWordsDetection constructor: Models: " + java.util.Arrays.toString(modelsPaths));
            // The new sessions get only the two thread settings. The execution providers,
            // optimization level and sequential mode set in the constructor are not added here.
            env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            opts.setInterOpNumThreads(1);
            opts.setIntraOpNumThreads(1);
            // The per-model arrays are sized to the new set. The cached keyword tensors are closed
            // first and made again, at the new models' shapes, by the next prediction.
            for (OnnxTensor tensor : keywordInputTensors) {
                if (tensor != null) tensor.close();
            }
            sessions = new OrtSession[modelsPaths.length];
            inputNames = new List[modelsPaths.length];
            nFeatureFrames = new int[modelsPaths.length];
            keywordInputBuffers = new FloatBuffer[modelsPaths.length];
            keywordInputTensors = new OnnxTensor[modelsPaths.length];
            keywordInputShapes = new long[modelsPaths.length][3];
            keywordInputs = new Map[modelsPaths.length];
            for (int i = 0; i < modelsPaths.length; i++) {
                sessions[i] = env.createSession(internalModelPaths[i], opts);
                inputNames[i] = new ArrayList<>(sessions[i].getInputNames());
                keywordInputs[i] = new HashMap<>();
                // Frame counts are read again, since a model in the new set may expect a different
                // number of embeddings.
                long[] shape = ((TensorInfo) sessions[i].getInputInfo().get(inputNames[i].get(0)).getInfo()).getShape();
                nFeatureFrames[i] = (int) shape[1];
                Log.d(TAG, "Model [" + strippedModelNames[i] + "] nFeatureFrames: " + nFeatureFrames[i]);
            }
        } catch (OrtException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean setLicenseKey(String licenseKey) {
        Log.d(TAG, "setLicenseKey()");
        // Replaces the overall flag with a single global check, independent of the per-model keys.
        // An invalid key turns licensing off.
        isLicensed = com.fenrelio.keywordsdetection.keywordslibrary.LicenseManager.isLicenseValid(licenseKey);
        if (!isLicensed) {
            Log.e(TAG, "Invalid or expired license key.");
        }
        return isLicensed;
    }




    /**
     * Scratch audio for seeding featureDeque: 4000 * 2 * 8 = 64000 samples, four seconds at 16
     * kHz. It is refilled with new random values on every reset.
     */
    private short[] randomData = new short[randomDataSize];
    private static int randomDataSize = 4000 * 2*8;
    private static final int SAMPLE_RATE = 16000;
    /**
     * Raw sample window kept for the mel model: 2560 samples, which is 160 ms at 16 kHz or two
     * 1280-sample frames.
     */
    private static final int RAW_BUFFER_MAX_LEN = 2560;



    public void printMelspectrogramBuffer() {
         if (melspectrogramBuffer.size() > 0)
         {
             int cols = melspectrogramBuffer.get(0).length;
         }

    }

    ///////////////////////////////////////////////////////////////
    ///ONE method way to use the library
    /////////////////////////////////////////////////////////////////////////////
    public void initialize(KeywordDetectedCallback callback) {
        // Must run before startListening, because the listening thread returns immediately when no
        // audio processor exists. Each call builds a new processor for 1280-sample frames at 16
        // kHz, using the resolved VAD model and the stored VAD and TTS settings.
        this.keywordDetectedCallback = callback;
        if (concurrentPredictions != null) {
            for (int i = 0; i < concurrentPredictions.length; i++) concurrentPredictions[i] = 0;
        }
        audioProcessFM = new AudioProcessorFromVADOrFile(this.context);
        audioProcessFM.init(1280, SAMPLE_RATE, vadPath);
        audioProcessFM.setVADParams(VADThreshold, msWindow);
        audioProcessFM.setWakewordTTSActive(ttsActive);
    }

    /**
     * Appends size samples to the 48000-sample ring used for WAV export, overwriting the oldest.
     * Example: with audioWritePos 47000, a 1280-sample frame fills 47000 to 47999 and then 0 to
     * 279, leaving audioWritePos at 280. A frame longer than the ring keeps only its newest 48000
     * samples; for size 50000, copying starts at index 2000.
     */
    public void storeFrame(short audio[], int size)
    {
        if (audio == null || size <= 0) return;
        if (size > audio.length) size = audio.length; // hard clamp to actual frame length

        // If the frame is larger than the whole buffer, keep only the newest tail.
        if (size > LAST_SEC_BUFF_SIZE) {
            int start = size - LAST_SEC_BUFF_SIZE; // skip samples we can't fit
            for (int i = 0; i < LAST_SEC_BUFF_SIZE; i++) {
                audioBuffer[audioWritePos] = audio[start + i];
                audioWritePos = (audioWritePos + 1) % LAST_SEC_BUFF_SIZE;
            }
            audioFilled = LAST_SEC_BUFF_SIZE;
            return;
        }

        // Normal case: append 'size' samples
        for (int i = 0; i < size; i++) {
            audioBuffer[audioWritePos] = audio[i];
            audioWritePos = (audioWritePos + 1) % LAST_SEC_BUFF_SIZE;
        }
        audioFilled = Math.min(LAST_SEC_BUFF_SIZE, audioFilled + size);
    }

    @SneakyThrows
    public void flushBufferToWav(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        Log.d(TAG, "Saving WAV file: " + file.getAbsolutePath());

        int channels = 1; // mono
        int bitsPerSample = 16;
        // Example: 16000 samples/s x 1 channel x 2 bytes gives a byte rate of 32000. A full ring
        // gives dataSize 96000 and a RIFF chunk size of 36 + 96000.
        int byteRate = SAMPLE_RATE * channels * (bitsPerSample / 8);
        int dataSize = audioFilled * 2; // 16-bit audio samples

        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             DataOutputStream out = new DataOutputStream(bos)) {
            // WAV Header
            out.writeBytes("RIFF"); // ChunkID
            // DataOutputStream writes big-endian, so every header number is byte-reversed to get
            // the little-endian order that WAV requires.
            out.writeInt(Integer.reverseBytes(36 + dataSize)); // ChunkSize
            out.writeBytes("WAVE"); // Format
            out.writeBytes("fmt "); // Subchunk1ID
            out.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
            out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat (PCM = 1)
            out.writeShort(Short.reverseBytes((short) channels)); // NumChannels
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE)); // SampleRate
            out.writeInt(Integer.reverseBytes(byteRate)); // ByteRate
            out.writeShort(Short.reverseBytes((short) (channels * (bitsPerSample / 8)))); // BlockAlign
            out.writeShort(Short.reverseBytes((short) bitsPerSample)); // BitsPerSample
            out.writeBytes("data"); // Subchunk2ID
            out.writeInt(Integer.reverseBytes(dataSize)); // Subchunk2Size

            // Write the audio data from the circular buffer
            int startPos = (audioWritePos - audioFilled + LAST_SEC_BUFF_SIZE) % LAST_SEC_BUFF_SIZE;
            byte[] audioBytes = new byte[audioFilled * 2];
            // Reading starts at the oldest valid sample. Example: audioWritePos 1000 with a full
            // ring gives startPos 1000. After one 1280-sample frame following a reset, writePos
            // 1280 and filled 1280 give startPos 0.
            for (int i = 0; i < audioFilled; i++) {
                int idx = (startPos + i) % LAST_SEC_BUFF_SIZE;
                short v = audioBuffer[idx];
                // Samples are written low byte first, matching the little-endian header.
                audioBytes[i * 2]     = (byte)(v & 0xff);
                audioBytes[i * 2 + 1] = (byte)((v >> 8) & 0xff);
            }
            out.write(audioBytes);
            out.flush();

            registerRecordingFile(fileName);

            Log.d(TAG, "lastFile: " + lastFile + " samples=" + audioFilled);
        }
    }

    public void ignoreBatteryOptimization() {
        // Opens the system request to exempt this package from battery optimization. NEW_TASK is
        // needed because the stored context may not be an Activity.
        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Required for starting activity
        context.startActivity(intent);
    }

    public void startListening(float keyWordThreashold)
    {
        // Starts listening without a speaker gateway.
        startListening(keyWordThreashold, null);
    }

    /**
     * Does nothing unless licensed and not already listening. It sets up state on the caller's
     * thread: flags, counters, fresh streaming buffers and the optional speaker gateway. It then
     * starts the listening thread, which handles each frame in the callback below. Any setup
     * failure, including a bad gateway config, is logged and listening is stopped again.
     */
    public void startListening(float keyWordThreashold, String speakerGatewayConfig)
    {
        if (!isLicensed) {
            Log.d(TAG, "Library is not licensed.");
            return;
        }
        if (isListening) {
            Log.d(TAG, "Already listening");
            return;
        }
        try {
            // isListening is set before setup, so the stopListening call in the catch below passes
            // its early checks and can unwind a half-started session.
            isListening = true;
            detectionPaused = false;
            pauseStoppedMic = false;
            if (audioProcessFM != null) {
                audioProcessFM.setDetectionPaused(false);
            }
            if(rawDataBuffer != null) {
                rawDataBuffer.clear();
            }
            rawDataBuffer = null;
            if (concurrentPredictions != null) {
                for (int i = 0; i < concurrentPredictions.length; i++) {
                    concurrentPredictions[i] = 0;
                }
            }
            inputs = new HashMap<>();
            // The reset runs the mel and embedding models on random audio, so both sessions must
            // be open.
            resetKeywordStreamingState();
            initSpeakerGateway(speakerGatewayConfig);
            Log.d(TAG, "startListening(): keyThreasholds: " + this.keyThreasholds);
            Log.d(TAG, "startListening(): fakeThresholds: " + fakeThresholds);
        } catch (Throwable t) {
            Log.e(TAG, "startListening failed – probably due to shutting detector down", t);
            stopListening();
            return;
        }

        keyWordDetectionThread = new Thread(() -> {

            // Checked inside the thread: if initialize() was never called, or close() cleared the
            // processor, the thread ends at once.
            if (audioProcessFM == null)
            {
                return;
            }
            if (!isListening)
            {
                return;
            }

            // The thread stays in this call until it returns. Each frame arrives in the lambda
            // with its sample array and the count of valid samples.
            audioProcessFM.startListeningWithVAD
                    ((samples, raw_audio_len) -> {

                        if (!isListening) {
                            Log.d(TAG, "isListeing == false quiting startListeningWithVAD()");
                            return;
                        }
                        // Paused frames are dropped entirely, so they reach neither the models nor
                        // the WAV ring.
                        if (detectionPaused) {
                            return;
                        }

                        try {
                            if (!isListening)
                            {
                                Log.e(TAG, "Calling audioProcessFM.stopListening()");
                                if(audioProcessFM != null)
                                    audioProcessFM.stopListening();
                                Log.e(TAG, "Receiving frames while not listening");
                                return;
                            }
                            // The gate state is read before shouldProcessKeywordFrame updates it,
                            // so the code below can tell that this is the first frame after the
                            // gate opened. With the gateway disabled the flag stays false and the
                            // pre-gate buffer stays empty, so nothing is replayed.
                            boolean gateWasOpen = speakerGateLastOpen;
                            if (!shouldProcessKeywordFrame(samples, raw_audio_len)) {
                                // Keep a short rolling window of VAD frames while the
                                // speaker gate is closed.
                                short[] gatedFrame = Arrays.copyOf(samples, Math.min(raw_audio_len, samples.length));
                                // At most SV_PRE_GATE_MAX_FRAMES copies are kept, oldest dropped
                                // first. Each frame is copied so later changes to the samples
                                // array do not alter it. Gated frames still go into the WAV ring,
                                // so a recording includes them.
                                svPreGateBuffer.addLast(gatedFrame);
                                while (svPreGateBuffer.size() > SV_PRE_GATE_MAX_FRAMES) {
                                    svPreGateBuffer.pollFirst();
                                }
                                storeFrame(samples, raw_audio_len);
                                return;
                            }

                            if (!gateWasOpen && !svPreGateBuffer.isEmpty()) {
                                // When the gate flips open, feed the recent pre-gate frames back into the
                                // keyword detector so the start of the utterance isn't lost.
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "[SVGW] gate opened, replaying " + svPreGateBuffer.size()
                                            + " pre-gate frames (~" + (svPreGateBuffer.size() * 1280 * 1000 / SAMPLE_RATE) + " ms)");
                                }
                                // Replayed frames take the same path as live ones, oldest first,
                                // before the current frame. Eight frames of 1280 samples replay 8
                                // * 1280 * 1000 / 16000 = 640 ms.
                                for (short[] prefix : svPreGateBuffer) {
                                    detectFromMicrophone(prefix);
                                    storeFrame(prefix, prefix.length);
                                }
                                svPreGateBuffer.clear();
                            }

                            // The frame updates the raw, mel and feature buffers first, so the
                            // predictions below include it. It goes into the WAV ring before any
                            // flush, so the recording ends with the triggering audio.
                            detectFromMicrophone(samples);
                            // Store frame in the circular WAV buffer
                            storeFrame(samples, raw_audio_len);

                            // During TTS playback a configured threshold or buffer count replaces
                            // every model's own value; a null override keeps the model's setting.
                            WakewordAudioRoutingConfig.Snapshot cfg = WakewordAudioRoutingConfig.getCurrent();
                            Float ttsThresholdOverride = cfg.getThresholdDuringTTS();
                            Integer ttsBufferCountOverride = cfg.getBufferCountDuringTTS();
                            boolean ttsMode = ttsActive;

                            // Every model is scored on each frame from the same feature queue.
                            for (int i = 0; i < sessions.length; i++) {
                                float modelPrediction = predictFromBuffer(i);
                                float effectiveThreshold = ttsMode && ttsThresholdOverride != null
                                        ? ttsThresholdOverride
                                        : keyThreasholds[i];
                                int effectiveBufferCount = ttsMode && ttsBufferCountOverride != null
                                        ? ttsBufferCountOverride
                                        : keyBufferCnts[i];
                                recordTTSPrediction(strippedModelNames[i], modelPrediction, effectiveThreshold, effectiveBufferCount, concurrentPredictions[i]);
                                // Each frame falls into one of three bands. At or above the
                                // threshold, the count goes up. Within 0.10 below it, the count
                                // resets and a near miss is logged. Lower still, the count resets
                                // silently. Example with threshold 0.5 and buffer count 3: scores
                                // 0.6, 0.7, 0.55 reach a count of 3 and can fire, while a 0.45 in
                                // between would reset the count to 0.
                                if (modelPrediction > Math.max(0f, effectiveThreshold - 0.10f)) {
                                    if (modelPrediction < effectiveThreshold) {
                                        Log.d(TAG, "Model [" + strippedModelNames[i] + "] almost false prediction: " + modelPrediction + " < " + effectiveThreshold);
                                        //reset concurrentPredictions
                                        concurrentPredictions[i] = 0;
                                    } else {
                                        concurrentPredictions[i]++;
                                        Log.d(TAG, "Model [" + strippedModelNames[i] + "] prediction passed threshold: " + modelPrediction);
                                        Log.d(TAG, "Model [" + strippedModelNames[i] + "] count: " + concurrentPredictions[i]);

                                        // The count keeps growing on later high frames. If the
                                        // cooldown blocks the callback now, a later high frame can
                                        // still fire once the cooldown has passed.
                                        if (concurrentPredictions[i] >= effectiveBufferCount) {
                                            //check if is listeing true
                                            if (!isListening) {
                                                Log.d(TAG, "Model [" + strippedModelNames[i] + "]: " + "prediction while not listening");

                                            }
                                            // Check for cooldown
                                            if (lastCallbackInMS[i] + msBetweenCallbacks[i] <= System.currentTimeMillis()) {
                                                // Example: with msBetweenCallbacks 2000 and a
                                                // callback at t = 10000 ms, that model cannot fire
                                                // again until t = 12000.
                                                lastCallbackInMS[i] = System.currentTimeMillis();
                                                Log.d(TAG, "Model [" + strippedModelNames[i] + "] callback triggered");

                                                // The model index is added to the timestamped name,
                                                // so two models firing in the same millisecond write
                                                // different files.
                                                String fileName =  strippedModelNames[i] + "_prediction_" + System.currentTimeMillis() + "_" + i + ".wav";
                                                Log.d(TAG, "fileName: " + fileName);

                                                // The WAV is written before the callback, so the new
                                                // recording is already tracked when the callback
                                                // runs. It also comes before the reset, which zeroes
                                                // the ring.
                                                flushBufferToWav(fileName);

                                                // After the callback every buffer is reseeded and
                                                // every model's count zeroed, so the remaining
                                                // models in this loop are scored on the fresh noise
                                                // features.
                                                if (keywordDetectedCallback != null) {
                                                    keywordDetectedCallback.accept(true, strippedModelNames[i]);
                                                }
                                                // Reset all deques and refill them
                                                resetKeywordStreamingState();
                                            }
                                        }
                                    }
                                } else {
                                    concurrentPredictions[i] = 0;
                                }
                            }
                        }
                        catch (Throwable t) {
                            // Any failure in frame handling, such as too few raw samples for the
                            // mel step, ends the session. stopListening runs on this thread, so it
                            // does not join itself.
                            Log.e(TAG, "startListening failed – shutting detector down", t);
                            stopListening(); // will close everything
                        }
                    },
                            null);
        });
        keyWordDetectionThread.start();
    }

    /**
     * Returns at once when unlicensed or not listening. Otherwise it clears the listening and
     * pause flags so frames are ignored, stops the audio processor, waits for the listening thread
     * unless called on it, and releases the speaker gateway.
     */
    public void stopListening()
    {
        if (!isLicensed) {
            Log.d(TAG, "Library is not licensed.");
            return;
        }
        if (!isListening) {
            Log.d(TAG, "Stop listening is called while not listening.");
            return;
        }
        isListening = false;
        detectionPaused = false;
        pauseStoppedMic = false;
        Log.d(TAG, "Stopping to listen");
        if (audioProcessFM != null){
            Log.d(TAG, "*************** Calling audioProcessFM.stopListening!!!!!!!!!!! ************************");
            audioProcessFM.stopListening();
        } else {
            Log.d(TAG, "*************** audioProcessFM == NULL !!!!!!!!!!! ************************");
        }
        if (keyWordDetectionThread != null && keyWordDetectionThread != Thread.currentThread()) {
            try {
                // Waits for the listening thread to end, which happens once startListeningWithVAD
                // returns. Called on that thread itself (a callback or its error path), it ends
                // once this frame returns, and close() waits for it.
                keyWordDetectionThread.join(); // Wait for the thread to finish
                keyWordDetectionThread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping audio thread", e);
            }
        }
        disableSpeakerGateway();
        isListening = false;
    }

    /**
     * Keeps the listening thread and the models alive but drops incoming frames. With stopMic the
     * microphone is also paused, if listening; pauseStoppedMic records that choice.
     */
    public void pauseDetection(boolean stopMic) {
        detectionPaused = true;
        if (audioProcessFM != null) {
            audioProcessFM.setDetectionPaused(true);
        }
        if (stopMic) {
            pauseStoppedMic = true;
            if (isListening && audioProcessFM != null) {
                audioProcessFM.pauseMic();
            }
        } else {
            pauseStoppedMic = false;
        }
    }

    /**
     * Toggle Wake-word/Assistant TTS mode. This never changes global media routing.
     * When enabled, applies TTS-specific threshold/buffer overrides if configured.
     */
    public void setTTSActive(boolean active) {
        // No-op when the state is unchanged. Counts are zeroed only when a TTS override is
        // configured, so counts gathered under one threshold do not carry over to the other.
        if (ttsActive == active) return;
        if (!active) {
            logTTSDebugModelSummary("finish", true);
        }
        ttsActive = active;
        if (active) {
            resetTTSDebugModelCounters();
            logTTSDebugModelSummary("start", true);
        }
        WakewordAudioRoutingConfig.Snapshot cfg = WakewordAudioRoutingConfig.getCurrent();
        if ((cfg.getThresholdDuringTTS() != null || cfg.getBufferCountDuringTTS() != null) && concurrentPredictions != null) {
            Arrays.fill(concurrentPredictions, 0);
        }
        Log.i(TAG, "Wake-word TTS state=" + active + " threshold=" + (active ? cfg.getThresholdDuringTTS() : "original") + " bufferCount=" + (active ? cfg.getBufferCountDuringTTS() : "original"));
        if (audioProcessFM != null) {
            audioProcessFM.setWakewordTTSActive(active);
        }
    }

    /**
     * Re-apply wake-word TTS config overrides without resuming a paused detector.
     */
    public void refreshWakewordAudioConfig() {
        // Counts are zeroed only while TTS mode is on and an override exists, since only then do
        // the effective thresholds come from the refreshed config.
        WakewordAudioRoutingConfig.Snapshot cfg = WakewordAudioRoutingConfig.getCurrent();
        if (ttsActive && (cfg.getThresholdDuringTTS() != null || cfg.getBufferCountDuringTTS() != null) && concurrentPredictions != null) {
            Arrays.fill(concurrentPredictions, 0);
        }
        if (audioProcessFM != null) {
            audioProcessFM.refreshWakewordAudioConfig();
        }
    }


    /**
     * Resume / restore detection after a call to pauseDetection().
     * If the mic was stopped while paused it will be restarted internally.
     */
    public void unPauseDetection() {
        // Clears the pause and, while listening, resumes the mic whether or not pauseDetection had
        // stopped it.
        detectionPaused = false;
        if (audioProcessFM != null) {
            audioProcessFM.setDetectionPaused(false);
        }
        if (isListening && audioProcessFM != null) {
            audioProcessFM.resumeMic();
        }
        pauseStoppedMic = false;
    }

    /**
     * Rows are appended in order and stored as given, not copied.
     */
    public void appendMelspec(float[][] newMelspectrogram) {
        for (float[] column : newMelspectrogram) {
            melspectrogramBuffer.add(column);
        }
    }


    public int getMelNumberOfRows() {
        return melspectrogramBuffer.size();
    }

    public int getNumberOfColumns() {
        // The column count is taken from the first row; an empty buffer gives 0.
        return melspectrogramBuffer.isEmpty() ? 0 : melspectrogramBuffer.get(0).length;
    }

    //Read MEL buffer
    public float[][][][] getMelspecSubArray(int startRow, int endRow) {
        // Copies rows [startRow, endRow) into shape [1][rows][cols][1]. startRow must be
        // non-negative and endRow at most the row count.
        int numRows = endRow - startRow;
        int numCols = getNumberOfColumns();
        float[][][][] subArray = new float[1][numRows][numCols][1];
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                subArray[0][i][j][0] = melspectrogramBuffer.get(startRow + i)[j];
            }
        }
        return subArray;
    }

    // Detect keyword from microphone input
    public float detectFromMicrophone(short[]inputAudioArray) {
        // Fill raw buffer
        bufferRawData(inputAudioArray);

        // Compute melspectrogram buffer
        streamingMelspectrogram(inputAudioArray.length);

        // Takes the newest 76 mel rows (rows 894 to 969 when the buffer is at its 970-row cap) and
        // turns them into one embedding appended to featureDeque. The 76-row seed after each reset
        // keeps startIndex at 0 or more. The return value is a constant 0; keyword scores come
        // from predictFromBuffer.
        int lastIndex = getMelNumberOfRows();
        int sampleSize = 76;
        int startIndex = lastIndex - sampleSize;
        float[][] flatarray = flattenSubArray(getMelspecSubArray(startIndex, lastIndex));
        final float[][] embeddings = getEmbeddingsFromMelspectrogram(flatarray);
        updateFeatureQueue(embeddings);

        return 0.0f;
    }


    //getVoiceProps
    public Map<String, Object> getVoiceProps() {
        // The missing-processor message takes priority, so an unlicensed detector that was never
        // initialized reports that listening did not start.
        Map<String, Object> voiceProps = new HashMap<>();
        if(!isLicensed || audioProcessFM == null) {
            if(audioProcessFM == null) {
                voiceProps.put("error", "Error: Listening did not start - please start to listen");
            } else {
                voiceProps.put("error", "Error: Library is not Licensed");
            }
            voiceProps.put("voiceProbability", 0.0f);
            voiceProps.put("lastTimeHumanVoiceHeard", 0L);
            return voiceProps;
        }
        voiceProps.put("error", "No Error");
        voiceProps.put("voiceProbability", audioProcessFM.getVoiceProbability());
        voiceProps.put("lastTimeHumanVoiceHeard", audioProcessFM.getLastTimeHumanVoiceHeard());
        return voiceProps;
    }
    // Start VAD listening
    public boolean startVADListening()
    {
        // Returns true on every path, including when unlicensed and nothing was started. It reuses
        // the keyword processor if initialize() created one; otherwise it creates one for
        // 1280-sample frames at 16 kHz.
        if (!isLicensed)
        {
            return true;
        }

        if(isVADListening)
        {
            Log.e(TAG, "isVADListening already listening");
            return true;
        }

        if(audioProcessFM == null)
        {
            audioProcessFM = new AudioProcessorFromVADOrFile(this.context);
            audioProcessFM.init(1280, SAMPLE_RATE, vadPath);
            audioProcessFM.setVADParams(VADThreshold, msWindow);

        }
        isVADListening = true;
        {
            // The VAD loop runs on its own thread inside startVADListening until stopVADListening
            // stops the processor and joins the thread.
            VADThread = new Thread(() -> {
                Log.d(TAG, "Started new VADThread");
                if(audioProcessFM == null)
                {
                    return;
                }
                Log.d(TAG, "Calling startVADListening()");
                audioProcessFM.startVADListening(null);

            });

            VADThread.start();
        }
        return true;
    }
    /** Set VAD params */
    public void setVADParams(float averageThreshold, int msWindow)
    {
        // Stored for processors created later and applied at once to any existing one.
        this.VADThreshold = averageThreshold;
        this.msWindow     = msWindow;
        if (audioProcessFM != null) {
            audioProcessFM.setVADParams(averageThreshold, msWindow);
        }
    }

    // Stop VAD Listening
    public void stopVADListening()
    {
        // The flag is cleared before the processor is told to stop, so a second call returns
        // immediately. The join then waits for the VAD thread to leave startVADListening.
        if (!isVADListening)
        {
            return;
        }

        isVADListening = false;
        if(audioProcessFM != null) {

            audioProcessFM.stopVADListening();
        }

        if (VADThread != null) {
            try {
                VADThread.join(); // Wait for the thread to finish
                VADThread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping audio thread", e);
            }
        }
    }

    // Compute the melspectrogram of the newest audio chunk (plus context) and append it to the buffer
    private void streamingMelspectrogram(int new_audio_chunk_size) {

        // The mel step needs at least 400 samples (25 ms at 16 kHz). Fewer throws, and the frame
        // callback's catch then stops the session.
        if( rawDataBuffer.size() < 400)
        {
            throw new IllegalArgumentException("The number of input frames must be at least 400 samples @ 16khz (25 ms)!");
        }

        ArrayList<Short> shortsCopy;
        // The deque is copied while holding its own lock, and the mel input is built from that
        // copy.
        synchronized (rawDataBuffer) {
            shortsCopy = new ArrayList<>(rawDataBuffer);
        }
        // Feeds the new chunk plus 480 earlier samples (8*10*6) of context. Example: a full
        // 2560-sample buffer and a 1280-sample chunk give start 800, so 1760 samples go to the mel
        // model. With fewer samples stored, start clamps to 0.
        int start = Math.max(0, shortsCopy.size() - new_audio_chunk_size - (8 * 10 * 6));
        List<Short>   subList = shortsCopy.subList(start, shortsCopy.size());
        short[] audio_buffer = new short[subList.size()];
        int i = 0;
        for (; i < subList.size(); i++) {
            Short val = subList.get(i);
            audio_buffer[i] = (val != null) ? val : 0;
        }

        final float[][] new_melspectrogram = getMelspectrogramShort(audio_buffer);

        updateMelspectrogramBuffer(new_melspectrogram);
    }




    private void truncateMelspectrogramBuffer() {
        // Drops the oldest rows until at most 970 remain. Each remove(0) shifts the whole list.
        while (melspectrogramBuffer.size() > MEL_SPECTROGRAM_MAX_LEN) {
            melspectrogramBuffer.remove(0);
        }
    }

    private void updateMelspectrogramBuffer(float[][] newMelspec) {

        printMelspectrogramBuffer();
        this.appendMelspec(newMelspec);

        printMelspectrogramBuffer();

        if(this.getMelNumberOfRows() > MEL_SPECTROGRAM_MAX_LEN) {
            truncateMelspectrogramBuffer();
            printMelspectrogramBuffer();
        }
    }

    // Convert Deque<Float> to float[] for ONNX (null entries become NaN)
    private float[] toFloatArray(Deque<Float> deque) {
        // Null entries become NaN, so the array keeps one slot per element.
        float[] arr = new float[deque.size()];
        int i = 0;
        for (Float f : deque) arr[i++] = (f != null) ? f : Float.NaN;
        return arr;
    }

    // fill raw audio buffer
    private synchronized void bufferRawData(short[] inputAudioArray) {
        // Keeps only the newest RAW_BUFFER_MAX_LEN samples; each sample beyond the cap evicts the
        // oldest. Example: a full 2560-sample buffer given a 1280-sample frame drops its oldest
        // 1280 samples.
        for (short value : inputAudioArray) {
            if (rawDataBuffer.size() >= RAW_BUFFER_MAX_LEN) {
                rawDataBuffer.pollFirst();
            }
            rawDataBuffer.add(value); // store shorts
        }
    }

    private void bufferRawDataOld(short[] inputAudioArray) {
        for (short value : inputAudioArray) {
            if (rawDataBuffer.size() >= RAW_BUFFER_MAX_LEN) {
                rawDataBuffer.pollFirst();
            }
            rawDataBuffer.add(value);
        }
    }

    /**
     * Compute melspectrogram from a short buffer (converted to float).
     */
    private float[][] getMelspectrogramShort(short[] buffer) {
        // Samples are passed as their raw int16 values (-32768 to 32767), not scaled to [-1, 1].
        float[] floatBuffer = new float[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            floatBuffer[i] = buffer[i];
        }
        return getMelspectrogram(floatBuffer);
    }


    /**
     * Drops leading size-1 dimensions: [1][1][1][W] gives float[W], [1][1][H][W] gives
     * float[H][W], and [1][C][H][W] gives float[C][H][W]. A first dimension other than 1 returns
     * the array unchanged. Except in the 1-D case, the result's rows are the input's own arrays.
     */
    public static Object squeeze4D(float[][][][] arr) {
        int d0 = arr.length;
        int d1 = arr[0].length;
        int d2 = arr[0][0].length;
        int d3 = arr[0][0][0].length;

        // Squeeze first three dims if possible
        if (d0 == 1) {
            if (d1 == 1) {
                if (d2 == 1) {
                    // [W]
                    float[] out1 = new float[d3];
                    for (int w = 0; w < d3; w++) out1[w] = arr[0][0][0][w];
                    return out1;
                } else {
                    // [H][W]
                    float[][] out2 = new float[d2][d3];
                    for (int h = 0; h < d2; h++)
                        out2[h] = arr[0][0][h];
                    return out2;
                }
            } else {
                // [C][H][W]
                float[][][] out3 = new float[d1][d2][d3];
                for (int c = 0; c < d1; c++)
                    out3[c] = arr[0][c];
                return out3;
            }
        }
        // If first dim is not 1, return original
        return arr;
    }

    /**
     * Applies t to every element, writing into a new array. The input must be non-empty, and every
     * row must be at least as long as the first.
     */
    public static float[][] transform(float[][] input, FloatTransform t) {
        float[][] output = new float[input.length][input[0].length];
        for (int i = 0; i < input.length; i++) {
            for (int j = 0; j < input[0].length; j++) {
                output[i][j] = t.apply(input[i][j]);
            }
        }
        return output;
    }

    public interface FloatTransform {
        float apply(float value);
    }

    /**
     * Compute melspectrogram from a float buffer.
     */
    private float[][] getMelspectrogram(float[] wavChunkBuffer) {
        // Writes the samples into the cached direct buffer, runs the mel model and rescales its
        // output as f / 10 + 2, so -20 becomes 0.0 and 0 becomes 2.0. Any failure is logged and an
        // empty array is returned, which appends no rows. The finally block removes the input
        // entry from the map and closes the result.
        OrtSession.Result melspecResult = null;
        String wavInputName = null;
        try {
            ensureMelspecInputTensor(wavChunkBuffer.length);
            // The position is reset before and after the write, so the tensor reads from index 0.
            melspecInputBuffer.position(0);
            melspecInputBuffer.put(wavChunkBuffer, 0, wavChunkBuffer.length);
            melspecInputBuffer.position(0);

            wavInputName = melspecInputNames.iterator().next();
            melspecInputs.put(wavInputName, melspecInputTensor);

            melspecResult = melspecSession.run(melspecInputs);

            // output shape: [1, 1, H, W]
            float[][] mel2d = (float[][])squeeze4D(((float[][][][]) melspecResult.get(0).getValue()));
            return transform(mel2d, (float f)->(f / 10.0f + 2.0f));
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to run melspectrogram session: " + e.getMessage());
            return new float[0][0];
        } finally {
            if (wavInputName != null) melspecInputs.remove(wavInputName);
            if (melspecResult != null) melspecResult.close();
        }
    }

    private void ensureMelspecInputTensor(int length) throws OrtException {
        // The tensor is rebuilt only when the sample count changes; with a steady 1760-sample
        // input it is built once. The buffer is direct and in native byte order, so ONNX Runtime
        // uses it in place, and later puts into melspecInputBuffer are what the cached tensor
        // feeds.
        if (melspecInputTensor != null && melspecInputLength == length) {
            return;
        }
        if (melspecInputTensor != null) {
            try { melspecInputTensor.close(); } catch (Exception ignored) {}
        }
        melspecInputShape[0] = 1;
        melspecInputShape[1] = length;
        melspecInputBuffer = ByteBuffer.allocateDirect(4 * length)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        melspecInputTensor = OnnxTensor.createTensor(env, melspecInputBuffer, melspecInputShape);
        melspecInputLength = length;
    }

    /**
     * Slides a window of `windows` rows over emb with a stride of 8 rows. Example: 100 rows with
     * windows 76 give starts 0, 8, 16 and 24, so four windows; fewer than 76 rows give none. The
     * windows share emb's row arrays.
     */
    public static List<float[][]> extractWindows(float[][] emb, int windows) {
        List<float[][]> outputs = new ArrayList<>();
        int stride = 8;
        int total = emb.length;
        for (int i = 0; i <= total - windows; i += stride) {
            if ((total - i) >= windows) {
                float[][] window = new float[windows][];
                for (int j = 0; j < windows; j++) {
                    window[j] = emb[i + j];
                }
                outputs.add(window);
            }
        }
        return outputs;
    }

    /**
     * Expand dimensions: [N][H][W] → [N][H][W][1]
     */
    public static float[][][][] expandDims(List<float[][]> batch) {
        // Dimensions are taken from the first entry, so the list must be non-empty and every entry
        // at least that large.
        int N = batch.size();
        int H = batch.get(0).length;
        int W = batch.get(0)[0].length;
        float[][][][] result = new float[N][H][W][1];
        for (int n = 0; n < N; n++) {
            float[][] src = batch.get(n);
            for (int h = 0; h < H; h++)
                for (int w = 0; w < W; w++)
                    result[n][h][w][0] = src[h][w];
        }
        return result;
    }

    /**
     * Squeeze dimensions: [N][H][W][C] → [N][H][W] (assuming C == 1)
     */
    public static float[][][] squeeze(float[][][][] input) {
        // Keeps channel 0 of each cell. N, H and W are read from the first elements.
        int N = input.length;
        int H = input[0].length;
        int W = input[0][0].length;
        float[][][] result = new float[N][H][W];
        for (int n = 0; n < N; n++)
            for (int h = 0; h < H; h++)
                for (int w = 0; w < W; w++)
                    result[n][h][w] = input[n][h][w][0];
        return result;
    }

    /**
     * Batch path used for seeding. It converts a whole audio chunk to mel rows, cuts 76-row
     * windows with stride 8 and embeds them all in one run. Returns one flattened embedding per
     * window, in window order, or null on any failure. The embedding tensor is rebuilt at this
     * batch size, and the next streaming call rebuilds it at size 1.
     */
    private float[][] getEmbeddings(short[] audioChunk) {
        float[][] mel = getMelspectrogramShort(audioChunk);
        List<float[][]> windows = extractWindows(mel, 76);
        OrtSession.Result embeddingResult = null;
        String embInputName = null;
        try {
            ensureEmbeddingInputTensor(windows.size());
            embeddingInputBuffer.position(0);
            for (float[][] window : windows) {
                for (int row = 0; row < 76; row++) {
                    // Windows are written back to back, 76 rows of 32 floats each, matching the
                    // [batch, 76, 32, 1] layout.
                    embeddingInputBuffer.put(window[row], 0, 32);
                }
            }
            embeddingInputBuffer.position(0);

            // Falls back to the name "input_1" when the session reported no input names.
            embInputName = (embeddingInputNames != null && !embeddingInputNames.isEmpty())
                    ? embeddingInputNames.iterator().next()
                    : "input_1";
            embeddingInputs.put(embInputName, embeddingInputTensor);

            embeddingResult = embeddingSession.run(embeddingInputs);
            float[][][][] emb_output = (float[][][][]) embeddingResult.get(0).getValue();
            // Each output item of shape [C][H][W] is flattened in C, H, W order into one vector of
            // C*H*W floats.
            int N = emb_output.length;
            int C = emb_output[0].length;
            int H = emb_output[0][0].length;
            int W = emb_output[0][0][0].length;
            float[][] embeddings = new float[N][C * H * W];
            for (int n = 0; n < N; n++) {
                int idx = 0;
                for (int c = 0; c < C; c++) {
                    for (int h = 0; h < H; h++) {
                        for (int w = 0; w < W; w++) {
                            embeddings[n][idx++] = emb_output[n][c][h][w];
                        }
                    }
                }
            }
            return embeddings;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to run prediction session: " + e.getMessage());
            return null;
        } finally {
            if (embInputName != null) embeddingInputs.remove(embInputName);
            if (embeddingResult != null) embeddingResult.close();
        }
    }


    /**
     * Drops the leading and trailing size-1 dimensions of [1][h][w][1], copying the values into a
     * new [h][w] array.
     */
    private float[][] flattenSubArray(float[][][][] subArray) {
        int h = subArray[0].length;
        int w = subArray[0][0].length;
        float[][] flat2D = new float[h][w];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                flat2D[i][j] = subArray[0][i][j][0];
            }
        }
        return flat2D;
    }

    // Update feature queue
    private void updateFeatureQueue(float[] selected) {
        // Appends one embedding, first dropping the oldest when 120 are already held, so the deque
        // never exceeds featureBufferMaxLen. Seeding with more than 120 embeddings keeps only the
        // last 120.
        if (featureDeque.size() >= featureBufferMaxLen) {
            featureDeque.removeFirst();
        }
        featureDeque.addLast(selected);
    }

    private void updateFeatureQueue(float[][] embeddings) {
        // Null or empty results, as from a failed embedding run, leave the queue unchanged. Only
        // index 0 is used, since the streaming path runs a batch of one.
        if (embeddings == null || embeddings.length == 0) {
            return;
        }
        // Take only the first embedding (index 0)
        float[] selected = embeddings[0];
        if (featureDeque.size() >= featureBufferMaxLen) {
            featureDeque.removeFirst();
        }
        featureDeque.addLast(selected);
    }

    private float[] flatten3D(float[][][] arr) {
        int total = 0;
        for (float[][] a : arr)
            for (float[] b : a)
                total += b.length;
        float[] flat = new float[total];
        int idx = 0;
        for (float[][] a : arr) {
            for (float[] b : a) {
                System.arraycopy(b, 0, flat, idx, b.length);
                idx += b.length;
            }
        }
        return flat;
    }

    // Model inference using deque buffer
    private float predictFromBuffer(int Model_Index) {
        // Returns 0 until the queue holds at least this model's frame count. It also returns 0
        // when the input tensor cannot be made or the run fails, so a failure looks like a
        // non-detection.
        if (featureDeque.size() < nFeatureFrames[Model_Index])
        {
            return 0.0f;
        }
        try {
            ensureKeywordInputTensor(Model_Index);
        } catch (OrtException e) {
            Log.e(TAG, "Failed to prepare prediction input tensor: " + e.getMessage());
            return 0.0f;
        }

        // Uses the newest nFeatureFrames embeddings, oldest first. Example: with 120 queued and 16
        // frames, startIdx is 104, so entries 104 to 119 fill the [1, 16, 96] input.
        float[][] embeddings = featureDeque.toArray(new float[0][]);
        int startIdx = embeddings.length - nFeatureFrames[Model_Index];

        keywordInputBuffers[Model_Index].position(0);
        for (int i = 0; i < nFeatureFrames[Model_Index]; i++) {
            // Only the first 96 values of each embedding are copied, matching the tensor's last
            // dimension.
            keywordInputBuffers[Model_Index].put(embeddings[startIdx + i], 0, 96);
        }
        keywordInputBuffers[Model_Index].position(0);

        OrtSession.Result results = null;
        String inputName = null;
        try {
            inputName = inputNames[Model_Index].get(0);
            Map<String, OnnxTensor> feeds = keywordInputs[Model_Index];
            // The per-model feed map is cleared and refilled on each call, and the entry is
            // removed in finally, so the map never keeps a tensor between runs.
            feeds.clear();
            feeds.put(inputName, keywordInputTensors[Model_Index]);
            results = sessions[Model_Index].run(feeds);
            // The model's first output is read as [batch][scores], and the first score is
            // returned.
            float[][] values = (float[][]) results.get(0).getValue();
            return values[0][0];
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to run prediction session: " + e.getMessage());
            return 0.0f;
        } finally {
            if (keywordInputs != null && keywordInputs[Model_Index] != null && inputName != null) {
                keywordInputs[Model_Index].remove(inputName);
            }
            if (results != null) {
                results.close();
            }
        }
    }

    private void ensureKeywordInputTensor(int modelIndex) throws OrtException {
        // Built once per model and kept until models are replaced or closed, since a session's
        // frame count does not change. Size is 4 bytes x frames x 96; for example, 16 frames take
        // 6144 bytes.
        int nFeatureFramesCnt = nFeatureFrames[modelIndex];
        if (keywordInputTensors[modelIndex] != null) {
            return;
        }

        keywordInputShapes[modelIndex][0] = 1;
        keywordInputShapes[modelIndex][1] = nFeatureFramesCnt;
        keywordInputShapes[modelIndex][2] = 96;

        ByteBuffer directBuffer = ByteBuffer.allocateDirect(4 * nFeatureFramesCnt * 96)
                .order(ByteOrder.nativeOrder());
        keywordInputBuffers[modelIndex] = directBuffer.asFloatBuffer();
        keywordInputTensors[modelIndex] = OnnxTensor.createTensor(
                env,
                keywordInputBuffers[modelIndex],
                keywordInputShapes[modelIndex]
        );
    }

    private float[] flatten(float[][] arr) {
        int len = 0;
        for (float[] a : arr) len += a.length;
        float[] out = new float[len];
        int idx = 0;
        for (float[] a : arr) {
            System.arraycopy(a, 0, out, idx, a.length);
            idx += a.length;
        }
        return out;
    }

    /**
     * Compute embeddings from a mel-spectrogram buffer using the embedding session.
     * @param melspectrogramBuffer mel-spectrogram buffer (76 rows x 32 columns)
     * @return float[][] embeddings (flattened for each window), or null on failure
     */
    private float[][] getEmbeddingsFromMelspectrogram(float[][] melspectrogramBuffer) {
        // Streaming path: embeds a single 76x32 mel window with batch size 1, reusing the cached
        // tensor unless it was last built for another batch size. The array needs at least 76 rows
        // of at least 32 values. Returns null on failure, which updateFeatureQueue ignores.
        OrtSession.Result embeddingResult = null;
        String embInputName = null;
        try {
            ensureEmbeddingInputTensor(1);
            embeddingInputBuffer.position(0);
            for (int row = 0; row < 76; row++) {
                embeddingInputBuffer.put(melspectrogramBuffer[row], 0, 32);
            }
            embeddingInputBuffer.position(0);
            embInputName = embeddingInputNames.iterator().next();
            embeddingInputs.put(embInputName, embeddingInputTensor);

            embeddingResult = embeddingSession.run(embeddingInputs);
            float[][][][] emb_output = (float[][][][]) embeddingResult.get(0).getValue();
            int N = emb_output.length;
            int C = emb_output[0].length;
            int H = emb_output[0][0].length;
            int W = emb_output[0][0][0].length;
            float[][] embeddings = new float[N][C * H * W];
            for (int n = 0; n < N; n++) {
                int idx = 0;
                for (int c = 0; c < C; c++) {
                    for (int h = 0; h < H; h++) {
                        for (int w = 0; w < W; w++) {
                            embeddings[n][idx++] = emb_output[n][c][h][w];
                        }
                    }
                }
            }
            return embeddings;
        } catch (Exception e) {
            android.util.Log.e(TAG, "getEmbeddingsFromMelspectrogram failed: " + e.getMessage());
            return null;
        } finally {
            if (embInputName != null) {
                embeddingInputs.remove(embInputName);
            }
            if (embeddingResult != null) {
                embeddingResult.close();
            }
        }
    }

    private void ensureEmbeddingInputTensor(int batchSize) throws OrtException {
        // The direct buffer holds batch x 76 x 32 floats, e.g. 9728 bytes for a batch of one. It
        // is reallocated whenever the batch size changes.
        if (embeddingInputTensor != null && embeddingInputWindows == batchSize) {
            return;
        }
        if (embeddingInputTensor != null) {
            try { embeddingInputTensor.close(); } catch (Exception ignored) {}
        }
        embeddingInputShape[0] = batchSize;
        embeddingInputShape[1] = 76;
        embeddingInputShape[2] = 32;
        embeddingInputShape[3] = 1;
        embeddingInputBuffer = ByteBuffer.allocateDirect(4 * batchSize * 76 * 32)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        embeddingInputTensor = OnnxTensor.createTensor(env, embeddingInputBuffer, embeddingInputShape);
        embeddingInputWindows = batchSize;
    }

    private float[] flatten4D(float[][][][] arr) {
        int total = 0;
        for (float[][][] a : arr)
            for (float[][] b : a)
                for (float[] c : b)
                    total += c.length;
        float[] flat = new float[total];
        int idx = 0;
        for (float[][][] a : arr) {
            for (float[][] b : a) {
                for (float[] c : b) {
                    System.arraycopy(c, 0, flat, idx, c.length);
                    idx += c.length;
                }
            }
        }
        return flat;
    }

    // --- TTS wake-word debug hooks for keyword models (no-ops) ---
    private void resetTTSDebugModelCounters() {
    }

    private void recordTTSPrediction(String modelName, float prediction, float threshold, int bufferCount, int concurrentCount) {
        // Threshold/bufferCount overrides are applied in the detection loop.
    }

    private void logTTSDebugModelSummary(String reason, boolean force) {
    }

    // Holds a few short VAD frames while waiting for the speaker gateway to open.
    private static final int SV_PRE_GATE_MAX_FRAMES = 8;

    /**
     * Oldest frame first. The frame callback trims it to SV_PRE_GATE_MAX_FRAMES, and every reset
     * clears it.
     */
    private final ArrayDeque<short[]> svPreGateBuffer =
            new ArrayDeque<>();

    // Speaker-gateway runtime state. When enabled, the enrolled speaker must match
    // before a frame is processed by the wakeword pipeline.
    private static final long SPEAKER_GATE_HANGOVER_MS = 400L;
    // Inference hop passed to the verifier.
    private static final long SPEAKER_GATE_INFERENCE_HOP_MS = 500L;
    /**
     * speakerGateHasDecision stays false until the verifier returns its first result, which keeps
     * the gate closed until then. speakerGateLastOpen is the gate state seen on the previous
     * frame.
     */
    private volatile boolean speakerGateEnabled = false;
    private volatile boolean speakerGateHasDecision = false;
    private volatile boolean speakerGateLastMatch = false;
    private volatile boolean speakerGateLastOpen = false;
    private volatile float speakerGateLastScore = Float.NaN;
    private volatile long speakerGateLastPositiveMatchAtMs = 0L;
    private volatile long speakerGateFrameSeq = 0L;
    private SpeakerVerification.SpeakerVerificationEngine speakerGateEngine = null;
    private SpeakerVerification.SpeakerEnrollment speakerGateEnrollment = null;
    private SpeakerVerification.SpeakerVerificationConfig speakerGateCfg = null;
    /**
     * Reused copy of one frame scaled to [-1, 1). It is reallocated only when the configured frame
     * size changes.
     */
    private float[] speakerGatePcmBuffer = null;

    /**
     * Returns all streaming state to its start: a fresh raw deque, a zeroed WAV ring, 76 rows of
     * ones in the mel buffer, and a feature queue prefilled from embeddings of new random audio.
     * It also zeroes all model counts, empties the pre-gate frames and resets the processor's VAD
     * gate. Both support models run each time; this happens on start, after every detection and
     * when the speaker gate closes.
     */
    private void resetKeywordStreamingState() {
        rawDataBuffer = new ArrayDeque<>(RAW_BUFFER_MAX_LEN);
        Arrays.fill(audioBuffer, (short) 0);
        bufferPosition = 0;
        audioWritePos = 0;
        audioFilled = 0;

        if (melspectrogramBuffer != null) {
            melspectrogramBuffer.clear();
        } else {
            melspectrogramBuffer = new ArrayList<>();
        }
        for (int i = 0; i < 76; i++) {
            float[] row = new float[32];
            Arrays.fill(row, 1.0f);
            melspectrogramBuffer.add(row);
        }
        printMelspectrogramBuffer();

        if (featureDeque != null) {
            featureDeque.clear();
        } else {
            featureDeque = new ArrayDeque<>();
        }

        Random rand = new Random();
        for (int i = 0; i < randomDataSize; i++) {
            randomData[i] = (short) (rand.nextInt(2000) - 1000);
        }

        float[][] paddingEmbeddings = getEmbeddings(randomData);
        if (paddingEmbeddings != null) {
            for (float[] embedding : paddingEmbeddings) {
                updateFeatureQueue(embedding);
            }
        }

        if (concurrentPredictions != null) {
            Arrays.fill(concurrentPredictions, 0);
        }
        // Clear any queued pre-gate frames so the next session starts from clean state.
        svPreGateBuffer.clear();
        if (audioProcessFM != null) {
            audioProcessFM.resetVADGateState();
        }
    }

    /**
     * Turns the gateway off and forgets its last decision. speakerGateEnabled is cleared before
     * the engine reference is dropped and closed, so a frame that sees the cleared flag takes the
     * ungated path instead of reaching the engine. Calling it when already disabled only resets
     * the fields.
     */
    private void disableSpeakerGateway() {
        SpeakerVerification.SpeakerVerificationEngine engineToClose = speakerGateEngine;
        speakerGateEnabled = false;
        speakerGateHasDecision = false;
        speakerGateLastMatch = false;
        speakerGateLastOpen = false;
        speakerGateLastScore = Float.NaN;
        speakerGateLastPositiveMatchAtMs = 0L;
        speakerGateFrameSeq = 0L;
        speakerGateEngine = null;
        if (engineToClose != null) {
            engineToClose.close();
        }
        speakerGateEnrollment = null;
        speakerGateCfg = null;
        speakerGatePcmBuffer = null;
    }

    /**
     * Any previous gateway is torn down first, and a null or blank config leaves it disabled.
     * Otherwise the enrollment JSON, inline or from a file, must carry a config snapshot with a
     * model path. The tail is forced to 500 ms to match the inference hop, raising maxTailSeconds
     * if it is smaller. Failures escape unchecked and make startListening stop again.
     */
    @SneakyThrows
    private void initSpeakerGateway(String configJson) {
        disableSpeakerGateway();
        if (configJson == null || configJson.trim().isEmpty()) {
            Log.i(TAG, "[SVGW] disabled");
            return;
        }

        String jsonText = resolveSpeakerGatewayJson(configJson);
        SpeakerVerification.SpeakerEnrollment enrollment = SpeakerVerification.SpeakerEnrollment.fromJson(jsonText);
        if (enrollment.configSnapshot == null) {
            throw new IllegalStateException("Speaker gateway enrollment missing configSnapshot");
        }
        if (enrollment.configSnapshot.modelPath == null || enrollment.configSnapshot.modelPath.trim().isEmpty()) {
            throw new IllegalStateException("Speaker gateway enrollment missing modelPath");
        }
        SpeakerVerification.SpeakerVerificationConfig cfg = enrollment.configSnapshot;
        cfg.tailSeconds = SPEAKER_GATE_INFERENCE_HOP_MS / 1000.0f;
        if (cfg.maxTailSeconds < cfg.tailSeconds) {
            cfg.maxTailSeconds = cfg.tailSeconds;
        }
        SpeakerVerification.SpeakerVerificationEngine engine =
                new SpeakerVerification.SpeakerVerificationEngine(cfg);
        engine.setEnrollment(enrollment);

        speakerGateEnrollment = enrollment;
        speakerGateCfg = cfg;
        speakerGateEngine = engine;
        speakerGateEnabled = true;
        // Example: a 0.5 s tail at 16000 Hz is 8000 samples. The value is only logged.
        int gatewayTailSamples = Math.max(1, Math.round(cfg.tailSeconds * cfg.sampleRate));
        Log.i(TAG, "[SVGW] enabled frameSize=" + cfg.frameSize +
                " sr=" + cfg.sampleRate +
                " tailSec=" + cfg.tailSeconds +
                " tailSamples=" + gatewayTailSamples +
                " windowMs=" + (int) (cfg.tailSeconds * 1000.0f) +
                " th=" + cfg.decisionThreshold);
    }

    @SneakyThrows
    private String resolveSpeakerGatewayJson(String raw) {
        String trimmed = raw.trim();
        if (trimmed.startsWith("{")) {
            return trimmed;
        }

        File file = new File(trimmed);
        if (file.exists() && file.isFile()) {
            try (FileInputStream input = new FileInputStream(file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int readCount;
                while ((readCount = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readCount);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        }

        throw new IOException("Speaker gateway enrollment path not found: " + trimmed);
    }

    /**
     * Wake-word detection stays open unless speaker gateway is enabled.
     * When gateway is enabled, recent speaker decisions are cached briefly so the
     * keyword path does not have to wait for a fresh verification result on every frame.
     */
    private boolean isSpeakerGateOpenNow() {
        // No gateway means open, no verdict yet means closed, and a current match means open.
        // Otherwise the gate stays open for SPEAKER_GATE_HANGOVER_MS after the last positive
        // match: with a match at t, it is still open at t + 300 ms and closed at t + 500 ms.
        if (!speakerGateEnabled) {
            return true;
        }
        if (!speakerGateHasDecision) {
            return false;
        }
        if (speakerGateLastMatch) {
            return true;
        }
        long lastMatchAt = speakerGateLastPositiveMatchAtMs;
        return lastMatchAt > 0L
                && (System.currentTimeMillis() - lastMatchAt) <= SPEAKER_GATE_HANGOVER_MS;
    }

    /**
     * Runs the speaker gateway check before any keyword processing for this frame.
     * Invalid frame lengths fail closed because the keyword model should never see
     * a mismatched gateway-configured frame size.
     */
    private boolean shouldProcessKeywordFrame(short[] samples, int sampleCount) {
        // Returns true without checks when the gateway is off. A missing engine or config, a frame
        // shorter than the configured frame size, or a verifier error closes the gate for this
        // frame.
        if (!speakerGateEnabled) {
            return true;
        }
        if (speakerGateEngine == null || speakerGateCfg == null) {
            return false;
        }

        int requiredSamples = speakerGateCfg.frameSize;
        if (sampleCount < requiredSamples || samples.length < requiredSamples) {
            Log.w(TAG, "[SVGW] ignoring short frame len=" + sampleCount + " expected=" + requiredSamples);
            return false;
        }

        isSpeakerGateOpenNow();
        if (speakerGatePcmBuffer == null || speakerGatePcmBuffer.length != requiredSamples) {
            speakerGatePcmBuffer = new float[requiredSamples];
        }

        // Only the first frameSize samples are checked, each scaled by 1/32768, so -32768 becomes
        // -1.0.
        for (int index = 0; index < requiredSamples; index++) {
            speakerGatePcmBuffer[index] = samples[index] / 32768.0f;
        }

        try {
            speakerGateFrameSeq++;
            SpeakerVerification.SpeakerVerificationOutput output =
                    speakerGateEngine.processFrame(speakerGatePcmBuffer, SPEAKER_GATE_INFERENCE_HOP_MS);
            // Only RESULT outputs update the stored decision. Other output types leave the
            // previous verdict and its hangover in force.
            if (output.type == SpeakerVerification.SpeakerVerificationOutput.Type.RESULT && output.result != null) {
                speakerGateLastScore = output.result.scoreBest;
                speakerGateLastMatch = output.result.isMatch;
                speakerGateHasDecision = true;
                if (output.result.isMatch) {
                    speakerGateLastPositiveMatchAtMs = System.currentTimeMillis();
                }

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "[SVGW][FRAME #" + speakerGateFrameSeq + "]" +
                            " score=" + String.format(Locale.US, "%.4f", output.result.scoreBest) +
                            " raw=" + String.format(Locale.US, "%.4f", output.result.scoreBestRaw) +
                            " mean=" + String.format(Locale.US, "%.4f", output.result.scoreMean) +
                            " match=" + output.result.isMatch +
                            " kind=" + output.result.bestKind +
                            " id=" + output.result.bestId);
                }
            }
        } catch (Throwable t) {
            // If gateway verification fails, keep wake words closed to avoid false opens.
            Log.w(TAG, "[SVGW] processFrame failed: " + t.getMessage(), t);
            return false;
        }

        boolean gateIsOpen = isSpeakerGateOpenNow();
        // On an open-to-closed transition all streaming state is reset, which clears the features
        // built while the gate was open.
        if (speakerGateLastOpen && !gateIsOpen) {
            resetKeywordStreamingState();
        }
        speakerGateLastOpen = gateIsOpen;
        return gateIsOpen;
    }


    // Find the model index by internal path, stripped name, original path or file name
    private int resolveModelIndex(String modelIdOrPath) {
        if (modelIdOrPath == null) return -1;
        String q = modelIdOrPath.trim();
        if (q.isEmpty()) return -1;

        for (int i = 0; i < internalModelPaths.length; i++) {
            // 1) exact internal path
            if (q.equals(internalModelPaths[i])) return i;
            // 2) base name (no extension)
            if (strippedModelNames != null && q.equals(strippedModelNames[i])) return i;
            // 3) compare against original path if provided
            if (originalModelPaths != null) {
                if (q.equals(originalModelPaths[i])) return i;
                String orig = new java.io.File(originalModelPaths[i]).getName();
                if (q.equals(orig)) return i;
                if (q.endsWith("/" + orig)) return i;
            }
        }
        return -1;
    }


    /**
     * Mirrors the asset's relative path under the app's files directory, creating parent
     * directories, and copies afresh by deleting any existing copy first. If the delete fails, the
     * old file is kept and its path returned without copying. A read or write failure returns
     * null.
     */
    static String copyAssetToInternalStorage(Context context, String assetName) {
        File outFile = new File(context.getFilesDir(), assetName);
        File parentDir = outFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        if(outFile.exists())
        {
            boolean deleted = outFile.delete();
            Log.d(TAG, "Existing asset deleted: " + deleted);
        }
        // Always copy the asset to ensure it's up to date
        if (!outFile.exists()) {
            try (InputStream is = context.getAssets().open(assetName);
                 FileOutputStream fos = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy asset file: " + assetName, e);
                return null;
            }
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Recurses into every subdirectory of dir; regular files are passed over.
     */
    private void printAllFiles(File dir)
    {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {

                        printAllFiles(file);
                    }
                }
            }
        }
    }

    // Recursively walk all directories in the assets folder
    private void printAllAssets(String path) {
        // An asset path whose listing is non-empty is treated as a directory and walked. A file
        // lists as empty, which ends the recursion there.
        try {
            String[] assets = context.getAssets().list(path);
            if (assets != null) {
                for (String asset : assets) {
                    String fullPath = path.isEmpty() ? asset : path + "/" + asset;
                    if (context.getAssets().list(fullPath).length > 0) {
                        // Directory
                        printAllAssets(fullPath);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to list assets in path: " + path, e);
        }
    }

    public void printAllFilesInInternalStorage() {
        File internalStorage = context.getFilesDir();
        printAllFiles(internalStorage);
        printAllAssets("");
    }
}

/*
 * Exercises KeyWordsDetection and its static helpers under Robolectric, using the bundled model
 * assets and WAV speech fed through WavMicrophone. Every detector built through detector() is
 * recorded, so the @After hook can close it, end any TTS session on the bridge and clear the
 * shadow audio source, keeping state from leaking into the next test. The dm(), tar() and header()
 * helpers build .dm packs and ustar archives in memory, so the unpacker sees exact byte layouts.
 * Listening tests get past the licence check by setting the private isLicensed field through
 * reflection after initialize. They then take the model name that the detection callback puts on a
 * queue.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtException;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Model loading, .dm packs, licences and the array helpers, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class KeyWordsDetectionTest {

    private static final String JARVIS = "hey_jarvis_v0.1.onnx";
    private static final String ALEXA = "alexa_v0.1.onnx";
    private static final String WEATHER = "weather_v0.1.onnx";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<KeyWordsDetection> detectors = new ArrayList<>();

    @After
    public void closeDetectors() {
        // Closing frees each detector's models. Ending the TTS session undoes any begin a test
        // left open, and clearing the shadow source drops audio queued for the next test.
        for (KeyWordsDetection detector : detectors) detector.close();
        WakewordTTSBridge.endWakeWordDuringTTS();
        ShadowAudioRecord.clearSource();
    }

    private KeyWordsDetection detector(String model) {
        KeyWordsDetection detector = new KeyWordsDetection(context, model, 0.5f, 3);
        detectors.add(detector);
        return detector;
    }

    /** Feeds one 80 ms frame of speech and returns how many mel rows it added. */
    static int rowsAddedBySpeech(KeyWordsDetection detector) throws IOException {
        short[] speech = WavMicrophone.read(WavMicrophone.SPEECH + "voice_a_verify.wav");
        int before = detector.getMelNumberOfRows();
        // This is one 1280-sample (80 ms) frame taken half a second into the file at 16 kHz.
        detector.detectFromMicrophone(Arrays.copyOfRange(speech, 8000, 8000 + 1280));
        return detector.getMelNumberOfRows() - before;
    }

    @Test
    public void createsFromAssetsAndGrowsMelRowsFromFrames() throws IOException {
        KeyWordsDetection detector = detector(JARVIS);

        assertEquals("hey_jarvis_v0.1", detector.getKeywordDetectionModel());
        // A freshly built detector already holds 76 mel rows before any audio is fed.
        assertEquals(76, detector.getMelNumberOfRows());
        assertTrue(rowsAddedBySpeech(detector) > 0);
    }

    @Test
    public void arrayFormLoadsEveryModel() {
        // The arrays are parallel: the i-th threshold, count and long value belong to the i-th
        // model.
        KeyWordsDetection detector = new KeyWordsDetection(context, new String[]{JARVIS, ALEXA},
                new float[]{0.5f, 0.6f}, new int[]{3, 2}, new long[]{2000, 1000});
        detectors.add(detector);

        // Getting "unverified" rather than "unknown_model" shows that both models were registered
        // under their base names.
        assertEquals("unverified", detector.setLicenseKeyPerModelInfo("alexa_v0.1", "key").reason);
        assertEquals("unverified", detector.setLicenseKeyPerModelInfo("hey_jarvis_v0.1", "key").reason);
    }

    @Test
    public void keywordModelGivenAsFilePath() throws IOException {
        File model = copyAsset(JARVIS, Files.createTempDirectory("models").toFile());

        KeyWordsDetection detector = detector(model.getAbsolutePath());

        // A model loaded from a file path can also be looked up by that full path.
        assertEquals("unverified", detector.setLicenseKeyPerModelInfo(model.getAbsolutePath(), "key").reason);
    }

    @Test
    public void keywordModelGivenAsDmPack() throws IOException {
        File pack = new File(Files.createTempDirectory("packs").toFile(), "jarvis.dm");
        // The first tar part has no .onnx, so the detector takes the .onnx under models/ from the
        // second part and names itself after its base name without the extension.
        Files.write(pack.toPath(), dm(tar("README.txt", bytes("notes")), tar("models/jarvis.onnx", asset(JARVIS))));

        KeyWordsDetection detector = detector(pack.getAbsolutePath());

        assertEquals("jarvis", detector.getKeywordDetectionModel());
        assertTrue(rowsAddedBySpeech(detector) > 0);
    }

    @Test
    public void featureModelsComeFromLayer1PackBesideTheModel() throws IOException {
        File dir = Files.createTempDirectory("layer1").toFile();
        String model = copyAsset(JARVIS, dir).getAbsolutePath();
        File layer1 = new File(dir, "layer1.dm");
        // The three feature models are split across two tar parts, so the names must be collected
        // from every part of the pack.
        Files.write(layer1.toPath(), dm(tar("melspectrogram.onnx", asset("melspectrogram.onnx"),
                "embedding_model.onnx", asset("embedding_model.onnx")), tar("silero_vad.onnx", asset("silero_vad.onnx"))));
        assertTrue(rowsAddedBySpeech(detector(model)) > 0);

        // A broken model in the pack breaks the detector: the pack, not the assets, was loaded.
        Files.write(layer1.toPath(), dm(tar("melspectrogram.onnx", bytes("not a model"),
                "embedding_model.onnx", asset("embedding_model.onnx"), "silero_vad.onnx", asset("silero_vad.onnx"))));
        // The rewritten pack has a new name but the same layer1.dm file and the same folder, so
        // this detector is built from the new contents.
        assertThrows(OrtException.class, () -> detector(model));
    }

    @Test
    public void partialLayer1PackFallsBackToTheAssets() throws IOException {
        File dir = Files.createTempDirectory("partial").toFile();
        String model = copyAsset(JARVIS, dir).getAbsolutePath();
        // Only two of the three feature models are present, so the pack is passed over as a whole.
        // The broken mel model never loads, and speech still adds rows.
        Files.write(new File(dir, "layer1.dm").toPath(), dm(tar("melspectrogram.onnx", bytes("not a model"),
                "embedding_model.onnx", asset("embedding_model.onnx"))));

        assertTrue(rowsAddedBySpeech(detector(model)) > 0);
    }

    @Test
    public void missingModelEndsInTheConstructorsError() {
        // A name that is neither an asset nor an existing file fails inside the constructor with
        // an OrtException carrying the copy error.
        OrtException error = assertThrows(OrtException.class, () -> detector("missing.onnx"));
        assertTrue(error.getMessage().contains("Failed to copy model asset to internal storage."));
    }

    @Test
    public void everyLicenceKeyIsRefused() {
        KeyWordsDetection detector = detector(JARVIS);

        assertFalse(detector.setLicenseKey("any-key"));
        assertFalse(detector.setKeywordDetectionLicense("any-key"));
        assertFalse(detector.setLicenseKeyPerModel("hey_jarvis_v0.1", "any-key"));
        // An id that matches no loaded model is reported as "unknown_model", and a loaded one as
        // "unverified".
        assertEquals("unknown_model", detector.setLicenseKeyPerModelInfo("no_such_model", "any-key").reason);
        // A loaded model is matched by its base name, by its file name and by a path ending in
        // that file name.
        for (String id : new String[]{"hey_jarvis_v0.1", JARVIS, "models/" + JARVIS}) {
            LicenseInfo info = detector.setLicenseKeyPerModelInfo(id, "any-key");
            assertFalse(info.valid);
            assertEquals("unverified", info.reason);
        }
        // A key of a single space is refused for its format before the model-level "unverified"
        // outcome.
        assertEquals("format", detector.setLicenseKeyPerModelInfo(JARVIS, " ").reason);

        // Before initialize, the error says listening has not started. After initialize refuses
        // the key, it reports the licence instead, and the voice probability stays at 0.
        assertEquals("Error: Listening did not start - please start to listen", detector.getVoiceProps().get("error"));
        detector.initialize((success, model) -> {});
        Map<String, Object> props = detector.getVoiceProps();
        assertEquals("Error: Library is not Licensed", props.get("error"));
        assertEquals(0.0f, props.get("voiceProbability"));
    }

    @Test
    public void replaceKeywordDetectionModelLoadsTheNewModels() throws IOException {
        KeyWordsDetection detector = detector(JARVIS);

        detector.replaceKeywordDetectionModel(context, ALEXA, 0.6f, 2);
        assertEquals("alexa_v0.1", detector.getKeywordDetectionModel());
        assertEquals("unknown_model", detector.setLicenseKeyPerModelInfo("hey_jarvis_v0.1", "key").reason);

        detector.replaceKeywordDetectionModel(context, new String[]{JARVIS}, new float[]{0.5f}, new int[]{3}, new long[]{500});
        assertEquals("hey_jarvis_v0.1", detector.getKeywordDetectionModel());
        assertTrue(rowsAddedBySpeech(detector) > 0);
    }

    /**
     * Plays "Hey Jarvis" into the microphone while the detector listens; returns the model that
     * is called back. Listening begins behind the licence check, which refuses every key here.
     */
    private String modelCalledBackOnHeyJarvis(KeyWordsDetection detector) throws Exception {
        // poll returns null after 10 s without a detection, so a missed keyword shows up as a null
        // model in the caller's assertion.
        String model = listenToHeyJarvis(detector, () -> {}).poll(10, TimeUnit.SECONDS);
        detector.stopListening();
        return model;
    }

    /** Starts listening to "Hey Jarvis"; the callback runs onDetected, then queues the model. */
    private BlockingQueue<String> listenToHeyJarvis(KeyWordsDetection detector, Runnable onDetected) throws Exception {
        // 16000 zero samples give one second of silence at 16 kHz before the phrase begins.
        WavMicrophone.play(new short[16000], WavMicrophone.read(WavMicrophone.SPEECH + "hey_jarvis.wav"));
        BlockingQueue<String> detected = new LinkedBlockingQueue<>();
        detector.initialize((success, model) -> {
            onDetected.run();
            detected.add(model);
        });
        // initialize refuses every key, so the flag is forced true only after it runs;
        // startListening then goes ahead.
        Field licensed = KeyWordsDetection.class.getDeclaredField("isLicensed");
        licensed.setAccessible(true);
        licensed.set(detector, true);
        detector.startListening(0.5f);
        return detected;
    }

    @Test
    public void replacingWhileListeningStopsTheMicAndTheNewLargerSetDetects() throws Exception {
        KeyWordsDetection detector = detector(JARVIS);
        assertEquals("hey_jarvis_v0.1", listenToHeyJarvis(detector, () -> {}).poll(10, TimeUnit.SECONDS));

        // Replaced while listening: the licence is reset, so the mic must stop here. The weather
        // model takes 22 frames where the jarvis model that ran at index 0 took 16.
        detector.replaceKeywordDetectionModel(context, new String[]{WEATHER, JARVIS},
                new float[]{0.5f, 0.5f}, new int[]{2, 2}, new long[]{1000, 1000});
        assertFalse(detector.isActivelyListeningForTTSRouting());
        // Here play() queues no audio, so any read by a recorder still running after the
        // replacement would show in samplesRead. The 300 ms sleep gives such a loop time to read.
        WavMicrophone microphone = WavMicrophone.play();
        detector.stopListening();
        Thread.sleep(300);
        assertEquals(0, microphone.samplesRead());

        // After re-licensing and restarting, the two-model set still reports the JARVIS model,
        // which is now at index 1.
        assertEquals("hey_jarvis_v0.1", modelCalledBackOnHeyJarvis(detector));
    }

    @Test
    public void theKeywordCallbackCanReplaceTheModelAndCloseWaitsForItsFrame() throws Exception {
        KeyWordsDetection detector = detector(JARVIS);

        BlockingQueue<String> detected = listenToHeyJarvis(detector,
                () -> detector.replaceKeywordDetectionModel(context, ALEXA, 0.5f, 2));

        assertEquals("hey_jarvis_v0.1", detected.poll(10, TimeUnit.SECONDS));
        // The new model is already in place when the callback returns, even though the frame that
        // detected is still being finished.
        assertEquals("alexa_v0.1", detector.getKeywordDetectionModel());
        // The listening thread is still ending its frame with the models that close frees.
        detector.close();
    }

    @Test
    public void aFailedReplacementLeavesTheDetectorAsItWas() throws Exception {
        KeyWordsDetection detector = detector(JARVIS);

        // "gone.onnx" is neither an asset nor a file, so loading it throws before the old model is
        // touched.
        assertThrows(OrtException.class, () -> detector.replaceKeywordDetectionModel(context, "gone.onnx", 0.5f, 2));

        assertEquals("hey_jarvis_v0.1", detector.getKeywordDetectionModel());
        assertEquals("hey_jarvis_v0.1", modelCalledBackOnHeyJarvis(detector));
    }

    @Test
    public void closeReleasesTheModelsAndLeavesTheTTSBridge() {
        List<Boolean> ttsStates = new ArrayList<>();
        KeyWordsDetection detector = new KeyWordsDetection(context, JARVIS, 0.5f, 3) {
            @Override
            public void setTTSActive(boolean active) {
                ttsStates.add(active);
                super.setTTSActive(active);
            }
        };
        WakewordTTSBridge.beginWakeWordDuringTTS();
        WakewordTTSBridge.endWakeWordDuringTTS();
        // The first false comes from construction, which shows the detector registers with the
        // bridge at once. True and false then follow the begin and end calls.
        assertEquals(Arrays.asList(false, true, false), ttsStates);

        detector.close();

        WakewordTTSBridge.beginWakeWordDuringTTS();
        // After close, the bridge no longer reaches the detector, so the count stays at 3, and the
        // mel buffer is emptied.
        assertEquals(3, ttsStates.size());
        assertEquals(0, detector.getMelNumberOfRows());
    }

    @Test
    public void arrayHelpers() {
        float[][][][] one = {{{{1f, 2f, 3f}}}};
        // squeeze4D drops leading size-1 dimensions: [1][1][1][3] becomes float[3], and
        // [1][1][2][2] becomes float[2][2].
        assertArrayEquals(new float[]{1f, 2f, 3f}, (float[]) KeyWordsDetection.squeeze4D(one), 0f);
        float[][][][] rows = {{{{1f, 2f}, {3f, 4f}}}};
        assertArrayEquals(new float[]{3f, 4f}, ((float[][]) KeyWordsDetection.squeeze4D(rows))[1], 0f);
        float[][][][] batch = new float[2][1][1][1];
        // With a leading dimension of 2 nothing can be dropped, so the same array object comes
        // back.
        assertTrue(KeyWordsDetection.squeeze4D(batch) == batch);

        // transform applies the function to each element: -20/10+2 = 0 and 0/10+2 = 2.
        assertArrayEquals(new float[]{0f, 2f}, KeyWordsDetection.transform(new float[][]{{-20f, 0f}}, f -> f / 10f + 2f)[0], 0f);

        float[][] mel = new float[100][32];
        for (int i = 0; i < mel.length; i++) mel[i][0] = i;
        // With 100 rows and a window of 76, there are 4 windows starting 8 rows apart (0, 8, 16,
        // 24), and 24+76 = 100 ends the last window exactly. With 75 rows, not even one window
        // fits.
        List<float[][]> windows = KeyWordsDetection.extractWindows(mel, 76);
        assertEquals(4, windows.size());
        assertEquals(24f, windows.get(3)[0][0], 0f);
        assertTrue(KeyWordsDetection.extractWindows(new float[75][32], 76).isEmpty());

        // expandDims adds a trailing axis. Window 1 starts at row 8, so its first value is 8, and
        // squeeze removes the axis again.
        float[][][][] expanded = KeyWordsDetection.expandDims(windows);
        assertEquals(76, expanded[1].length);
        assertEquals(8f, expanded[1][0][0][0], 0f);
        assertEquals(8f, KeyWordsDetection.squeeze(expanded)[1][0][0], 0f);

        // Rows 74 and 75 of a fresh buffer come back shaped [1][2][32][1]; the starting rows hold
        // 1 at the position checked.
        float[][][][] sub = detector(JARVIS).getMelspecSubArray(74, 76);
        assertEquals(2, sub[0].length);
        assertEquals(32, sub[0][1].length);
        assertEquals(1f, sub[0][1][31][0], 0f);

        StringBuilder text = new StringBuilder("score ");
        // The same builder is returned. The arguments are formatted in the given locale and the
        // suffix is appended, so 0.456 with %.2f gives 0.46.
        assertTrue(text == FormatAppender.appendFormatted(Locale.US, "%.2f", new Object[]{0.456}, text, "!"));
        assertEquals("score 0.46!", text.toString());
    }

    @Test
    public void tarReaderHandlesDirectoriesPaddingPrefixAndTheEndBlock() throws IOException {
        byte[] payload = new byte[1000];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Type '5' marks a directory entry of size 0, which the reader must step over without
        // reading content.
        archive.write(header("docs/", 0, '5', ""));
        // The prefix "docs" (offset 345) is joined to the name, which is why the file lands at
        // docs/data.bin.
        archive.write(header("data.bin", payload.length, '0', "docs"));
        archive.write(payload);
        // The 1000 bytes plus 24 bytes of padding fill exactly two 512-byte blocks.
        archive.write(new byte[24]);
        // A NUL type flag must be treated as a regular file, just like '0'.
        archive.write(header("second.txt", 2, '\0', ""));
        archive.write(bytes("ok"));
        // The 2 content bytes plus 510 bytes of padding fill one block. A single all-zero block
        // then ends the archive, so the entry written after it is never extracted.
        archive.write(new byte[510 + 512]);
        archive.write(header("after-the-end.txt", 0, '0', ""));
        // A file with no delimiter is unpacked as a single tar part.
        File pack = new File(Files.createTempDirectory("tar").toFile(), "rules.dm");
        Files.write(pack.toPath(), archive.toByteArray());

        Map<String, String> found = DmUnpacker.expandDmAndPick(context, pack.getAbsolutePath(),
                KeyWordsDetection.DM_DELIM, "data.bin", "second.txt", "after-the-end.txt");

        assertTrue(found.get("data.bin").endsWith("docs/data.bin"));
        assertArrayEquals(payload, Files.readAllBytes(new File(found.get("data.bin")).toPath()));
        assertEquals("ok", new String(Files.readAllBytes(new File(found.get("second.txt")).toPath()), StandardCharsets.US_ASCII));
        assertFalse(found.containsKey("after-the-end.txt"));
    }

    @Test
    public void delimiterSplitRanges() {
        byte[] delimiter = bytes("##");
        // The parts are [start, end) byte ranges between delimiters. In "##a##b##" the empty range
        // before the first delimiter is kept as 0-0, "a" is 2-3 and "b" is 5-6, and nothing is
        // listed after the trailing delimiter.
        assertEquals(Arrays.asList("0-0", "2-3", "5-6"), ranges(KeyWordsDetection.splitByDelimiter(bytes("##a##b##"), delimiter)));
        // In "a###b" the delimiter is matched at bytes 1-2 and the search resumes at 3, so the
        // third # starts the next part, 3-5.
        assertEquals(Arrays.asList("0-1", "3-5"), ranges(KeyWordsDetection.splitByDelimiter(bytes("a###b"), delimiter)));
        assertTrue(KeyWordsDetection.splitByDelimiter(new byte[0], delimiter).isEmpty());
    }

    private static List<String> ranges(List<int[]> parts) {
        List<String> out = new ArrayList<>();
        for (int[] part : parts) out.add(part[0] + "-" + part[1]);
        return out;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            // The asset is read in 64 KiB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private File copyAsset(String name, File dir) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), asset(name));
        return file;
    }

    /** Parts joined by the library's delimiter. */
    static byte[] dm(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            // The delimiter goes only between parts, never before the first or after the last.
            if (i > 0) out.write(KeyWordsDetection.DM_DELIM.getBytes(StandardCharsets.UTF_8));
            out.write(parts[i]);
        }
        return out.toByteArray();
    }

    /** A ustar archive of (name, content) pairs, with its all-zero end blocks. */
    static byte[] tar(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] content = (byte[]) entries[i + 1];
            out.write(header((String) entries[i], content.length, '0', ""));
            out.write(content);
            // The padding brings the content up to a multiple of 512 bytes: 5 bytes get 507 bytes
            // of padding, and exactly 512 bytes get none, because of the outer % 512.
            out.write(new byte[(512 - content.length % 512) % 512]);
        }
        // Two all-zero 512-byte blocks end the archive.
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    /**
     * Fills the ustar fields: the name at offset 0, the size at 124, the type flag at 156, the
     * "ustar" magic at 257 and the prefix at 345. The checksum field is left zero.
     */
    private static byte[] header(String name, long size, char type, String prefix) {
        byte[] header = new byte[512];
        System.arraycopy(bytes(name), 0, header, 0, name.length());
        // The size is written as 11 octal digits; for example, 1000 becomes 00000001750.
        byte[] octal = bytes(String.format("%011o", size));
        System.arraycopy(octal, 0, header, 124, octal.length);
        header[156] = (byte) type;
        System.arraycopy(bytes("ustar"), 0, header, 257, 5);
        System.arraycopy(bytes(prefix), 0, header, 345, prefix.length());
        return header;
    }
}

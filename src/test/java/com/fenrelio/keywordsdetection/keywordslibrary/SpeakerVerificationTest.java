/*
 * Robolectric tests cover speaker enrolment and verification in two ways. The mic controller is
 * driven through its delegate, whose callbacks go into a blocking queue that next reads one event
 * at a time. The engine, log-mel extractor and enrolment builder are fed float frames cut directly
 * from WAV clips. enrol collects two embeddings and returns the enrolment JSON, which the verify
 * tests load back with setEnrollmentJson before playing a clip and waiting for a verify result.
 * answerToError lets a test act from inside svError.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.FeatureExtractorLogMel;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerEnrollment;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerEnrollmentBuilder;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationConfig;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationEngine;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationMicController;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationNativeDelegate;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationOutput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Speaker enrolment and verification from the microphone, and the engine without it. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerVerificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each delegate callback, as "name" then its result map. */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Kept in a field so stopMic can stop it. It stays null in tests that use the engine or
     * extractor directly.
     */
    private SpeakerVerificationMicController controller;
    /** What the delegate does at once when it hears of an error. */
    private volatile Runnable answerToError = () -> {};

    @After
    public void stopMic() {
        if (controller != null) controller.stop();
        ShadowAudioRecord.clearSource();
    }

    private static short[] speech(String name) throws Exception {
        return WavMicrophone.read(WavMicrophone.SPEECH + name + ".wav");
    }

    /**
     * The controller is given the bare asset name, whereas the engine and builder tests resolve
     * the path with ModelPack themselves.
     */
    private SpeakerVerificationMicController controller() throws Exception {
        SpeakerVerificationConfig cfg = new SpeakerVerificationConfig();
        cfg.modelPath = "speaker_model.onnx";
        controller = new SpeakerVerificationMicController(context, cfg);
        controller.delegate = new SpeakerVerificationNativeDelegate() {
            @Override public void svOnboardingProgress(Map<String, Object> result) { events.add(new Object[]{"progress", result}); }
            @Override public void svOnboardingDone(Map<String, Object> result) { events.add(new Object[]{"done", result}); }
            @Override public void svVerifyResult(Map<String, Object> result) { events.add(new Object[]{"verify", result}); }
            @Override public void svError(Map<String, Object> result) {
                events.add(new Object[]{"error", result});
                // The event is queued before the answer runs, so the test sees "error" ahead of
                // any progress the answer triggers.
                answerToError.run();
            }
        };
        return controller;
    }

    /** The next callback, which must be the named one; returns its result map. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> next(String name) throws InterruptedException {
        // poll waits up to 20 s. A null result fails with "no" plus the expected name, and a wrong
        // event fails with its result map as the message.
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no " + name, event);
        assertEquals(String.valueOf(event[1]), name, event[0]);
        return (Map<String, Object>) event[1];
    }

    /** Enrols voice A in two windows from the microphone; returns the enrolment JSON. */
    private String enrol(SpeakerVerificationMicController controller) throws Exception {
        WavMicrophone.play(speech("voice_a_enrol"));
        // Two embeddings are requested. Each getNextEmbeddingFromMic call yields one progress
        // event with the running count, and reaching two also yields done with the id, the count
        // and the JSON.
        controller.beginOnboarding("speaker-a", 2, true);
        controller.getNextEmbeddingFromMic();
        assertEquals(1, next("progress").get("collected"));
        controller.getNextEmbeddingFromMic();
        assertEquals(2, next("progress").get("collected"));
        Map<String, Object> done = next("done");
        assertEquals("speaker-a", done.get("enrollmentId"));
        assertEquals(2, done.get("embeddingCount"));
        return (String) done.get("enrollmentJson");
    }

    private float verifyOnce(SpeakerVerificationMicController controller, String voice) throws Exception {
        // Each call plays a fresh clip, so the score comes only from that voice.
        WavMicrophone.play(speech(voice));
        controller.startVerifyFromMic(true);
        return (Float) next("verify").get("scoreBest");
    }

    @Test
    public void enrolsASpeakerFromTheMicrophone() throws Exception {
        SpeakerVerificationMicController controller = controller();

        String json = enrol(controller);

        // Reloading the JSON and finalising again must produce a done event. Only the JSON's
        // length is compared with the original.
        controller.setEnrollmentJson(json);
        controller.finalizeOnboardingNow();
        assertEquals(json.length(), ((String) next("done").get("enrollmentJson")).length());
    }

    @Test
    public void theEnrolledVoiceScoresHigherThanAnotherAndTheMicStopsAfterOneResult() throws Exception {
        SpeakerVerificationMicController controller = controller();
        String json = enrol(controller);
        controller.setEnrollmentJson(json);

        float enrolledVoice = verifyOnce(controller, "voice_a_verify");
        float otherVoice = verifyOnce(controller, "voice_b_verify");

        // The enrolled voice must beat the other voice by more than 0.1. The message shows both
        // scores if it fails.
        assertTrue(enrolledVoice + " vs " + otherVoice, enrolledVoice > otherVoice + 0.1f);
        // A new clip is played after the last result. No samples read in 300 ms and no queued
        // event show that the mic stopped after one verify result.
        WavMicrophone microphone = WavMicrophone.play(speech("voice_a_verify"));
        Thread.sleep(300);
        assertEquals(0, microphone.samplesRead());
        assertNull(events.poll());
    }

    @Test
    public void endlessVerifyStopsOnAMatch() throws Exception {
        SpeakerVerificationMicController controller = controller();
        controller.setEnrollmentJson(enrol(controller));

        // The two clips are given to play together so endless verification has enough audio to
        // keep going until a match.
        WavMicrophone.play(speech("voice_a_verify"), speech("voice_a_verify"));
        controller.startEndlessVerifyFromMic(0.1f, true, true);
        int results = 0;
        while (!(Boolean) next("verify").get("isMatch")) results++;
        WavMicrophone microphone = WavMicrophone.play(speech("voice_a_verify"));
        Thread.sleep(300);
        assertEquals(0, microphone.samplesRead());
        assertNull(events.poll());
        assertTrue(results < 20);
    }

    @Test
    public void verifyingWithoutAnEnrolmentReachesSvErrorWhoseAnswerCanStartOnboarding() throws Exception {
        SpeakerVerificationMicController controller = controller();
        // The answer runs inside svError. It begins onboarding and asks for the first embedding,
        // so progress 1 follows the error without the test's help, and the test then asks for the
        // second embedding itself.
        answerToError = () -> {
            controller.beginOnboarding("after-error", 2, true);
            controller.getNextEmbeddingFromMic();
        };
        WavMicrophone.play(speech("voice_a_enrol"));

        controller.startVerifyFromMic(true);

        Map<String, Object> error = next("error");
        assertEquals(false, error.get("ok"));
        assertTrue(String.valueOf(error.get("error")).contains("No enrollment set"));
        assertEquals(1, next("progress").get("collected"));
        controller.getNextEmbeddingFromMic();
        assertEquals(2, next("progress").get("collected"));
        assertEquals("after-error", next("done").get("enrollmentId"));
    }

    @Test
    public void engineIsPendingUntilItHasAudioThenScoresAndRefusesOtherFrameSizes() throws Exception {
        SpeakerVerificationConfig cfg = new SpeakerVerificationConfig();
        cfg.modelPath = ModelPack.resolveAssetOrPathAndExpandDm(context, "speaker_model.onnx");
        cfg.tailSeconds = 0.5f;
        SpeakerVerificationEngine engine = new SpeakerVerificationEngine(cfg);
        float[] pcm = floats(speech("voice_a_enrol"));
        // Samples 16000 to 47999 are seconds one to three of the clip, and the engine turns them
        // into an 80-value embedding.
        float[] enrolled = engine.computeEmbeddingFromPcm(Arrays.copyOfRange(pcm, 16000, 48000));
        assertEquals(80, enrolled.length);
        SpeakerEnrollment enrollment = new SpeakerEnrollment();
        enrollment.enrollmentId = "a";
        enrollment.enrolledEmbeddings = Arrays.asList(enrolled);
        // With a single enrolled embedding, the mean embedding is that embedding.
        enrollment.meanEmbedding = enrolled;
        engine.setEnrollment(enrollment);

        // 0.5 s is 8000 samples: six frames of 1280 are not enough, the seventh is.
        for (int frame = 0; frame < 6; frame++) {
            // 0.5 s at 16 kHz is 8000 samples. After six frames 7680 samples are buffered, which
            // is still PENDING, and the seventh brings the total to 8960, which gives a RESULT.
            assertEquals(SpeakerVerificationOutput.Type.PENDING, engine.processFrame(frameAt(pcm, 16000 + frame * 1280)).type);
        }
        SpeakerVerificationOutput output = engine.processFrame(frameAt(pcm, 16000 + 6 * 1280));
        assertEquals(SpeakerVerificationOutput.Type.RESULT, output.type);
        // usedSeconds is exactly 0.5 even though 8960 samples were fed, and isMatch must agree
        // with scoreBest compared against the config's decision threshold.
        assertEquals(0.5f, output.result.usedSeconds, 0f);
        assertEquals(output.result.scoreBest >= cfg.decisionThreshold, output.result.isMatch);
        // A frame of 1000 samples is rejected because it is not 1280.
        assertThrows(IllegalArgumentException.class, () -> engine.processFrame(new float[1000]));
        engine.close();
    }

    @Test
    public void logMelFramesAndMeanNormalisation() {
        SpeakerVerificationConfig cfg = new SpeakerVerificationConfig();
        FeatureExtractorLogMel extractor = new FeatureExtractorLogMel(cfg);
        float[] tone = new float[8000];
        // The sine's amplitude ramps from 0 back up every 800 samples, so each frame differs and
        // the per-bin means are not trivially zero.
        for (int i = 0; i < tone.length; i++) tone[i] = (float) Math.sin(i * 0.3) * (i % 800) / 800f;

        float[] feats = extractor.computeLogMel(tone);

        // 8000 samples give 48 frames of 80 mel bins. Each bin's mean over the 48 frames must be
        // zero within 1e-3, which is mean normalisation per bin.
        assertEquals(48 * 80, extractor.lastOutputLength());
        for (int bin = 0; bin < 80; bin++) {
            double sum = 0;
            for (int t = 0; t < 48; t++) sum += feats[t * 80 + bin];
            assertEquals(0.0, sum / 48, 1e-3);
        }
        // Shorter audio than one 25 ms frame is padded to exactly one frame.
        extractor.computeLogMel(new float[100]);
        assertEquals(80, extractor.lastOutputLength());
        // Empty input is refused instead of being padded.
        assertThrows(IllegalArgumentException.class, () -> extractor.computeLogMel(new float[0]));
    }

    @Test
    public void enrolmentJsonRoundTripAndMeanComboLabels() throws Exception {
        SpeakerVerificationConfig cfg = new SpeakerVerificationConfig();
        cfg.modelPath = ModelPack.resolveAssetOrPathAndExpandDm(context, "speaker_model.onnx");
        cfg.tailSeconds = 0.5f;
        SpeakerEnrollmentBuilder builder = new SpeakerEnrollmentBuilder(cfg, "three", new SpeakerVerificationEngine(cfg));
        // The target count set here replaces any default, so three windows are collected.
        builder.setTargetEmbeddingCount(3);
        float[] pcm = floats(speech("voice_a_enrol"));
        int offset = 0;
        for (int window = 0; window < 3; window++) {
            // Each window is armed, then frames are fed from the current offset until one reports
            // a collection. The extra step past that frame starts the next window on fresh audio.
            builder.armForNextEmbedding(true);
            while (!builder.processEnrollmentFrameDidCollect(frameAt(pcm, offset))) offset += 1280;
            offset += 1280;
        }

        // Round-tripping through JSON checks that labels, embeddings, id and config snapshot all
        // survive serialisation.
        SpeakerEnrollment enrollment = SpeakerEnrollment.fromJson(builder.finalizeEnrollment().toJson());

        // Three embeddings give the mean of all of them, the three pairs and the triple, which is
        // five combinations.
        assertEquals(Arrays.asList("mean_all_3", "mean_0_1", "mean_0_2", "mean_1_2", "mean_0_1_2"), enrollment.meanComboLabels);
        assertEquals(5, enrollment.meanComboEmbeddings.size());
        assertEquals(3, enrollment.enrolledEmbeddings.size());
        assertEquals("three", enrollment.enrollmentId);
        assertEquals(0.5f, enrollment.configSnapshot.tailSeconds, 0f);
        // Element 5 is checked as a sample: the mean_all_3 combination equals the stored mean
        // embedding.
        assertEquals(enrollment.meanEmbedding[5], enrollment.meanComboEmbeddings.get(0)[5], 1e-6f);
        assertFalse(Arrays.equals(enrollment.enrolledEmbeddings.get(0), enrollment.enrolledEmbeddings.get(1)));
    }

    private static float[] floats(short[] samples) {
        // Dividing by 32768 maps the 16-bit range to [-1, 1), so -32768 becomes -1.0 and 32767
        // becomes about 0.99997.
        float[] out = new float[samples.length];
        for (int i = 0; i < samples.length; i++) out[i] = samples[i] / 32768f;
        return out;
    }

    private static float[] frameAt(float[] pcm, int offset) {
        // Arrays.copyOfRange pads with zeros past the end of pcm, so a frame that overruns the
        // clip is still 1280 samples long.
        return Arrays.copyOfRange(pcm, offset, offset + 1280);
    }
}

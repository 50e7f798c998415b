/*
 * Robolectric tests drive KeyWordsDetection, AudioProcessorFromVADOrFile and WakewordTTSBridge
 * with microphone input fed from WAV clips through WavMicrophone. Tests create detectors through
 * the detectors list so reset can close them. Shared static state is cleared around each test so
 * one test cannot leak into the next: the bridge's application context before it, and the TTS
 * state, routing snapshot and ShadowAudioRecord source after it. Listening loops run on their own
 * threads made by start, and the test thread polls their progress with await.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Listening, the microphone and its VAD gate, pausing, and the TTS bridge and routing. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {

    /**
     * Robolectric gives each test its own application, which is why the bridge's stored context
     * must be cleared in newProcessContext.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every detector a test creates goes here so reset can close it, including the
     * ListeningDetector instances that register themselves with the bridge.
     */
    private final List<KeyWordsDetection> detectors = new ArrayList<>();
    /**
     * Each value passed to ListeningDetector.setTTSActive, in call order. As an instance field it
     * is initialised before any ListeningDetector can be built, so calls made during the
     * superclass constructor still have a list to land in.
     */
    private final List<Boolean> ttsStates = new ArrayList<>();

    /**
     * The bridge keeps the first detector's application context for the process; each test here
     * has an application of its own, as a new process would.
     */
    @Before
    public void newProcessContext() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if the static field is renamed, so this
        // reflection must track the bridge's field name. Setting the field to null on a static
        // field ignores the target object.
        Field appContext = WakewordTTSBridge.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
    }

    @After
    public void reset() {
        // Detectors are closed before the TTS state is ended and the routing reset, so no live
        // detector reacts to those resets.
        for (KeyWordsDetection detector : detectors) detector.close();
        WakewordTTSBridge.endWakeWordDuringTTS();
        // With this all-false, all-null snapshot, shouldUseAECRouting is expected to be false. The
        // AEC test switches the second flag on and relies on this reset to switch it off again.
        WakewordAudioRoutingConfig.setCurrent(new WakewordAudioRoutingConfig.Snapshot(false, false, null, null));
        // Clearing the shadow's audio source means a later test reads only the clip it plays
        // itself.
        ShadowAudioRecord.clearSource();
    }

    /**
     * A detector whose listening state the test sets, as a licensed app's detector would report
     * it. Its TTS states go to the test's list, which exists before the constructor registers it.
     */
    private class ListeningDetector extends KeyWordsDetection {
        /**
         * volatile so a value written by the test thread is visible to any other thread that reads
         * it.
         */
        volatile boolean listening;

        ListeningDetector(Context context) {
            super(context, "hey_jarvis_v0.1.onnx", 0.5f, 3);
        }

        @Override
        public boolean isActivelyListeningForTTSRouting() {
            return listening;
        }

        @Override
        public void setTTSActive(boolean active) {
            // The state is recorded before the real handling runs, so ttsStates keeps the order of
            // the calls even if the superclass call throws.
            ttsStates.add(active);
            super.setTTSActive(active);
        }
    }

    private ListeningDetector listeningDetector() {
        ListeningDetector detector = new ListeningDetector(context);
        detectors.add(detector);
        return detector;
    }

    /**
     * At 16000 Hz a 1280-sample frame is 80 ms. The VAD model is copied from the assets so the
     * gate scores real speech.
     */
    private AudioProcessorFromVADOrFile processor() {
        AudioProcessorFromVADOrFile processor = new AudioProcessorFromVADOrFile(context);
        processor.init(1280, 16000, ModelPack.copyAssetIfExists(context, "silero_vad.onnx"));
        return processor;
    }

    /**
     * The condition is checked before the deadline, so a condition that already holds returns at
     * once. Otherwise it is re-checked every 5 ms and fails with "timed out" after 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static Thread start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.start();
        return thread;
    }

    /**
     * The detector is not set up to pass the licence check, so neither startListening overload may
     * open a recorder. The 300 ms sleep gives any background start time to show up before
     * recordersRead, the routing state and the detection callback are checked.
     */
    @Test
    public void listeningStopsAtTheLicenceCheck() throws Exception {
        WavMicrophone microphone = WavMicrophone.play(WavMicrophone.read(WavMicrophone.SPEECH + "voice_a_verify.wav"));
        KeyWordsDetection detector = new KeyWordsDetection(context, "hey_jarvis_v0.1.onnx", 0.5f, 3);
        detectors.add(detector);
        List<String> detected = new ArrayList<>();
        detector.initialize((success, model) -> detected.add(model));

        detector.startListening(0.5f);
        detector.startListening(0.5f, "{}");
        Thread.sleep(300);
        detector.stopListening();

        assertEquals(0, microphone.recordersRead());
        assertFalse(detector.isActivelyListeningForTTSRouting());
        assertTrue(detected.isEmpty());
    }

    /**
     * startVADListening reports true, yet no recorder reads any samples. The outcome appears only
     * as the error entry in getVoiceProps.
     */
    @Test
    public void voiceActivityParamsAndUnlicensedVadListening() throws Exception {
        WavMicrophone microphone = WavMicrophone.play(WavMicrophone.read(WavMicrophone.SPEECH + "voice_a_verify.wav"));
        KeyWordsDetection detector = new KeyWordsDetection(context, "hey_jarvis_v0.1.onnx", 0.5f, 3);
        detectors.add(detector);
        detector.setVADParams(0.6f, 500);

        assertTrue(detector.startVADListening());
        Thread.sleep(300);
        detector.stopVADListening();

        assertEquals(0, microphone.recordersRead());
        assertEquals("Error: Listening did not start - please start to listen", detector.getVoiceProps().get("error"));
    }

    @Test
    public void gateScoresSpeechHandsItOnFromItsStartAndStopsFromInsideTheCallback() throws Exception {
        short[] speech = WavMicrophone.read(WavMicrophone.SPEECH + "voice_a_verify.wav");
        // The clip is 1 s of zeros (16000 samples), then the speech, then 2 s of zeros, so the
        // gate must close on silence, open on speech and close again.
        short[] clip = new short[16000 + speech.length + 32000];
        System.arraycopy(speech, 0, clip, 16000, speech.length);
        WavMicrophone microphone = WavMicrophone.play(clip);
        AudioProcessorFromVADOrFile processor = processor();
        List<short[]> frames = new ArrayList<>();
        float[] highest = {0f};
        // NaN is the value before the stop branch runs. If the stop is never reached, NaN < 0.1f
        // is false, so the assertion on afterSpeech fails rather than passing by accident.
        float[] afterSpeech = {Float.NaN};

        Thread loop = start(() -> processor.startListeningWithVAD((samples, length) -> {
            // The frame is cloned so that, if the processor reuses its array, later frames cannot
            // overwrite frames already stored.
            frames.add(samples.clone());
            highest[0] = Math.max(highest[0], processor.getVoiceProbability());
            if (microphone.samplesRead() >= 16000 + speech.length) {
                afterSpeech[0] = processor.getVoiceProbability();
                // Stopping is called from inside the callback on the loop's own thread. The
                // bounded join followed by isAlive proves the loop still ends that way.
                processor.stopListening();
            }
        }, null));
        loop.join(20000);

        assertFalse(loop.isAlive());
        assertTrue(highest[0] > 0.9f);
        assertTrue(afterSpeech[0] < 0.1f);
        assertTrue(processor.getLastTimeHumanVoiceHeard() > 0);
        // The gate was closed on the leading second of silence and held some of it, ...
        int leadingSilence = 0;
        while (leadingSilence < frames.size() && isSilent(frames.get(leadingSilence))) leadingSilence++;
        // One second of silence is 16000 / 1280 = 12.5 frames, so frames 0 to 11 are all zero and
        // frame 12 (samples 15360 to 16639) is half silence, half speech. Counting fewer than 12
        // silent frames shows some were held back. The array comparison then checks that the first
        // sounding frame handed on is exactly mic frame 12.
        assertTrue(leadingSilence > 0 && leadingSilence < 12);
        // ... so the frame where speech starts was handed on when the gate opened.
        assertTrue(Arrays.equals(Arrays.copyOfRange(clip, 15360, 16640), frames.get(leadingSilence)));
    }

    @Test
    public void pausingStopsTheMicAndResumingRestartsIt() throws Exception {
        WavMicrophone.play();
        // Without a VAD model every frame counts as voice-free and the gate stays open.
        AudioProcessorFromVADOrFile processor = new AudioProcessorFromVADOrFile(context);
        // A null model path means no VAD is loaded.
        processor.init(1280, 16000, null);
        AtomicInteger handedOn = new AtomicInteger();
        Thread loop = start(() -> processor.startListeningWithVAD((samples, length) -> handedOn.incrementAndGet(), null));
        await(() -> handedOn.get() > 0);
        // The processor reports a voice probability of exactly 0 here, since there is no model.
        assertEquals(0f, processor.getVoiceProbability(), 0f);

        processor.pauseMic();
        await(() -> !processor.isActive());
        // Detection is paused before the mic resumes. In the other order, frames could be handed
        // on in the gap between resume and pause, and whilePaused would be wrong.
        processor.setDetectionPaused(true);
        processor.resumeMic();
        await(processor::isActive);
        int whilePaused = handedOn.get();
        // 100 ms is longer than one 80 ms frame at 1280 / 16000, so a resumed but unpaused loop
        // would be expected to hand on at least one frame.
        Thread.sleep(100);
        assertEquals(whilePaused, handedOn.get());
        processor.setDetectionPaused(false);
        await(() -> handedOn.get() > whilePaused);
        // After stopListening the loop thread must end within the join and the processor must
        // report inactive.
        processor.stopListening();
        loop.join(5000);
        assertFalse(processor.isActive());
    }

    @Test
    public void ttsBridgeReachesRegisteredDetectors() {
        ListeningDetector detector = listeningDetector();

        WakewordTTSBridge.beginWakeWordDuringTTS();
        WakewordTTSBridge.beginWakeWordDuringTTS();
        WakewordTTSBridge.endWakeWordDuringTTS();
        // The two begin calls and the one end call leave exactly three recorded states in this
        // order.
        assertEquals(Arrays.asList(false, true, false), ttsStates);

        // Once unregistered, the detector no longer receives bridge calls, so the list stays at
        // three.
        WakewordTTSBridge.unregister(detector);
        WakewordTTSBridge.beginWakeWordDuringTTS();
        assertEquals(3, ttsStates.size());
    }

    @Test
    public void aecRoutingFollowsTheConfigListeningAndTheSpeakerRoute() throws Exception {
        ListeningDetector detector = listeningDetector();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes voice = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        shadowOf(audioManager).setAudioDevicesForAttributes(voice, ImmutableList.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        // A built-in speaker as the voice-communication device counts as a physical speaker route.
        assertTrue(WakewordTTSBridge.isPhysicalSpeakerRouteActive(context));

        detector.listening = true;
        // With the all-false snapshot, AEC routing stays off even though the detector is listening
        // and the speaker route is active.
        assertFalse(WakewordTTSBridge.shouldUseAECRouting());
        WakewordAudioRoutingConfig.setCurrent(new WakewordAudioRoutingConfig.Snapshot(false, true, null, null));
        // AEC routing needs all three: the config flag, a listening detector, and a physical
        // speaker route. The following steps remove listening, and then the speaker route, and
        // each removal turns it off.
        assertTrue(WakewordTTSBridge.shouldUseAECRouting());
        detector.listening = false;
        assertFalse(WakewordTTSBridge.shouldUseAECRouting());
        detector.listening = true;
        shadowOf(audioManager).setAudioDevicesForAttributes(voice, ImmutableList.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertFalse(WakewordTTSBridge.isPhysicalSpeakerRouteActive(context));
        assertFalse(WakewordTTSBridge.shouldUseAECRouting());

        // A running microphone reopens with echo cancelling when TTS starts, and back after it.
        shadowOf(audioManager).setAudioDevicesForAttributes(voice, ImmutableList.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        // The mic first opens with VOICE_RECOGNITION. Turning wake-word TTS on reopens it with
        // VOICE_COMMUNICATION, and turning it off reopens it with VOICE_RECOGNITION, so three
        // recorders are created in total.
        WavMicrophone microphone = WavMicrophone.play();
        AudioProcessorFromVADOrFile processor = processor();
        Thread loop = start(() -> processor.startListeningWithVAD((samples, length) -> {}, null));
        await(() -> microphone.lastAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION);
        processor.setWakewordTTSActive(true);
        await(() -> microphone.lastAudioSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        processor.setWakewordTTSActive(false);
        await(() -> microphone.lastAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION);
        processor.stopListening();
        loop.join(5000);
        assertEquals(3, microphone.recordersRead());
    }

    /**
     * Only exact zeros count as silence. Any non-zero sample, however quiet, makes the frame
     * sounding, which matches the all-zero padding built into the clip.
     */
    private static boolean isSilent(short[] frame) {
        for (short sample : frame) if (sample != 0) return false;
        return true;
    }
}

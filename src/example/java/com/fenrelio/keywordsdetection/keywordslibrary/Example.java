/*
 * Drives the library end to end under Robolectric in one test, printing results rather than
 * asserting them. A KeyWordsDetection is built from a model asset, given the key from -Dkey,
 * initialised and started, and then fed a WAV file through detectFromMicrophone in 1280-sample
 * frames, with mel row counts printed before and after. The detector is closed before speaker
 * verification begins. A SpeakerVerificationMicController gets a delegate whose callbacks count
 * down two latches. Enrolment speech is queued on WavMicrophone, onboarding runs until done, and
 * the enrolment JSON it returns is set back on the controller before the verification speech is
 * queued and verification starts.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import android.content.Context;

import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationConfig;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationMicController;
import com.fenrelio.keywordsdetection.keywordslibrary.SpeakerVerification.SpeakerVerificationNativeDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app under Robolectric: keyword detection with the bundled models, then speaker
 * enrolment and verification with WAV speech played into the microphone.
 * Run: mvn test -Pexample [-Dkey=...] [-Dkeyword.wav=...] [-Denrol.wav=...] [-Dverify.wav=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyWordsDetection detector = new KeyWordsDetection(context, "hey_jarvis_v0.1.onnx", 0.5f, 3);
        String key = System.getProperty("key", "");
        // Whatever -Dkey holds, the printed boolean shows whether the library accepted it; the
        // test class shows that every key is refused, so listening below may not start.
        System.out.println("setLicenseKey(\"" + key + "\") = " + detector.setLicenseKey(key));
        detector.initialize((success, model) -> System.out.println("keyword detected: " + model));
        detector.startListening(0.5f);
        // The "error" entry of getVoiceProps explains why listening did not start. After
        // initialize with a refused key, it reports that the library is not licensed.
        System.out.println("startListening: " + detector.getVoiceProps().get("error")
                + ", listening=" + detector.isActivelyListeningForTTSRouting());

        short[] keyword = WavMicrophone.read(System.getProperty("keyword.wav", WavMicrophone.SPEECH + "voice_a_verify.wav"));
        System.out.println("mel rows before: " + detector.getMelNumberOfRows());
        // Only whole 1280-sample frames are fed, and a shorter tail is dropped. For example, 20000
        // samples give 15 frames (19200 samples) and leave 800 unused.
        for (int i = 0; i + 1280 <= keyword.length; i += 1280) {
            detector.detectFromMicrophone(Arrays.copyOfRange(keyword, i, i + 1280));
        }
        // Integer division gives the same frame count the loop fed.
        System.out.println("mel rows after " + keyword.length / 1280 + " frames: " + detector.getMelNumberOfRows());
        detector.close();

        SpeakerVerificationConfig cfg = new SpeakerVerificationConfig();
        cfg.modelPath = "speaker_model.onnx";
        SpeakerVerificationMicController controller = new SpeakerVerificationMicController(context, cfg);
        CountDownLatch enrolled = new CountDownLatch(1);
        CountDownLatch verified = new CountDownLatch(1);
        String[] enrollmentJson = new String[1];
        // The delegate is set before onboarding starts, so the first callbacks already reach it.
        controller.delegate = new SpeakerVerificationNativeDelegate() {
            @Override public void svOnboardingProgress(Map<String, Object> result) {
                System.out.println("svOnboardingProgress " + result);
                // Each progress report asks for the next embedding, so onboarding keeps pulling
                // from the mic until it reports done or fails.
                controller.getNextEmbeddingFromMic();
            }
            @Override public void svOnboardingDone(Map<String, Object> result) {
                enrollmentJson[0] = (String) result.get("enrollmentJson");
                // The JSON is kept for verification first; the map entry is then overwritten only
                // so the printout shows its length instead of the whole text.
                result.put("enrollmentJson", enrollmentJson[0].length() + " characters");
                System.out.println("svOnboardingDone " + result);
                enrolled.countDown();
            }
            @Override public void svVerifyResult(Map<String, Object> result) {
                System.out.println("svVerifyResult " + result);
                verified.countDown();
            }
            @Override public void svError(Map<String, Object> result) {
                System.out.println("svError " + result);
                // Counting down both latches on an error lets each await below return at once
                // instead of waiting out its 60 seconds.
                enrolled.countDown();
                verified.countDown();
            }
        };

        // The enrolment speech is put into the simulated microphone before onboarding starts
        // reading from it.
        WavMicrophone.play(WavMicrophone.read(System.getProperty("enrol.wav", WavMicrophone.SPEECH + "voice_a_enrol.wav")));
        controller.beginOnboarding("example", 2, true);
        // The first embedding is requested here; later ones are requested from
        // svOnboardingProgress.
        controller.getNextEmbeddingFromMic();
        // The await result is ignored, so the run carries on after a timeout as well.
        enrolled.await(60, TimeUnit.SECONDS);

        // Verification compares against the enrolment captured in svOnboardingDone, so it must be
        // set before startVerifyFromMic.
        controller.setEnrollmentJson(enrollmentJson[0]);
        WavMicrophone.play(WavMicrophone.read(System.getProperty("verify.wav", WavMicrophone.SPEECH + "voice_a_verify.wav")));
        controller.startVerifyFromMic(true);
        verified.await(60, TimeUnit.SECONDS);
        controller.stop();
    }
}
